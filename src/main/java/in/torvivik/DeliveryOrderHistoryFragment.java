/*
 * Lists today's delivered orders. onCreate reads the "summaries" list from its arguments and keeps
 * orders whose status is exactly "delivered" and whose timestamp contains today's date text. It
 * hands those orders to a DeliveryOrderListAdapter in "orderHistory" mode. onCreateView reuses the
 * order layout, replaces its empty-state messages with history-specific text, and shows the list
 * only when the adapter has at least one group.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.torvivik.adapter.DeliveryOrderListAdapter;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;
import java.util.Calendar;

public class DeliveryOrderHistoryFragment extends Fragment {

    private ArrayList<OrderSummary> orderSummaries;
    private DeliveryOrderListAdapter orderHistoryAdapter;

    public static DeliveryOrderHistoryFragment newInstance() {
        return new DeliveryOrderHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created with an arguments Bundle holding "summaries"; the activity always
        // supplies one for this tab.
        orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");

        // A missing or empty list leaves the adapter null, which onCreateView treats as having no
        // history.
        if(orderSummaries != null && !orderSummaries.isEmpty()) {
            orderHistoryAdapter = new DeliveryOrderListAdapter(getContext(),initData(),"orderHistory");
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.delivery_orders_layout, container, false);
        ExpandableListView expandableListView = myView.findViewById(R.id.expandableListView);
        LinearLayout emptyOrdersLayout = myView.findViewById(R.id.emptyOrderLayout);
        // The shared layout's empty-state text is overwritten here, before the code decides which
        // view is visible, so it applies whether or not the list is shown.
        TextView mainMessage = emptyOrdersLayout.findViewById(R.id.mainMessage);
        TextView subMessage = emptyOrdersLayout.findViewById(R.id.subMessage);
        mainMessage.setText("You got no history!");
        subMessage.setText("Go deliver some happiness!");
        // Covers both a null adapter and one left with no groups after filtering, e.g. when every
        // summary is still in progress.
        if(orderHistoryAdapter != null && orderHistoryAdapter.getGroupCount() > 0) {
            expandableListView.setAdapter(orderHistoryAdapter);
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
            // equals is exact and case-sensitive, and the date check keeps only timestamps
            // containing today's text, so deliveries from earlier days never appear here.
            if(summary.getOrderStatus().equals("delivered")
                    && summary.getOrderTimeStamp().contains(currDate))
                summaries.add(summary);
        }
        return summaries;
    }

    /**
     * Builds the same "month day, year" text as the activity, so timestamps are matched against an
     * identical format.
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
