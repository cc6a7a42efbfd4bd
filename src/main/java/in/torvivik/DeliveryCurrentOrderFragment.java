/*
 * Lists the orders still in progress today. onCreate reads the "summaries" list from its arguments
 * and keeps only orders whose status is none of delivered, cancelled, pending or failed and whose
 * timestamp contains today's date text. It wraps those orders in a DeliveryOrderListAdapter.
 * onCreateView shows that list, or shows the empty-order layout when the adapter is missing or has
 * no groups.
 */
package in.torvivik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import in.torvivik.adapter.DeliveryOrderListAdapter;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;
import java.util.Calendar;

public class DeliveryCurrentOrderFragment extends Fragment {

    private ArrayList<OrderSummary> orderSummaries;
    private DeliveryOrderListAdapter currentOrderAdapter;

    public static DeliveryCurrentOrderFragment newInstance() {
        return new DeliveryCurrentOrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created with an arguments Bundle holding "summaries"; the activity always
        // supplies one for this tab.
        orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");

        // A missing or empty list leaves the adapter null, which onCreateView treats as having no
        // orders.
        if(orderSummaries != null && !orderSummaries.isEmpty()) {
            currentOrderAdapter = new DeliveryOrderListAdapter(getContext(),initData(),"currentOrder");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.delivery_orders_layout, container, false);
        ExpandableListView expandableListView = myView.findViewById(R.id.expandableListView);
        LinearLayout emptyOrdersLayout = myView.findViewById(R.id.emptyOrderLayout);
        // The adapter can exist yet hold no groups when every order was filtered out, so both
        // cases fall back to the empty layout.
        if(currentOrderAdapter != null && currentOrderAdapter.getGroupCount() > 0) {
            expandableListView.setAdapter(currentOrderAdapter);
            emptyOrdersLayout.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
        } else {
            emptyOrdersLayout.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        }
        return myView;
    }

    private ArrayList<OrderSummary> initData(){
        ArrayList<OrderSummary> summaries = new ArrayList<>();
        String currDate = getDate();
        for(OrderSummary summary : orderSummaries){
            // matches requires the whole status to equal one alternative, case-sensitively:
            // "delivered" is excluded, while "Delivered" or "delivered late" would be kept.
            if(!summary.getOrderStatus()
                    .matches("delivered|cancelled|pending|failed")
                    && summary.getOrderTimeStamp().contains(currDate))
                summaries.add(summary);
        }
        return summaries;
    }

    /**
     * Same month-name text as the activity builds, e.g. month index 11 plus 1 selects "December",
     * followed by the day of month, a comma and the year.
     */
    private String getDate(){
        String date = "";
        Calendar now = Calendar.getInstance();
        switch (now.get(Calendar.MONTH)+1) {
            case 1:
                date = "January";
                break;
            case 2:
                date = "February";
                break;
            case 3:
                date = "March";
                break;
            case 4:
                date = "April";
                break;
            case 5:
                date = "May";
                break;
            case 6:
                date = "June";
                break;
            case 7:
                date = "July";
                break;
            case 8:
                date = "August";
                break;
            case 9:
                date = "September";
                break;
            case 10:
                date = "October";
                break;
            case 11:
                date = "November";
                break;
            case 12:
                date = "December";
                break;
        }
        date = date+" "+now.get(Calendar.DAY_OF_MONTH)+", "+now.get(Calendar.YEAR);
        return date;
    }
}
