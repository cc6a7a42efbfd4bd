/*
 * Shows the delivered orders of the current day and how much was collected for them. onCreate
 * reads the order list passed under the "summaries" argument and keeps only entries whose
 * timestamp contains the string built by getDate and whose status is exactly "delivered".
 * onCreateView then binds that filtered list to the list view and sums the amounts for the two
 * payment modes named in its pattern. The filtered list field is the only state shared between the
 * two lifecycle calls, so onCreate must run first.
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

import in.torvivik.adapter.DeliveryPaymentListAdapter;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;
import java.util.Calendar;

public class DeliveryPaymentFragment extends Fragment {

    private ArrayList<OrderSummary> todayOrderSummaries;

    public static DeliveryPaymentFragment newInstance() {
        DeliveryPaymentFragment deliveryPaymentFragment = new DeliveryPaymentFragment();

        return deliveryPaymentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment expects a Serializable ArrayList stored under "summaries" in its arguments;
        // a null list just leaves the filtered list empty.
        ArrayList<OrderSummary> orderSummaries = (ArrayList<OrderSummary>) getArguments().getSerializable("summaries");
        todayOrderSummaries = new ArrayList<>();
        String dateStr = getDate();
        if (orderSummaries != null) {
            for (OrderSummary summary : orderSummaries) {
                // Matching is a plain substring test, so an order is kept only if its timestamp
                // embeds the date in the same form getDate produces: month name, unpadded day,
                // comma and year. The status comparison is case-sensitive.
                if (summary.getOrderTimeStamp().contains(dateStr) && summary.getOrderStatus().equals("delivered")) {
                    todayOrderSummaries.add(summary);
                }
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.paymentmode_layout, container, false);

        ListView deliveryOrderPaymentList = myView.findViewById(R.id.deliveryOrderPaymentList);
        // With no delivered orders today, the list gets no adapter, and the total and count text
        // views keep whatever the layout sets.
        if (!todayOrderSummaries.isEmpty()) {

            DeliveryPaymentListAdapter paymentListAdapter = new DeliveryPaymentListAdapter(getContext(), R.layout.delivery_order_payment_layout, todayOrderSummaries);
            deliveryOrderPaymentList.setAdapter(paymentListAdapter);

            TextView totalPayment = myView.findViewById(R.id.totalPaymentAmount);
            TextView totalOrders = myView.findViewById(R.id.totalOrders);

            float total = 0;

            for (OrderSummary summary : todayOrderSummaries) {
                // matches needs the whole mode string to equal one of the two alternatives,
                // case-sensitive. For example, orders of 100 in Cash, 50 in the other listed mode
                // and 80 in any unlisted mode give a total of 150.
                if (summary.getPaymentMode().matches("Cash|Paytm")) {
                    total += summary.calculateTotalAmount();
                }
            }

            // Concatenating a float prints its decimal form, so a total of 150 shows as "₹ 150.0".
            totalPayment.setText("₹ " + total);

            // The count covers every delivered order of the day, including those whose payment
            // mode was left out of the total.
            totalOrders.setText("Total Orders: " + todayOrderSummaries.size());
        }

        return myView;
    }

    private String getDate() {
        String date = "";
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to map January to case 1.
        int monthNumber = calendar.get(Calendar.MONTH) + 1;
        switch (monthNumber) {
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
        // The day is appended without zero padding, giving a string shaped like "MonthName D,
        // YYYY", the form onCreate searches for inside each timestamp.
        date += " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);

        return date;
    }
}
