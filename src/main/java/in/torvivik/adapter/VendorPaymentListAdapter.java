/*
 * Lists one row per order summary, showing the order ID and the amount owed for the current
 * vendor's items. The list lives in the adapter's own field rather than the ArrayAdapter's
 * storage, so getCount and getItem are overridden to read from it.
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
import in.torvivik.VendorActivity;
import in.torvivik.models.OrderSummary;

import java.util.ArrayList;

public class VendorPaymentListAdapter extends ArrayAdapter<OrderSummary> {
    private ArrayList<OrderSummary> orderSummaries;
    private LayoutInflater layoutInflater;

    public VendorPaymentListAdapter(@NonNull Context context, int resource, ArrayList<OrderSummary> orderSummaries) {
        // No items are passed to the superclass, so add or remove on the ArrayAdapter would not
        // change what is shown.
        super(context, resource);
        this.orderSummaries = orderSummaries;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.orderSummaries.size();
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused.
        View paymentView = layoutInflater.inflate(R.layout.delivery_order_payment_layout, parent, false);
        TextView orderID = paymentView.findViewById(R.id.orderID);
        TextView orderPayMode = paymentView.findViewById(R.id.orderPaymentMode);
        TextView orderTotalAmount = paymentView.findViewById(R.id.orderTotalAmount);
        OrderSummary orderSummary = orderSummaries.get(position);
        orderID.setText("Order: "+ orderSummary.getOrderID());
        // The payment mode line is always hidden in this list.
        orderPayMode.setVisibility(View.GONE);
        // Shows the rupee sign and the sum of this vendor's items only; the order charge is not
        // included.
        orderTotalAmount.setText("\u20B9 " + orderSummary.getTotalAmountByVendor(VendorActivity.getVendor().getVendorID()));
        return paymentView;
    }

    @Override
    @Nullable
    public OrderSummary getItem(int position) {
        return orderSummaries.get(position);
    }


}
