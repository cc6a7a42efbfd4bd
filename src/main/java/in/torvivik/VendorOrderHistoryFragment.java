/*
 * Lists the vendor's finished orders from a set of summaries passed in through the fragment
 * arguments. onCreate reads the "summaries" argument; if it holds any, initData filters them and
 * the result backs a VendorOrderListAdapter. onCreateView then shows either that list or the
 * empty-state layout. Filtering happens only once, when the fragment is created, so the view
 * reflects order states at that point.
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

import in.torvivik.adapter.VendorOrderListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;
import java.util.Calendar;

public class VendorOrderHistoryFragment extends Fragment {

    /**
     * Holds the unfiltered summaries from the arguments; it is null when the key holds no value.
     */
    private ArrayList<OrderSummary> orderSummaries;
    /**
     * Stays null when there were no summaries, and onCreateView treats that the same as an empty
     * list.
     */
    private VendorOrderListAdapter orderHistoryAdapter;

    public static VendorOrderHistoryFragment newInstance(){
        return new VendorOrderHistoryFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // The value under "summaries" is cast unchecked to a list of OrderSummary.
        orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");
        if (orderSummaries!=null && !orderSummaries.isEmpty()) {
            orderHistoryAdapter = new VendorOrderListAdapter(getContext(), initData(), "orderHistory");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View myView = inflater.inflate(R.layout.delivery_orders_layout,container,false);
        ExpandableListView expandableListView = myView.findViewById(R.id.expandableListView);
        expandableListView.setAdapter(orderHistoryAdapter);
        LinearLayout emptyOrders = myView.findViewById(R.id.emptyOrderLayout);
        TextView mainMessage = emptyOrders.findViewById(R.id.mainMessage);
        TextView subMessage = emptyOrders.findViewById(R.id.subMessage);
        // The empty layout's messages are set before the visibility choice so they are ready if
        // that layout is shown.
        mainMessage.setText("You got no history!");
        subMessage.setText("Today's order will be shown here!");

        // A null adapter and an adapter with no groups both lead to the empty layout.
        if (orderHistoryAdapter!=null && orderHistoryAdapter.getGroupCount()>0) {
            expandableListView.setAdapter(orderHistoryAdapter);
            emptyOrders.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
        } else {
            emptyOrders.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        }
        return myView;
    }

    /**
     * Only "delivered" orders are kept outright here. "Shipped" and "processed" orders are kept
     * only if every item of this vendor is "completed". Products that are not found, or that
     * belong to other vendors, are skipped, and an order with none of this vendor's items passes
     * with both counts at 0. For example, two vendor items that are both completed give 2 equals
     * 2, so the order is kept.
     */
    private ArrayList<OrderSummary> initData(){
        // Requires VendorActivity.getVendor() to return a vendor, because its ID is read directly.
        int vendorID = VendorActivity.getVendor().getVendorID();
        ArrayList<OrderSummary> summaries = new ArrayList<>();

        for (OrderSummary summary: orderSummaries){
            if (summary.getOrderStatus().equals("delivered")){
                summaries.add(summary);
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
                    summaries.add(summary);
                }
            }
        }
        return summaries;
    }

    /**
     * Builds the "Month day, year" string for the current moment. Calendar.MONTH is zero-based,
     * which is why one is added before the name is chosen; the day is not padded.
     */
    private String getDate(){
        String date="";
        Calendar calendar = Calendar.getInstance();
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
