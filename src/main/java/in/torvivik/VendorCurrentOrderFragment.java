/*
 * Lists today's unfinished orders that contain items from the signed-in vendor. onCreate reads the
 * summaries that VendorActivity placed under "summaries", filters them through initData and builds
 * the adapter. onCreateView then shows either that list or an empty-state message. The filter
 * relies on VendorActivity.getVendor and on the Product cache already being filled.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.torvivik.adapter.VendorOrderListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;
import java.util.Calendar;

public class VendorCurrentOrderFragment extends Fragment {

    private VendorOrderListAdapter currentOrderAdapter;
    private ArrayList<OrderSummary> orderSummaries;

    /**
     * Callers must set arguments containing "summaries" before the fragment is created, because
     * onCreate reads them without a null check.
     */
    public static VendorCurrentOrderFragment newInstance() {
        return new VendorCurrentOrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or empty list leaves currentOrderAdapter null, and onCreateView then shows the
        // empty layout.
        orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");
        if (orderSummaries != null && !orderSummaries.isEmpty()) {
            currentOrderAdapter = new VendorOrderListAdapter(getContext(), initData(), "currentOrder");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.delivery_orders_layout, container, false);
        ExpandableListView listView = myView.findViewById(R.id.expandableListView);
        LinearLayout emptyOrdersLayout = myView.findViewById(R.id.emptyOrderLayout);
        TextView subMessage = emptyOrdersLayout.findViewById(R.id.subMessage);
        TextView mainMessage = emptyOrdersLayout.findViewById(R.id.mainMessage);
        mainMessage.setText("No new orders!");
        subMessage.setText("New orders will be shown here!");

        // The empty layout also appears when every summary has been filtered out.
        if (currentOrderAdapter == null || currentOrderAdapter.getGroupCount() <= 0) {
            emptyOrdersLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setAdapter(currentOrderAdapter);
            emptyOrdersLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        return myView;
    }

    /**
     * Keeps a summary only if its status is open, its timestamp is from today, and this vendor
     * still has unfinished items in it. For example, 3 vendor items with 2 completed is kept,
     * while 3 of 3 is dropped, as is an order with no items from this vendor (0 of 0).
     */
    private ArrayList<OrderSummary> initData() {
        int vendorID = VendorActivity.getVendor().getVendorID();
        ArrayList<OrderSummary> summaries = new ArrayList<>();
        String currDate = getDate();
        for (OrderSummary summary : orderSummaries) {
            // matches requires the whole status to equal one of the four words and is
            // case-sensitive, so "delivered" is excluded but "Delivered" is not.
            if (!summary.getOrderStatus().matches("delivered|cancelled|pending|failed") && summary.getOrderTimeStamp().contains(currDate)) {
                int completedOrders = 0;
                int totalOrders = 0;
                for (OrderedItem item : summary.getOrderedItems()) {
                    // Items whose product is missing from the cache are not counted at all.
                    Product product = Product.getProduct(item.getProductID());
                    if (product != null && product.getVendorID() == vendorID) {
                        totalOrders++;
                        if (item.getItemStatus() != null && item.getItemStatus().equals("completed")) {
                            completedOrders++;
                        }
                    }
                }
                Log.e("OrderID " + summary.getOrderID(), "Total : " + totalOrders + ", Completed : " + completedOrders);
                if (totalOrders != completedOrders) {
                    summaries.add(summary);
                }
            }
        }
        return summaries;
    }

    /**
     * Must produce the same text as the date inside order timestamps, because the filter tests it
     * with contains.
     */
    private String getDate() {
        String date = "";
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.MONTH) + 1) {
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
            default:
                break;
        }
        return date + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
    }
}
