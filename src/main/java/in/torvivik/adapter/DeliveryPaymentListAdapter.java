/*
 * Lists orders for delivery payment, one row each with order ID, payment mode and a computed
 * total. The rows read from the list given to the constructor rather than from ArrayAdapter's own
 * storage.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.torvivik.R;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;

public class DeliveryPaymentListAdapter extends ArrayAdapter<OrderSummary> {

    private ArrayList<OrderSummary> orderSummaries;
    private LayoutInflater layoutInflater;

    public DeliveryPaymentListAdapter(@NonNull Context context, int resource, ArrayList<OrderSummary> orderSummaries) {
        // The superclass gets no list, so getCount and getItem are overridden to read
        // orderSummaries instead.
        super(context, resource);
        this.orderSummaries = orderSummaries;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orderSummaries.size();
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View paymentView = layoutInflater.inflate(R.layout.delivery_order_payment_layout, parent, false);
        TextView orderID = paymentView.findViewById(R.id.orderID);
        TextView orderPayMode = paymentView.findViewById(R.id.orderPaymentMode);
        TextView orderTotalAmount = paymentView.findViewById(R.id.orderTotalAmount);

        OrderSummary orderSummary = orderSummaries.get(position);
        orderID.setText("Order: " + orderSummary.getOrderID());
        orderPayMode.setText("Payment Mode: " + orderSummary.getPaymentMode());
        // The total comes from calculateTotalAmount(), not a stored total field.
        orderTotalAmount.setText("₹ " + orderSummary.calculateTotalAmount());
        return paymentView;
    }

    @Nullable
    @Override
    public OrderSummary getItem(int position) {
        return orderSummaries.get(position);
    }
}
