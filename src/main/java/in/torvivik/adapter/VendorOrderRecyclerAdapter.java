/*
 * Binds vendor orders into an expandable list. Each parent row is an order header showing the ID,
 * date, payment mode, transaction ID and total. Each child row shows the customer, the shipping
 * lines and one line per ordered item. Header values come from TitleParent and detail values from
 * TitleChild. Product names are resolved through the static Product cache, and the vendor name
 * comes from VendorActivity.getVendor(). On the "currentOrder" screen, each header's OTP button
 * opens a numeric dialog and reads Orders/<orderID> once from Firebase. If the typed code equals
 * the stored OTP, it writes the order back with status "delivered".
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.VendorActivity;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.TitleChild;
import in.torvivik.models.TitleParent;
import in.torvivik.viewHolders.TitleChildViewHolder;
import in.torvivik.viewHolders.TitleParentViewHolder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class VendorOrderRecyclerAdapter extends ExpandableRecyclerAdapter<TitleParent, TitleChild, TitleParentViewHolder, TitleChildViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Fixed per adapter, so every parent row takes the same branch. "currentOrder" wires the OTP
     * dialog, "orderHistory" hides the OTP button, and any other value leaves the button visible
     * with no listener.
     */
    private String fragmentName;
    private DatabaseReference databaseReference;

    public VendorOrderRecyclerAdapter(Context context, List<TitleParent> parentItemList, String fragmentName) {
        super(parentItemList);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.fragmentName = fragmentName;
        // Root of the default database; the OTP flow reads and writes the node Orders/<orderID>
        // beneath it.
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public TitleParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.delivery_order_parent, parentViewGroup, false);
        // The listener does nothing, but attaching one makes the row view clickable.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return new TitleParentViewHolder(view);
    }

    @NonNull
    @Override
    public TitleChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.delivery_order_child, childViewGroup, false);
        return  new TitleChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(@NonNull TitleParentViewHolder parentViewHolder, int parentPosition, @NonNull TitleParent parent) {
        if (parent != null) {
            parentViewHolder.orderID.setText(String.valueOf(parent.getOrderID()));
            parentViewHolder.orderDate.setText(parent.getOrderDate());
            parentViewHolder.paymentMode.setText(parent.getPaymentMode());
            // String.matches needs the whole string to match, so only exactly "Cash" or "Paytm"
            // hide the transaction ID. A value such as "Card" or "Cash on delivery" shows it.
            if (parent.getPaymentMode().matches("Cash|Paytm")) {
                parentViewHolder.transactionId.setVisibility(View.GONE);
                parentViewHolder.transactionIdLabel.setVisibility(View.GONE);
            } else {
                parentViewHolder.transactionId.setVisibility(View.VISIBLE);
                parentViewHolder.transactionIdLabel.setVisibility(View.VISIBLE);
            }
            // Text is set even when the field is hidden, so a recycled row never keeps another
            // order's transaction ID.
            parentViewHolder.transactionId.setText(parent.getTransactionId());
            parentViewHolder.totalAmount.setText(String.valueOf(parent.getTotalAmount()));
            if (fragmentName.equals("currentOrder")) {
                parentViewHolder.enterOTP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Numeric-only input; the false argument means an empty entry is not
                        // accepted.
                        new MaterialDialog.Builder(context)
                                .title("Enter OTP")
                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                .positiveText("Complete Order")
                                .input("Enter Customer OTP", "", false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                        // Indeterminate, non-cancelable progress dialog, so the
                                        // user cannot dismiss it while the database read is
                                        // pending.
                                        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                                                .progress(true, 100)
                                                .canceledOnTouchOutside(false)
                                                .cancelable(false)
                                                .content("Confirming Order Delivery!")
                                                .build();
                                        progressDialog.show();
                                        // Converted before the asynchronous read so the listener
                                        // compares against a plain string.
                                        final String otp = input.toString();
                                        // Reads the order node once; a single-value listener fires
                                        // for the first result only.
                                        databaseReference.child("Orders").child(String.valueOf(parent.getOrderID())).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                OrderSummary orderSummary = dataSnapshot.getValue(OrderSummary.class);
                                                // Exact string comparison: "0123" and "123" do not
                                                // match.
                                                if (orderSummary.getOrderOTP().equals(otp)) {
                                                    // The status is changed on the fetched copy, and
                                                    // setValue writes the whole object back, replacing
                                                    // the stored node with its serialized fields.
                                                    orderSummary.setOrderStatus("delivered");
                                                    databaseReference.child("Orders").child(String.valueOf(parent.getOrderID())).setValue(orderSummary)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    // Runs when the write finishes, after the progress
                                                                    // dialog has already closed, so the outcome is
                                                                    // reported only through this toast.
                                                                    if (task.isSuccessful())
                                                                        Toasty.success(context, "Order Successfully Delivered!").show();
                                                                    else
                                                                        Toasty.error(context, "Something went wrong!").show();
                                                                }
                                                            });
                                                } else {
                                                    Toasty.error(context, "Invalid OTP!", Toast.LENGTH_LONG).show();
                                                }
                                                // Closes the dialog as soon as the read is handled,
                                                // whether or not the OTP matched and before any
                                                // write completes.
                                                progressDialog.dismiss();
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                // A failed or denied read only closes the dialog; no
                                                // message is shown.
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                }).show();
                    }
                });
            } else if (fragmentName.equals("orderHistory")){
                // Order history rows offer no OTP entry.
                parentViewHolder.enterOTP.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindChildViewHolder(@NonNull TitleChildViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull TitleChild child) {
        if (child != null) {
            // Each child binding rebuilds its item rows from this list.
            ArrayList<OrderedItem> orderedItems = child.getOrderedItems();
            childViewHolder.customerName.setText("Customer Name: " + child.getCustomerName());
            childViewHolder.customerPhoneNo.setText("Contact Number: " + child.getCustomerPhoneNo());
            childViewHolder.shippingLine1.setText(child.getShippingLine1());
            // An empty second address line removes its row. VISIBLE is restored in the other
            // branch because holders are reused.
            if (child.getShippingLine2().isEmpty()) {
                childViewHolder.shippingLine2.setVisibility(View.GONE);
            } else {
                childViewHolder.shippingLine2.setVisibility(View.VISIBLE);
                childViewHolder.shippingLine2.setText(child.getShippingLine2());
            }
            // Width 0 with weights 2 and 1 splits each row 2:2:1 across product name, vendor name
            // and quantity, so labels and values line up in columns.
            LinearLayout.LayoutParams productNameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
            LinearLayout.LayoutParams productQuantityParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            childViewHolder.vendorNameLabel.setText("Vendor Name");
            childViewHolder.productQuantityLabel.setText("Quantity");
            childViewHolder.productQuantityLabel.setLayoutParams(productQuantityParams);
            childViewHolder.vendorNameLabel.setLayoutParams(productNameParams);
            childViewHolder.productNameLabel.setLayoutParams(productNameParams);
            // Clears rows from the previous binding; without it a reused holder would show old
            // items above the new ones.
            childViewHolder.orderDetailsView.removeAllViews();
            // The comments and attachment controls in this shared child layout are hidden for
            // vendor orders.
            childViewHolder.comments.setVisibility(View.GONE);
            childViewHolder.commentsLabel.setVisibility(View.GONE);
            childViewHolder.downloadAttachment.setVisibility(View.GONE);
            for(OrderedItem orderedItem: orderedItems) {
                // Inflated with no parent, so the layout's own params are dropped and replaced
                // below.
                View view  = inflater.inflate(R.layout.order_list_view_item, null);
                TextView productName = view.findViewById(R.id.productName);
                // The ids come from a generic row layout: the productQuantity view holds the
                // vendor name and the productPrice view holds the quantity.
                TextView vendorName = view.findViewById(R.id.productQuantity);
                TextView productQuantity = view.findViewById(R.id.productPrice);

                productName.setLayoutParams(productNameParams);
                vendorName.setLayoutParams(productNameParams);
                productQuantity.setLayoutParams(productQuantityParams);

                // Resolves the item through the static Product cache filled by Product.setProducts
                // or addProduct.
                Product product = Product.getProduct(orderedItem.getProductID());
                productName.setText(product.getProductName());
                // Every row shows the vendor returned by VendorActivity.getVendor(), not a
                // per-product vendor.
                vendorName.setText(VendorActivity.getVendor().getVendorName());
                productQuantity.setText(String.valueOf(orderedItem.getQuantity()));
                childViewHolder.orderDetailsView.addView(view);
            }
        }
    }
}
