/*
 * Shows orders for the vendor from VendorActivity.getVendor() as groups in an expandable list:
 * order ID, timestamp and the part of the total that belongs to that vendor. Tapping a group opens
 * ViewOrderActivity with its OrderSummary as an extra. fragmentName sets each group's behaviour,
 * and "currentOrder" attaches a confirm dialog that marks a processed order "shipped" and writes
 * the whole summary back under Orders/<orderID>. getChildView lists only those items whose
 * product, found through Product.getProduct, belongs to that vendor.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.VendorActivity;
import in.torvivik.ViewOrderActivity;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;

import java.util.ArrayList;

public class VendorOrderListAdapter extends BaseExpandableListAdapter{

    private Context context;
    private ArrayList<OrderSummary> orderSummaries;
    private String fragmentName;
    private DatabaseReference databaseReference;
    private LayoutInflater layoutInflater;

    public VendorOrderListAdapter(Context context, ArrayList<OrderSummary> orderSummaries, String fragmentName) {
        this.context = context;
        this.orderSummaries = orderSummaries;
        this.fragmentName = fragmentName;
        databaseReference = FirebaseDatabase.getInstance().getReference();
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return orderSummaries.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reports zero children for every group.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orderSummaries.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return orderSummaries.get(groupPosition);
    }

    /**
     * IDs are just positions, which is why hasStableIds returns false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final OrderSummary orderSummary = orderSummaries.get(groupPosition);
        // A new group view is inflated on every call and convertView is ignored.
        View groupView = layoutInflater.inflate(R.layout.vendor_order_group_layout, parent, false);

        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewOrderActivity.class);
                // OrderSummary goes in as an extra, so it must be Serializable or Parcelable.
                intent.putExtra("orderSummary", (OrderSummary) getGroup(groupPosition));
                context.startActivity(intent);
            }
        });

        TextView orderID = groupView.findViewById(R.id.orderID);
        TextView orderDate = groupView.findViewById(R.id.orderDate);
        TextView totalAmount = groupView.findViewById(R.id.orderTotalAmount);
        TextView completeOrder = groupView.findViewById(R.id.completeOrder);

        if (orderSummary != null) {
            orderID.setText(String.valueOf(orderSummary.getOrderID()));
            orderDate.setText(orderSummary.getOrderTimeStamp());
            // Shows only this vendor's share of the order total, so VendorActivity.getVendor()
            // must be set before the list is drawn.
            totalAmount.setText(String.valueOf(orderSummary.getTotalAmountByVendor(VendorActivity.getVendor().getVendorID())));

            // A fragmentName matching none of these cases leaves the complete button visible with
            // no listener.
            switch (fragmentName) {
                case "orderHistory":
                    completeOrder.setVisibility(View.GONE);
                    break;

                case "currentOrder":
                    // matches takes a regex, but "processed" has no special characters, so this is
                    // an exact, whole-string comparison.
                    if (orderSummary.getOrderStatus().matches("processed")) {
                        completeOrder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new MaterialDialog.Builder(context)
                                        .title("Complete Order")
                                        .content("Is this order completed?")
                                        .negativeText("No")
                                        .positiveText("Yes")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Sets the status on the local object, then
                                                // overwrites the whole order node with it.
                                                orderSummary.setOrderStatus("shipped");
                                                databaseReference.child("Orders").child(String.valueOf(orderSummary.getOrderID())).setValue(orderSummary);
                                                Toasty.success(context, "Order Completed Successfully!").show();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                    completeOrder.setVisibility(View.GONE);
                    break;

                case "orderHistoryActivity":
                    completeOrder.setVisibility(View.GONE);
                    break;
            }
        }
        return groupView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        OrderSummary orderSummary = orderSummaries.get(groupPosition);
        final View view = layoutInflater.inflate(R.layout.vendor_order_child_layout, parent, false);
        LinearLayout orderDetailView = view.findViewById(R.id.orderDetailView);

            if (orderSummary != null) {
                ArrayList<OrderedItem> orderedItems = orderSummary.getOrderedItems();
                // Only items whose product is in Product's cache and belongs to the current vendor
                // get a line; items whose product isn't found are skipped.
                orderDetailView.removeAllViews();
                // Only list the items that belong to the current vendor
                for (OrderedItem orderedItem : orderedItems) {
                    Product product = Product.getProduct(orderedItem.getProductID());

                    if (product != null && product.getVendorID() == VendorActivity.getVendor().getVendorID()) {
                        View orderListItem = View.inflate(context, R.layout.order_list_view_item, null);

                        TextView productName = orderListItem.findViewById(R.id.productName);
                        TextView productQuantity = orderListItem.findViewById(R.id.productQuantity);
                        TextView productPrice = orderListItem.findViewById(R.id.productPrice);

                        if (product != null) {
                            productName.setText(product.getProductName());
                        }
                        // Shows the item's total price beside its quantity, e.g. quantity 2 with a
                        // total of 240 shows "2" and "₹ 240".
                        productPrice.setText("₹ " + orderedItem.getTotalPrice());
                        productQuantity.setText(String.valueOf(orderedItem.getQuantity()));
                        orderDetailView.addView(orderListItem);
                    }
                }
            }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
