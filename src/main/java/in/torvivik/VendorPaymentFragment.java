/*
 * Shows the vendor's payments for today. onCreate filters the summaries passed in under
 * "summaries", keeping those whose timestamp contains today's date string and which count as
 * finished for this vendor. onCreateView fills the list and adds up the vendor's share of each
 * kept order into the total. todayOrderSummaries is the only state the two callbacks share, so it
 * must be filled in onCreate before the view is built.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import in.torvivik.adapter.VendorPaymentListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;
import java.util.Calendar;

public class VendorPaymentFragment extends Fragment{

    /**
     * Never null after onCreate, even when no list was passed in, so onCreateView can test isEmpty
     * directly.
     */
    private ArrayList<OrderSummary> todayOrderSummaries;

    public static VendorPaymentFragment newInstance(){
        return new VendorPaymentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must have arguments. A null "summaries" value leaves the result list empty.
        ArrayList<OrderSummary> orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");
        todayOrderSummaries = new ArrayList<>();
        int vendorID = VendorActivity.getVendor().getVendorID();
        // The date string is computed once, so orders are matched against the date at the time the
        // fragment is created.
        String date = getDate();

        if (orderSummaries != null){
            for (OrderSummary summary : orderSummaries) {
                // An order counts as today's when getDate's "Month day, year" text appears
                // anywhere in its timestamp. Delivered orders are then kept outright.
                if (summary.getOrderTimeStamp().contains(date) && summary.getOrderStatus().equals("delivered")){
                    todayOrderSummaries.add(summary);
                }else if (summary.getOrderTimeStamp().contains(date) && summary.getOrderStatus().matches("shipped|processed")){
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
                        todayOrderSummaries.add(summary);
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View myView = inflater.inflate(R.layout.paymentmode_layout,container,false);
        ListView deliveryOrderPaymentList = myView.findViewById(R.id.deliveryOrderPaymentList);

        // When nothing is kept, the list and both total fields stay as the layout defines them.
        if (!todayOrderSummaries.isEmpty()) {
            VendorPaymentListAdapter paymentListAdapter = new VendorPaymentListAdapter(getContext(), R.layout.delivery_order_payment_layout, todayOrderSummaries);
            deliveryOrderPaymentList.setAdapter(paymentListAdapter);

            TextView totalPayment = myView.findViewById(R.id.totalPaymentAmount);
            TextView totalOrders = myView.findViewById(R.id.totalOrders);

            // Adds each kept order's amount for this vendor as a float; for example, 120.5 and 80
            // give 200.5, which is shown after the currency sign.
            float total=0;
            for (OrderSummary summary: todayOrderSummaries){
                total+= summary.getTotalAmountByVendor(VendorActivity.getVendor().getVendorID());
            }
            totalPayment.setText("\u20b9 "+total);
            totalOrders.setText("Total Orders: "+todayOrderSummaries.size());
        }

        return myView;
    }

    /**
     * One is added to the zero-based Calendar.MONTH to pick the month name, and the day is not
     * padded. Because the caller uses contains, timestamps must hold the date in this exact form.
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
