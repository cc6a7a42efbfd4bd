/*
 * Shows the delivery user's payment history for a picked date, read from the local SQL database,
 * with an order count and a payment total. onCreate sets up the toolbar, view fields and a date
 * picker, then loads today. Each later pick calls retrievePaymentHistoryByDate with getDate's
 * "Month day, year" string. That call fetches again, keeps the delivered orders in
 * currentDateSummary, adds up the amounts collected for them, and updates the list, the empty
 * layout and the totals.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.torvivik.adapter.DeliveryPaymentListAdapter;
import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;
import java.util.Calendar;

public class DeliveryPaymentHistoryActivity extends AppCompatActivity {

    /**
     * Holds the raw database rows for the selected date; they are replaced on each retrieval.
     */
    private ArrayList<OrderSummary> orderSummaries;
    private SQLDatabase sqlDatabase;
    private View emptyPaymentHistoryLayout;
    private ListView orderPaymentList;
    private TextView totalOrders, totalPayment;
    /**
     * Holds the delivered orders shown in the list and counted in the totals; it is cleared on
     * each retrieval.
     */
    private ArrayList<OrderSummary> currentDateSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_payment_history);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        currentDateSummary = new ArrayList<>();
        orderSummaries = new ArrayList<>();
        sqlDatabase = new SQLDatabase(this);
        final TextView selectDate= findViewById(R.id.selectDate);
        emptyPaymentHistoryLayout = findViewById(R.id.emptyPaymentHistoryLayout);
        orderPaymentList = findViewById(R.id.deliveryOrderPaymentList);
        totalOrders = findViewById(R.id.totalOrders);
        totalPayment = findViewById(R.id.totalPaymentAmount);

        // Picker months are zero-based like Calendar.MONTH, so they go into calendar.set
        // unchanged.
        DatePickerDialog.OnDateSetListener onDateSetListener= new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year,monthOfYear,dayOfMonth);
                String dateStr = DeliveryOrderHistoryActivity.getDate(calendar);
                selectDate.setText(dateStr);
                retrievePaymentHistoryByDate(dateStr);
            }
        };
        Calendar calendar = Calendar.getInstance();
        // The picker starts on today's date to match the first load.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.calendarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        // The label and the database lookup use the same string, so the date shown is the date
        // searched.
        String dateStr= DeliveryOrderHistoryActivity.getDate(Calendar.getInstance());
        selectDate.setText(dateStr);
        retrievePaymentHistoryByDate(dateStr);
    }

    @SuppressLint("SetTextI18n")
    private void retrievePaymentHistoryByDate(String date){
        MaterialDialog progressDialog;
        currentDateSummary.clear();

        progressDialog = new MaterialDialog.Builder(this).content("Please Wait!").progress(true, 100).cancelable(false)
                .canceledOnTouchOutside(false).build();
        progressDialog.show();
        // The total is reset on each call so it never includes amounts from an earlier date.
        float total = 0;

        orderSummaries.clear();
        orderSummaries.addAll(sqlDatabase.getSummariesByDate(date));
        for (OrderSummary summary: orderSummaries){
            // Delivered orders are listed; as in DeliveryPaymentFragment, only the amounts paid
            // in cash or through Paytm count toward the total.
            if (summary.getOrderStatus().equals("delivered")){
                currentDateSummary.add(summary);
                if (summary.getPaymentMode().matches("Cash|Paytm")) {
                    total += summary.calculateTotalAmount();
                }
            }
        }

        // The list and the empty layout are swapped so exactly one of them shows.
        if (!currentDateSummary.isEmpty()) {
            DeliveryPaymentListAdapter paymentListAdapter = new DeliveryPaymentListAdapter(this, R.layout.delivery_order_payment_layout, currentDateSummary);
            orderPaymentList.setAdapter(paymentListAdapter);
            emptyPaymentHistoryLayout.setVisibility(View.GONE);
            orderPaymentList.setVisibility(View.VISIBLE);
        } else {
            emptyPaymentHistoryLayout.setVisibility(View.VISIBLE);
            orderPaymentList.setVisibility(View.GONE);
        }
        // The totals are written in both branches, so a date with no orders shows 0.0 and zero
        // orders instead of figures from an earlier date.
        totalPayment.setText("Total Payment: \u20b9 "+total);
        totalOrders.setText("Total Orders: "+currentDateSummary.size());
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
