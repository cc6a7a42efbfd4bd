/*
 * Shows the vendor's payment history for a picked date, read from the local SQL database, with an
 * order count and a payment total. onCreate sets up the toolbar, view fields and a date picker,
 * stores the vendor ID, then loads today. Each later pick calls retrievePaymentHistoryByDate with
 * getDate's "Month day, year" string. That call fetches again, filters into currentDateSummary,
 * adds up the vendor's amounts, and updates the list, the empty layout and the totals. The views
 * and lists are fields so the picker callback can reach them on every call.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.torvivik.adapter.VendorPaymentListAdapter;
import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;
import java.util.Calendar;

public class VendorPaymentHistoryActivity extends AppCompatActivity {

    /**
     * Holds the raw database rows for the selected date; they are replaced on each retrieval.
     */
    private ArrayList<OrderSummary> orderSummaries;
    private SQLDatabase sqlDatabase;
    private View emptyPaymentHistoryLayout;
    private ListView orderPaymentList;
    private TextView totalOrders, totalPayment;
    /**
     * Set in onCreate before the first retrieval. retrievePaymentHistoryByDate reads it, so that
     * order must hold.
     */
    private int vendorID;
    /**
     * Holds the filtered orders shown in the list and counted in the totals; it is cleared on each
     * retrieval.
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
        orderSummaries.addAll(sqlDatabase.getSummariesByDate(getDate(Calendar.getInstance())));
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
                String dateStr = getDate(calendar);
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


        // Requires VendorActivity.getVendor() to return a vendor. This line must run before the
        // retrieval below, which reads vendorID.
        vendorID = VendorActivity.getVendor().getVendorID();
        // The label and the database lookup use the same string, so the date shown is the date
        // searched.
        String dateStr= getDate(Calendar.getInstance());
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
        // Logs the unfiltered row count for the date.
        Log.e("Size",""+orderSummaries.size());
        for (OrderSummary summary: orderSummaries){
            // Delivered orders are kept and their vendor amount is added at once; shipped and
            // processed ones only once this vendor's items are all completed.
            if (summary.getOrderStatus().equals("delivered")){
                currentDateSummary.add(summary);
                total+= summary.getTotalAmountByVendor(vendorID);
            }else if (summary.getOrderStatus().matches("shipped|processed")){
                int completedOrders = 0;
                int totalOrders = 0;
                for(OrderedItem oItem: summary.getOrderedItems()){
                    Product product = Product.getProduct(oItem.getProductID());
                    if (product != null && product.getVendorID()==vendorID) {
                        totalOrders++;
                        if (oItem.getItemStatus()!=null && oItem.getItemStatus().equals("completed")){
                            completedOrders++;
                        }
                    }
                }
                if (totalOrders == completedOrders) {
                    currentDateSummary.add(summary);
                    total+= summary.getTotalAmountByVendor(vendorID);
                }
            }
        }

        // The list and the empty layout are swapped so exactly one of them shows.
        if (!currentDateSummary.isEmpty()) {
            VendorPaymentListAdapter paymentListAdapter = new VendorPaymentListAdapter(this, R.layout.delivery_order_payment_layout, currentDateSummary);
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
        // The up arrow closes the screen the same way back does, with the slide animation set
        // after finish.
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

    /**
     * Adds one to the zero-based Calendar.MONTH to pick the month name, then appends the unpadded
     * day, a comma and the year; the result is the lookup key for getSummariesByDate.
     */
    private String getDate(Calendar calendar){
        String date="";
        switch(calendar.get(Calendar.MONTH)+1){
            case 1:
                date="January";
                break;
            case 2:
                date="February";
                break;
            case 3:
                date="March";
                break;
            case 4:
                date="April";
                break;
            case 5:
                date="May";
                break;
            case 6:
                date="June";
                break;
            case 7:
                date="July";
                break;
            case 8:
                date="August";
                break;
            case 9:
                date="September";
                break;
            case 10:
                date="October";
                break;
            case 11:
                date="November";
                break;
            case 12:
                date="December";
                break;
        }
        return date+" "+calendar.get(Calendar.DAY_OF_MONTH)+", "+calendar.get(Calendar.YEAR);
    }
}
