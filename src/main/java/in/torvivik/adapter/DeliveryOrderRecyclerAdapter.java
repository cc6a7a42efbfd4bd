/*
 * Binds delivery orders into an expandable list with a parent row per order and a child row of
 * customer and item details. In "currentOrder" mode, the parent row's OTP button reads the order
 * from Orders/<orderID> in Firebase Realtime Database. If the customer's OTP matches the stored
 * one, the order is written back with status "delivered". Child rows pick their labels, column
 * layout and detail rows from the order type ("food", "ecommerceReq" or "printing"). For the last
 * two, a button downloads the attached file from Firebase Storage into the app's internal files
 * directory. The mode string passed to the constructor stays fixed for the adapter's lifetime.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.VendorActivity;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.TitleChild;
import in.torvivik.models.TitleParent;
import in.torvivik.models.Vendor;
import in.torvivik.viewHolders.TitleChildViewHolder;
import in.torvivik.viewHolders.TitleParentViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeliveryOrderRecyclerAdapter extends ExpandableRecyclerAdapter<TitleParent, TitleChild, TitleParentViewHolder, TitleChildViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Only "currentOrder" gets an OTP click handler and only "orderHistory" hides the OTP button;
     * any other value leaves the button as inflated, with no handler.
     */
    private String fragmentName;
    /**
     * Root references shared by every click handler; order and file paths are built as children of
     * these.
     */
    private DatabaseReference databaseReference;
    private StorageReference storageReference;

    public DeliveryOrderRecyclerAdapter(Context context, List<TitleParent> parentItemList, String fragmentName) {
        super(parentItemList);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.fragmentName = fragmentName;
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
    }

    @Override
    @NonNull
    public TitleParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.delivery_order_parent, parentViewGroup, false);
        return new TitleParentViewHolder(view);
    }

    @Override
    @NonNull
    public TitleChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.delivery_order_child, childViewGroup, false);
        return new TitleChildViewHolder(view);
    }

    /**
     * Fills the summary fields and wires or hides the OTP button. Holders are recycled, so every
     * visibility that one branch changes is set again in the other.
     */
    @Override
    public void onBindParentViewHolder(@NonNull final TitleParentViewHolder parentViewHolder, int parentPosition, @NonNull final TitleParent parent) {
        if (parent != null) {
            parentViewHolder.orderID.setText(String.valueOf(parent.getOrderID()));
            parentViewHolder.orderDate.setText(parent.getOrderDate());
            parentViewHolder.paymentMode.setText(parent.getPaymentMode());
            // matches() must match the whole string, so exactly "Cash" or "Paytm" hides the
            // transaction ID; "Card" or "Cash on delivery" shows it.
            if (parent.getPaymentMode().matches("Cash|Paytm")) {
                parentViewHolder.transactionId.setVisibility(View.GONE);
                parentViewHolder.transactionIdLabel.setVisibility(View.GONE);
            } else {
                parentViewHolder.transactionId.setVisibility(View.VISIBLE);
                parentViewHolder.transactionIdLabel.setVisibility(View.VISIBLE);
            }
            // The text is set even when hidden, so a recycled row never keeps an earlier order's
            // ID.
            parentViewHolder.transactionId.setText(parent.getTransactionId());
            parentViewHolder.totalAmount.setText(String.valueOf(parent.getTotalAmount()));

            if (fragmentName.equals("currentOrder")) {

                // The handler is replaced on each bind so it captures this row's parent rather
                // than one from an earlier bind.
                parentViewHolder.enterOTP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A numeric input dialog; with allowEmptyInput false, the positive button
                        // stays disabled until something is typed.
                        new MaterialDialog.Builder(context)
                                .title("Enter OTP")
                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                .positiveText("Complete Order")
                                .input("Enter Customer OTP", "", false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                        // Indeterminate and not cancelable, so the user waits
                                        // until the database read's callback dismisses it.
                                        final MaterialDialog progressDialog =
                                                new MaterialDialog.Builder(context)
                                                .progress(true, 100)
                                                .canceledOnTouchOutside(false)
                                                .cancelable(false)
                                                .content("Confirming Order Delivery!")
                                                .build();
                                        progressDialog.show();
                                        final String otp = input.toString();
                                        // A one-time read of the order node; no listener stays
                                        // attached afterwards.
                                        databaseReference
                                                .child("Orders")
                                                .child(String.valueOf(parent.getOrderID()))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        OrderSummary orderSummary =
                                                                dataSnapshot.getValue(OrderSummary.class);
                                                        // A plain string comparison: stored "4821" with
                                                        // input "4821" marks the order delivered, while
                                                        // "482" or "04821" shows "Invalid OTP!".
                                                        if (orderSummary.getOrderOTP().equals(otp)) {
                                                            // The whole OrderSummary is written back, replacing
                                                            // the node with its serialized fields and the new
                                                            // status.
                                                            orderSummary.setOrderStatus("delivered");
                                                            databaseReference
                                                                    .child("Orders")
                                                                    .child(String.valueOf(parent.getOrderID()))
                                                                    .setValue(orderSummary)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // Task listeners registered without an executor run
                                                                            // on the main thread, so toasts can be shown
                                                                            // directly here.
                                                                            if (task.isSuccessful())
                                                                                Toasty.success(context, "Order Successfully Delivered!").show();
                                                                            else
                                                                                Toasty.error(context, "Something went wrong!").show();
                                                                        }
                                                                    });
                                                        } else {
                                                            Toasty.error(context, "Invalid OTP!", Toast.LENGTH_LONG).show();
                                                        }
                                                        // Runs right after the write is started, so the
                                                        // dialog closes before the write result arrives;
                                                        // that result is reported only by toast.
                                                        progressDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        // A cancelled read closes the dialog without any
                                                        // message.
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                    }
                                })
                                .show();
                    }
                });
            } else if (fragmentName.equals("orderHistory")) {
                parentViewHolder.enterOTP.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills customer and address fields, then rebuilds the details area for the order type. Any
     * type outside the three cases leaves the labels, column layout and detail rows as the
     * recycled holder last had them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindChildViewHolder(@NonNull TitleChildViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull final TitleChild child) {

        if (child != null) {
            ArrayList<OrderedItem> orderedItems = child.getOrderedItems();
            String orderType = child.getOrderType();
            childViewHolder.customerName.setText("Customer Name: " + child.getCustomerName());
            childViewHolder.customerPhoneNo.setText("Contact Number: " + child.getCustomerPhoneNo());
            childViewHolder.shippingLine1.setText(child.getShippingLine1());
            // The second address line is collapsed when empty so no blank gap is left.
            if (child.getShippingLine2().isEmpty())
                childViewHolder.shippingLine2.setVisibility(View.GONE);
            else {
                childViewHolder.shippingLine2.setVisibility(View.VISIBLE);
                childViewHolder.shippingLine2.setText(child.getShippingLine2());
            }

            // a food order hides these; the other order types show them
            childViewHolder.comments.setVisibility(View.VISIBLE);
            childViewHolder.commentsLabel.setVisibility(View.VISIBLE);
            childViewHolder.downloadAttachment.setVisibility(View.VISIBLE);

            switch (orderType) {
                case "food":

                    // Width 0 with weights 2, 2 and 1 splits the row 40%, 40% and 20% between
                    // product, vendor and quantity.
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            2
                    );
                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    );

                    childViewHolder.productNameLabel.setText(R.string.product_name);
                    childViewHolder.vendorNameLabel.setText("Vendor Name");
                    childViewHolder.productQuantityLabel.setText("Quantity");
                    childViewHolder.productQuantityLabel.setLayoutParams(param2);
                    childViewHolder.vendorNameLabel.setLayoutParams(param1);
                    childViewHolder.productNameLabel.setLayoutParams(param1);

                    // Clears detail rows left from whatever order this recycled holder showed
                    // before.
                    childViewHolder.orderDetailsView.removeAllViews();
                    childViewHolder.comments.setVisibility(View.GONE);
                    childViewHolder.commentsLabel.setVisibility(View.GONE);
                    childViewHolder.downloadAttachment.setVisibility(View.GONE);

                    for (OrderedItem orderedItem : orderedItems) {
                        // With a null root, the layout's own root params are dropped, so each
                        // column gets its params explicitly below and the row gets default params
                        // from addView.
                        View view = inflater.inflate(R.layout.order_list_view_item, null);

                        TextView productName = view.findViewById(R.id.productName);
                        // Slots are reused across types: the productQuantity view shows the vendor
                        // name and the productPrice view shows the quantity, matching the column
                        // labels above.
                        TextView vendorName = view.findViewById(R.id.productQuantity);
                        TextView productQuantity = view.findViewById(R.id.productPrice);

                        productName.setLayoutParams(param1);
                        vendorName.setLayoutParams(param1);
                        productQuantity.setLayoutParams(param2);

                        // Product.getProduct looks the product up by ID from a static store; its
                        // vendor ID then picks the vendor name.
                        Product product = Product.getProduct(orderedItem.getProductID());

                        productName.setText(product.getProductName());
                        // When Vendor.getVendors() is null, the name falls back to
                        // VendorActivity.getVendor().
                        if (Vendor.getVendors() != null)
                            vendorName.setText(Vendor.getVendor(product.getVendorID()).getVendorName());
                        else
                            vendorName.setText(VendorActivity.getVendor().getVendorName());
                        productQuantity.setText(String.valueOf(orderedItem.getQuantity()));

                        childViewHolder.orderDetailsView.addView(view);
                    }
                    break;
                case "ecommerceReq":
                    // Only the first ordered item is shown; an empty list makes get(0) throw.
                    OrderedItem orderedItem = orderedItems.get(0);
                    childViewHolder.productNameLabel.setText("Parcel Name");
                    childViewHolder.vendorNameLabel.setText("Ecommerce Name");
                    childViewHolder.productQuantityLabel.setText("Parcel Price");
                    // This local inflater hides the field of the same name for the rest of the
                    // case.
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.order_list_view_item, null, false);
                    TextView parcelName = view.findViewById(R.id.productName);
                    TextView ecommerceName = view.findViewById(R.id.productQuantity);
                    TextView parcelPrice = view.findViewById(R.id.productPrice);

                    // WRAP_CONTENT width with weight 1 gives each column an equal share of the
                    // leftover space, so columns are equal only when their content widths match.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1
                    );

                    childViewHolder.productNameLabel.setLayoutParams(param);
                    childViewHolder.vendorNameLabel.setLayoutParams(param);
                    childViewHolder.productQuantityLabel.setLayoutParams(param);

                    parcelName.setLayoutParams(param);
                    ecommerceName.setLayoutParams(param);
                    parcelPrice.setLayoutParams(param);

                    parcelName.setText(orderedItem.getParcelName());
                    ecommerceName.setText(orderedItem.getEcommerceName());
                    parcelPrice.setText("₹ " + orderedItem.getTotalPrice());

                    childViewHolder.orderDetailsView.removeAllViews();
                    childViewHolder.orderDetailsView.addView(view);

                    // An extra line under the parcel row; setTextSize(16) is in sp by default.
                    TextView logisticName = new TextView(context);
                    logisticName.setTextSize(16);
                    logisticName.setTextColor(Color.BLACK);
                    logisticName.setText("Logistic Name : " + orderedItem.getLogisticName());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1
                    );
                    // Margins are in pixels: 10 on top and 10 on the right.
                    layoutParams.setMargins(0, 10, 10, 0);
                    logisticName.setLayoutParams(layoutParams);
                    childViewHolder.orderDetailsView.addView(logisticName);

                    // Empty comments show "No Comments"; the comments views were made visible
                    // before the switch.
                    childViewHolder.comments.setText(orderedItem.getComments().isEmpty() ? "No Comments" :
                            orderedItem.getComments());
                    // Reassigned on every bind so the download uses this child's image name.
                    childViewHolder.downloadAttachment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Unlike the OTP dialog, this one is left cancelable; it is dismissed
                            // from the download callbacks.
                            final MaterialDialog progressDialog =
                                    new MaterialDialog.Builder(context)
                                            .content("Please Wait!")
                                            .title("Downloading")
                                            .progress(true, 100)
                                            .build();
                            progressDialog.show();

                            // The worker thread only builds the file name and starts the download;
                            // getFile runs asynchronously, so the thread ends soon after.
                            new Thread() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    Date date = new Date();
                                    date.setTime(System.currentTimeMillis());
                                    // Keeps the extension from the last dot: for "shot.png" the
                                    // file is SS_yyyy_MM_dd_HH_mm_ss.png with the current time. A
                                    // name without a dot makes substring(-1) throw.
                                    final String imageName = "SS_" +
                                            DateFormat.format("yyyy_MM_dd_HH_mm_ss", date) +
                                            child.getImageName().substring(child.getImageName().lastIndexOf("."));
                                    // The toast is posted through a main-looper Handler so it
                                    // shows on the UI thread, not on this worker.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toasty.info(context, imageName).show();
                                        }
                                    });
                                    // Saved under the app's internal files directory; two
                                    // downloads started in the same second get the same name.
                                    final File file = new File(context.getFilesDir() + "/" + imageName);
                                    // Remote path is "Ecommerce Screenshots/<image name>".
                                    storageReference
                                            .child("Ecommerce Screenshots")
                                            .child(child.getImageName())
                                            .getFile(file)
                                            .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                                    // The complete listener fires on success and failure
                                                    // alike. On failure both listeners dismiss the
                                                    // dialog, but only the failure listener shows a
                                                    // toast.
                                                    progressDialog.dismiss();
                                                    if (task.isSuccessful())
                                                        Toasty.success(context, "File " + imageName + " Download Complete!", Toast.LENGTH_LONG).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    Toasty.error(context, "File Download Failed!", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }.start();
                        }
                    });

                    break;
                case "printing":
                    // Only the first item is used; it is final because the download handler below
                    // captures it.
                    final OrderedItem printingItem = orderedItems.get(0);
                    // The three columns become colour pages, black-and-white pages and spiral
                    // binding, reusing the same row slots.
                    childViewHolder.productNameLabel.setText("Color Pages");
                    childViewHolder.vendorNameLabel.setText("Black and White Pages");
                    childViewHolder.productQuantityLabel.setText("Spiral Bind");
                    LayoutInflater printingInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View printingView = printingInflater.inflate(R.layout.order_list_view_item, null, false);
                    TextView colorPages = printingView.findViewById(R.id.productName);
                    TextView blackAndWhitePages = printingView.findViewById(R.id.productQuantity);
                    TextView spiralBind = printingView.findViewById(R.id.productPrice);

                    LinearLayout.LayoutParams printingParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1
                    );

                    childViewHolder.productNameLabel.setLayoutParams(printingParams);
                    childViewHolder.vendorNameLabel.setLayoutParams(printingParams);
                    childViewHolder.productQuantityLabel.setLayoutParams(printingParams);

                    colorPages.setLayoutParams(printingParams);
                    blackAndWhitePages.setLayoutParams(printingParams);
                    spiralBind.setLayoutParams(printingParams);

                    colorPages.setText(printingItem.getColorPages());
                    blackAndWhitePages.setText(printingItem.getBlackPages());
                    // The spiral-bind flag is shown as "Yes" or "No".
                    spiralBind.setText(printingItem.getSpiralBind() ? "Yes" : "No");

                    childViewHolder.orderDetailsView.removeAllViews();
                    childViewHolder.orderDetailsView.addView(printingView);

                    childViewHolder.comments.setText(printingItem.getComments().isEmpty() ? "No Comments" :
                            printingItem.getComments());

                    // Same download flow as for ecommerce orders, but the name comes from the
                    // uploaded file name and the remote folder is "Printing Files".
                    childViewHolder.downloadAttachment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            final MaterialDialog progressDialog =
                                    new MaterialDialog.Builder(context)
                                            .content("Please Wait!")
                                            .title("Downloading")
                                            .progress(true, 100)
                                            .build();
                            progressDialog.show();

                            new Thread() {
                                @Override
                                public void run() {
                                    Looper.prepare();
                                    Date date = new Date();
                                    date.setTime(System.currentTimeMillis());
                                    // Built like the screenshot name: "SS_", the current time,
                                    // then the uploaded file's extension from its last dot.
                                    final String imageName = "SS_" +
                                            DateFormat.format("yyyy_MM_dd_HH_mm_ss", date) +
                                            printingItem.getUploadedFileName().substring(printingItem.getUploadedFileName().lastIndexOf("."));
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toasty.info(context, imageName).show();
                                        }
                                    });
                                    // Written to internal storage with the same timestamped
                                    // naming, so same-second downloads share one file name.
                                    final File file = new File(context.getFilesDir() + "/" + imageName);
                                    storageReference
                                            .child("Printing Files")
                                            .child(printingItem.getUploadedFileName())
                                            .getFile(file)
                                            .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                                    // Dismissed here for both outcomes; on failure the
                                                    // listener below adds the error toast.
                                                    progressDialog.dismiss();
                                                    if (task.isSuccessful())
                                                        Toasty.success(context, "File " + imageName + " Download Complete!", Toast.LENGTH_LONG).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    Toasty.error(context, "File Download Failed!", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }.start();

                        }
                    });
                    break;

            }
        }
    }
}
