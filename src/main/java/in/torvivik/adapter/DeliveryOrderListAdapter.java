/*
 * Binds a list of delivery orders to an expandable list: each OrderSummary is one group row with
 * exactly one child row holding its shipping and item details. Tapping a group row opens
 * ViewOrderActivity with that order. When fragmentName is "currentOrder", the row's OTP button
 * reads the order from the Firebase "Orders" node, compares the typed OTP, and writes it back with
 * status "delivered". The child row's layout depends on orderType: "food" lists every item, while
 * "ecommerceReq" and "printing" show only the first item and can download its uploaded file from
 * Firebase Storage on a background thread. The database and storage root references are made once
 * in the constructor and shared by all these callbacks.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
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
import in.torvivik.ViewOrderActivity;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.Vendor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The orders list is kept by reference, so group count and positions always reflect whatever that
 * list holds when the list view asks.
 */
public class DeliveryOrderListAdapter extends BaseExpandableListAdapter {

    /**
     * Created from the constructor's context; used for group rows, child rows and food item rows,
     * while the other order types get a separate inflater from the system service.
     */
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<OrderSummary> orderSummaries;
    /**
     * Root of the Realtime Database; OTP checks reach the order through its "Orders" child keyed
     * by order ID.
     */
    private DatabaseReference databaseReference;
    /**
     * Root of Firebase Storage; downloads go under "Ecommerce Screenshots" or "Printing Files"
     * depending on order type.
     */
    private StorageReference storageReference;
    /**
     * Chooses the OTP button behaviour: "currentOrder" wires the dialog, "orderHistory" hides the
     * button, and any other value leaves it visible with no click handler.
     */
    private String fragmentName;

    public DeliveryOrderListAdapter(Context applicationContext, ArrayList<OrderSummary> userOrders, String fragmentName) {
        this.inflater = LayoutInflater.from(applicationContext);
        context = applicationContext;
        this.orderSummaries = userOrders;
        this.fragmentName = fragmentName;

        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
    }

