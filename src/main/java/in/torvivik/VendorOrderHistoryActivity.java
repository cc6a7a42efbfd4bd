/*
 * Shows the orders this vendor counts as finished for a date the user picks, read from the local
 * SQL database. onCreate sets up the toolbar, the empty-state messages and a date picker, then
 * loads today. Every later pick follows the same path. getDate turns a Calendar into a "Month day,
 * year" key. retrieveOrderHistoryByDate fetches that day's summaries, filters them into
 * currentDateSummary, and then shows either the list or the empty layout. The lists and views are
 * fields so the picker callback can reuse them on each call.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.torvivik.adapter.VendorOrderListAdapter;
import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;
import java.util.Calendar;

public class VendorOrderHistoryActivity extends AppCompatActivity{

    /**
     * Holds every summary the database returns for the selected date, before filtering; it is
     * refilled on each retrieval.
     */
    private ArrayList<OrderSummary> orderSummaries;
    private SQLDatabase sqlDatabase;
    /**
     * Holds the filtered summaries given to the list adapter. It is cleared at the start of each
     * retrieval so results from an earlier date never carry over.
     */
    private ArrayList<OrderSummary> currentDateSummary;
    private View emptyOrdersLayout;
    private ExpandableListView expandableListView;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_order_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        currentDateSummary = new ArrayList<>();
        orderSummaries = new ArrayList<>();

        // The database is opened once here and reused by every later date lookup.
        sqlDatabase= new SQLDatabase(this);
        orderSummaries.addAll(sqlDatabase.getSummariesByDate(getDate(Calendar.getInstance())));

        final TextView selectDate= findViewById(R.id.selectDate);

        emptyOrdersLayout = findViewById(R.id.emptyOrderLayout);
        expandableListView = findViewById(R.id.expandableListView);

        // The empty layout's two messages are set here to fit a date search.
        TextView mainMessage = emptyOrdersLayout.findViewById(R.id.mainMessage);
        final TextView subMessage = emptyOrdersLayout.findViewById(R.id.subMessage);
        mainMessage.setText("Nothing on this day!");
        subMessage.setText("No history for the date!");

        // The picker's monthOfYear is zero-based like Calendar.MONTH, so it goes into calendar.set
        // unchanged; getDate adds one when naming the month.
        DatePickerDialog.OnDateSetListener onDateSetListener= new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year,monthOfYear,dayOfMonth);
                String dateStr = getDate(calendar);
                selectDate.setText(dateStr);
                retrieveOrderHistoryByDate(dateStr);
            }
        };
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, matching the date loaded when the screen starts.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.calendarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });


        // The first load uses today's date so the screen shows results before any pick. The label
        // shows the same string that is used as the lookup key.
        String dateStr= getDate(Calendar.getInstance());
        selectDate.setText(dateStr);
        retrieveOrderHistoryByDate(dateStr);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like back: it closes the screen and plays the
        // slide-out animation.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // This call follows finish so the exit uses these animations instead of the
                // default ones.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                return true;
            default:
                // Returning false leaves any other menu item to default handling.
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * The fetch and filtering run in this call. The progress dialog is built non-cancelable and is
     * dismissed at the end of this method.
     */
    private void retrieveOrderHistoryByDate(String date){
        MaterialDialog progressDialog;
        currentDateSummary.clear();

        progressDialog = new MaterialDialog.Builder(this).content("Please Wait!").progress(true, 100)
                .cancelable(false).canceledOnTouchOutside(false).build();
        progressDialog.show();

        orderSummaries.clear();
        orderSummaries.addAll(sqlDatabase.getSummariesByDate(date));

        // VendorActivity.getVendor() must already hold a vendor, because its ID is read without a
        // null check.
        int vendorID = VendorActivity.getVendor().getVendorID();
        for (OrderSummary summary: orderSummaries){
            // Delivered orders are kept without looking at their items; shipped and processed ones
            // only once every item of this vendor is completed.
            if (summary.getOrderStatus().equals("delivered")){
                currentDateSummary.add(summary);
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
                }
            }
        }

        // A new adapter is built for each date over currentDateSummary. The list and the empty
        // layout are toggled so exactly one of them shows.
        if (!currentDateSummary.isEmpty()) {

            VendorOrderListAdapter orderHistoryAdapter = new VendorOrderListAdapter(this, currentDateSummary, "orderHistoryActivity");
            expandableListView.setAdapter(orderHistoryAdapter);
            emptyOrdersLayout.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);

        } else {
            emptyOrdersLayout.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        }
        progressDialog.dismiss();
    }

    /**
     * Calendar.MONTH is zero-based, so adding one maps it to cases 1 to 12 for the month name. The
     * result is that name, a space, the unpadded day, a comma and the year, and it is passed
     * unchanged to getSummariesByDate as the date key.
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