    @Override
    public int getGroupCount() {
        return orderSummaries.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every order has a single detail panel as its only child, whatever the number of items it
        // contains.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orderSummaries.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the same OrderSummary as its group, because the child view only renders
        // more fields of that order.
        return orderSummaries.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions; since hasStableIds returns false, the list view does not rely
        // on them across data changes.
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

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is ignored, so each bind starts
        // from the layout defaults and gets fresh listeners.
        View groupView = inflater.inflate(R.layout.delivery_order_parent, parent, false);
        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent productsIntent = new Intent(context, ViewOrderActivity.class);
                // Passing the object through putExtra requires OrderSummary to be Parcelable or
                // Serializable; the activity receives it under the key "orderSummary".
                productsIntent.putExtra("orderSummary", (OrderSummary) getGroup(groupPosition));
                context.startActivity(productsIntent);
            }
        });

        final OrderSummary orderSummary = orderSummaries.get(groupPosition);

        TextView orderID = groupView.findViewById(R.id.orderID);
        TextView orderDate = groupView.findViewById(R.id.orderDate);
        TextView paymentMode = groupView.findViewById(R.id.orderPaymentMode);
        TextView transactionID = groupView.findViewById(R.id.orderTransactionID);
        TextView transactionIDLabel = groupView.findViewById(R.id.transactionIdLabel);
        TextView totalAmount = groupView.findViewById(R.id.orderTotalAmount);
        TextView enterOTP = groupView.findViewById(R.id.enterOTP);

        // A null entry in the list yields the bare inflated layout with only the click handler
        // set.
        if(orderSummary!=null){
            orderID.setText(String.valueOf(orderSummary.getOrderID()));
            orderDate.setText(orderSummary.getOrderTimeStamp());
            paymentMode.setText(orderSummary.getPaymentMode());
            // matches needs the whole string to fit, so only exactly "Cash" or "Paytm" hides the
            // transaction fields; "Card" or "Cash on delivery" keeps them visible.
            if(orderSummary.getPaymentMode().matches("Cash|Paytm")){
                transactionIDLabel.setVisibility(View.GONE);
                transactionID.setVisibility(View.GONE);
            }
            // The ID is set even when the view is hidden, so it is harmless for cash or Paytm
            // orders.
            transactionID.setText(orderSummary.getTransactionID());
            totalAmount.setText(String.valueOf(orderSummary.calculateTotalAmount()));

            if(fragmentName.equals("currentOrder")){
                enterOTP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Numeric-only input, and the false argument disallows empty input, so the
                        // callback only runs with at least one digit typed.
                        new MaterialDialog.Builder(context)
                                .title("Enter OTP")
                                .inputType(InputType.TYPE_CLASS_NUMBER)
                                .positiveText("Complete Order")
                                .input("Enter Customer OTP", "", false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(@NonNull MaterialDialog md, CharSequence input) {
                                        // The progress dialog cannot be cancelled by the user; it
                                        // is closed only by the database listener's callbacks
                                        // below.
                                        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                                                .progress(true, 100)
                                                .canceledOnTouchOutside(false)
                                                .cancelable(false)
                                                .content("Confirming Order Delivery!")
                                                .build();
                                        progressDialog.show();

                                        final String orderOTP = input.toString();
                                        // The order is re-read from the server instead of trusting
                                        // the local copy, so the OTP is checked against the stored
                                        // value at the moment of confirmation.
                                        databaseReference.child("Orders")
                                                .child(String.valueOf(orderSummary.getOrderID()))
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        OrderSummary orderSummaryObject = dataSnapshot.getValue(OrderSummary.class);
                                                        // Plain string equality: a stored OTP of "4821"
                                                        // rejects "04821" even though both are the same
                                                        // number.
                                                        if(orderSummaryObject.getOrderOTP().equals(orderOTP)){
                                                            // The status is changed on the freshly fetched copy,
                                                            // and setValue then overwrites the whole order node
                                                            // with it, carrying along any other server-side
                                                            // fields that copy holds.
                                                            orderSummaryObject.setOrderStatus("delivered");
                                                            databaseReference.child("Orders")
                                                                    .child(String.valueOf(orderSummaryObject.getOrderID())
                                                                    )
                                                                    .setValue(orderSummaryObject)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // The success or error toast appears only once the
                                                                            // write finishes, which may be after the progress
                                                                            // dialog has already closed.
                                                                            if (task.isSuccessful())
                                                                                Toasty.success(context, "Order Successfully Delivered!").show();
                                                                            else
                                                                                Toasty.error(context, "Something went wrong!").show();
                                                                        }
                                                                    });
                                                        }else {
                                                            Toasty.error(context, "Invalid OTP!", Toast.LENGTH_LONG).show();
                                                        }
                                                        // Dismissed as soon as the write is started or the
                                                        // OTP is rejected, without waiting for the write
                                                        // result.
                                                        progressDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        // A cancelled read only closes the dialog; the user
                                                        // gets no message.
                                                        progressDialog.dismiss();
                                                    }
                                                });

                                    }
                                }).show();
                    }
                });
            }else if (fragmentName.equals("orderHistory")){
                // Past orders cannot be confirmed again, so the button is removed.
                enterOTP.setVisibility(View.GONE);
            }
        }

        return groupView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Like the group view, the child is freshly inflated each time, so labels and rows changed
        // by an earlier bind never carry over.
        View childView = inflater.inflate(R.layout.delivery_order_child, parent, false);

        TextView customerName = childView.findViewById(R.id.customerName);
        TextView customerPhoneNo = childView.findViewById(R.id.customerPhoneNo);
        TextView shippingLine1 = childView.findViewById(R.id.shippingLine1);
        TextView shippingLine2 = childView.findViewById(R.id.shippingLine2);
        TextView vendorNameLabel = childView.findViewById(R.id.vendorNameLabel);
        TextView productQuantityLabel = childView.findViewById(R.id.productQuantityLabel);
        TextView productNameLabel = childView.findViewById(R.id.productNameLabel);
        TextView comments = childView.findViewById(R.id.comments);
        TextView commentsLabel = childView.findViewById(R.id.commentsText);
        LinearLayout orderDetailView = childView.findViewById(R.id.orderDetailView);
        RippleView downloadAttachment = childView.findViewById(R.id.downloadAttachment);

        // The child reads the same list entry as its group, matching getChild.
        final OrderSummary orderSummary = orderSummaries.get(groupPosition);

        if(orderSummary!=null){
            ArrayList<OrderedItem> purchasedItems = orderSummary.getOrderedItems();
            String orderType = orderSummary.getOrderType();
            ShippingDetails shippingDetails = orderSummary.getShippingDetails();

            customerName.setText(shippingDetails.getCustomerName());
            customerPhoneNo.setText(shippingDetails.getContactNumber());
            shippingLine1.setText(shippingDetails.getShippingLine1());
            // An empty second line hides the view entirely rather than leaving a blank row; the
            // line must be non-null for isEmpty.
            if(shippingDetails.getShippingLine2().isEmpty()){
                shippingLine2.setVisibility(View.GONE);
            }else {
                shippingLine2.setText(shippingDetails.getShippingLine2());
            }


            LinearLayout.LayoutParams param2 ;
            LinearLayout.LayoutParams param ;
            // This local name hides the field, which is why the food case calls this.inflater
            // explicitly.
            LayoutInflater inflater;

            // Selects the detail layout per order type; any other type leaves the child's default
            // labels and rows untouched.
            switch (orderType){
                case "food" :
                    TextView productName;
                    TextView vendorName;
                    TextView productPrice;
                    View productView;

                    // Zero width plus weights shares the row by ratio: name 2, vendor 2, quantity
                    // 1, so the columns take 2/5, 2/5 and 1/5 of the width.
                    param2 =
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                    param =
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                    vendorNameLabel.setText("Vendor Name");
                    productQuantityLabel.setText("Quantity");
                    productQuantityLabel.setLayoutParams(param);
                    vendorNameLabel.setLayoutParams(param2);
                    productNameLabel.setLayoutParams(param2);
                    // Removes the layout's placeholder rows before one row per item is added.
                    orderDetailView.removeAllViews();

                    // Food orders have no comments or uploaded file, so both sections and the
                    // download button are hidden.
                    comments.setVisibility(View.GONE);
                    commentsLabel.setVisibility(View.GONE);
                    downloadAttachment.setVisibility(View.GONE);

                    for (OrderedItem orderedItem : purchasedItems) {
                        // The item row reuses a generic layout: the productQuantity view shows the
                        // vendor name and the productPrice view shows the quantity.
                        productView = this.inflater.inflate(R.layout.order_list_view_item, null);
                        productName = productView.findViewById(R.id.productName);
                        vendorName = productView.findViewById(R.id.productQuantity);
                        productPrice = productView.findViewById(R.id.productPrice);
                        productName.setLayoutParams(param2);
                        vendorName.setLayoutParams(param2);
                        productPrice.setLayoutParams(param);

                        // The product and its vendor are resolved by ID through static lookups, so
                        // an order shows whatever name those lookups return at bind time.
                        Product product = Product.getProduct(orderedItem.getProductID());
                        productName.setText(product.getProductName());
                        vendorName.setText(Vendor.getVendor(product.getVendorID()).getVendorName());
                        productPrice.setText(String.valueOf(orderedItem.getQuantity()));
                        orderDetailView.addView(productView);
                    }

                    break;
                case "ecommerceReq":

                    // Only the first ordered item is shown, so the list must hold at least one
                    // item.
                    final OrderedItem ecommerceItem = purchasedItems.get(0);

                    productNameLabel.setText("Parcel Name");
                    vendorNameLabel.setText("Ecommerce Name");
                    productQuantityLabel.setText("Parcel Price");

                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View parcelView = inflater.inflate(R.layout.order_list_view_item, null, false);

                    TextView parcelName = parcelView.findViewById(R.id.productName);
                    TextView ecommerceName = parcelView.findViewById(R.id.productQuantity);
                    TextView parcelPrice = parcelView.findViewById(R.id.productPrice);

                    // Wrap-content width with equal weight 1 lets the three columns split the
                    // leftover space evenly after their text widths.
                    param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
                    );
                    productNameLabel.setLayoutParams(param);
                    vendorNameLabel.setLayoutParams(param);
                    productQuantityLabel.setLayoutParams(param);
                    parcelName.setLayoutParams(param);
                    ecommerceName.setLayoutParams(param);
                    parcelPrice.setLayoutParams(param);

                    parcelName.setText(ecommerceItem.getParcelName());
                    ecommerceName.setText(ecommerceItem.getEcommerceName());
                    // Prefixes the price with the Indian rupee sign and a space, so a total of 250
                    // shows as "₹ 250".
                    parcelPrice.setText("\u20B9 "+ecommerceItem.getTotalPrice());

                    orderDetailView.removeAllViews();
                    orderDetailView.addView(parcelView);

                    // Built in code and appended under the parcel row, since the reused row layout
                    // has only three columns.
                    TextView logisticName = new TextView(context);
                    logisticName.setTextSize(16);
                    logisticName.setTextColor(Color.BLACK);
                    logisticName.setText("Logistic Name : "+ecommerceItem.getLogisticName());

                    // Set Layout Margin Parameters
                    param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                    );
                    // setMargins takes pixels, so these offsets do not scale with screen density.
                    param.setMargins(0,10,10,0);
                    logisticName.setLayoutParams(param);

                    orderDetailView.addView(logisticName);

                    // An empty comment string shows "No Comments"; comments must be non-null for
                    // isEmpty.
                    comments.setText((ecommerceItem.getComments().isEmpty() ? "No Comments" : ecommerceItem.getComments()));

                    downloadAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                                    .content("Please Wait!")
                                    .title("Downloading")
                                    .progress(true, 100)
                                    .build();
                            progressDialog.show();

                            // The name is built and the download started off the main thread; Task
                            // listeners added without an executor run on the main thread, so the
                            // dismiss and toasts there touch the UI from that thread.
                            new Thread() {
                                public void run() {
                                    // Gives this worker thread a Looper of its own.
                                    Looper.prepare();

                                    Date date = new Date();
                                    date.setTime(System.currentTimeMillis());

                                    // The saved name is "SS_", a timestamp down to seconds, then
                                    // the uploaded file's extension from its last dot:
                                    // "scan.final.pdf" contributes ".pdf". The uploaded name must
                                    // contain a dot, otherwise substring receives -1.
                                    final String imageName = "SS_"+DateFormat.format("yyyy_MM_dd_HH_mm_ss",date)+
                                            ecommerceItem.getUploadedFileName().substring(ecommerceItem.getUploadedFileName().lastIndexOf("."));

                                    // E-commerce screenshots go to the shared public Downloads
                                    // folder, so the file is visible outside the app.
                                    String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                    // The timestamp to the second keeps names distinct unless two
                                    // downloads start within the same second.
                                    File localFile = new File(downloadPath+"/"+imageName);

                                    // The storage path is "Ecommerce Screenshots/<uploaded file
                                    // name>", and the remote name is kept separate from the local
                                    // name.
                                    storageReference.child("Ecommerce Screenshots")
                                            .child(ecommerceItem.getUploadedFileName())
                                            .getFile(localFile)
                                            .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                                    // On failure both the complete and the failure
                                                    // listeners run, so the dialog is dismissed twice
                                                    // and the success toast only shows when the task
                                                    // succeeded.
                                                    progressDialog.dismiss();
                                                    if (task.isSuccessful())
                                                        Toasty.success(context,"File "+imageName+" Saved in Download!", Toast.LENGTH_LONG).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    Toasty.error(context,"File Download Failed!",Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }.start();
                        }
                    });

                    break;
                case "printing":

                    // As with parcels, only the first item of a printing order is shown.
                    final OrderedItem printingItem = purchasedItems.get(0);

                    productNameLabel.setText("Color Pages");
                    vendorNameLabel.setText("Black and White Pages");
                    productQuantityLabel.setText("Spiral Bind");

                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View printingView = inflater.inflate(R.layout.order_list_view_item, null, false);

                    TextView colorPages = printingView.findViewById(R.id.productName);
                    TextView blackAndWhitePages = printingView.findViewById(R.id.productQuantity);
                    TextView spiralBind = printingView.findViewById(R.id.productPrice);

                    param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
                    );
                    productNameLabel.setLayoutParams(param);
                    vendorNameLabel.setLayoutParams(param);
                    productQuantityLabel.setLayoutParams(param);
                    colorPages.setLayoutParams(param);
                    blackAndWhitePages.setLayoutParams(param);
                    spiralBind.setLayoutParams(param);

                    // Reuses the generic row: the name, quantity and price columns hold colour
                    // pages, black-and-white pages and spiral binding.
                    colorPages.setText(printingItem.getColorPages());
                    blackAndWhitePages.setText(printingItem.getBlackPages());
                    // The boolean flag is shown as "Yes" or "No".
                    spiralBind.setText(printingItem.getSpiralBind() ? "Yes" : "No");

                    orderDetailView.removeAllViews();
                    orderDetailView.addView(printingView);

                    // Falls back to "No Comments" for an empty comment string, as in the
                    // e-commerce case.
                    comments.setText((printingItem.getComments().isEmpty() ? "No Comments" : printingItem.getComments()));

                    downloadAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                                    .content("Please Wait!")
                                    .title("Downloading")
                                    .progress(true, 100)
                                    .build();
                            progressDialog.show();

                            new Thread() {
                                public void run() {
                                    Looper.prepare();

                                    Date date = new Date();
                                    date.setTime(System.currentTimeMillis());

                                    final String imageName = "SS_"+DateFormat.format("yyyy_MM_dd_HH_mm_ss",date)+
                                            printingItem.getUploadedFileName().substring(printingItem.getUploadedFileName().lastIndexOf("."));

                                    // The toast is posted to the main looper because this code
                                    // runs on the worker thread; it shows the generated file name
                                    // before the download starts.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toasty.info(context,imageName).show();
                                        }
                                    });
                                    // Unlike e-commerce screenshots, printing files are saved into
                                    // the app's private files directory, so the toast names the
                                    // file but it is not in the public Downloads folder.
                                    File localFile = new File(context.getFilesDir()+"/"+imageName);

                                    // The storage path is "Printing Files/<uploaded file name>".
                                    storageReference.child("Printing Files")
                                            .child(printingItem.getUploadedFileName())
                                            .getFile(localFile)
                                            .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                                    progressDialog.dismiss();
                                                    // The success toast only shows for a successful
                                                    // task; failures are reported by the failure
                                                    // listener below.
                                                    if (task.isSuccessful())
                                                        Toasty.success(context,"File "+imageName+" Download Complete!", Toast.LENGTH_LONG).show();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    progressDialog.dismiss();
                                                    Toasty.error(context,"File Download Failed!",Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }.start();
                        }
                    });

                    break;
            }
        }

        return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows do not report selection clicks; the only interaction in them is the download
        // button.
        return false;
    }
}
