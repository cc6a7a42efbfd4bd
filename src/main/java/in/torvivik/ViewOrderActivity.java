/*
 * Shows one order, passed in the launching intent under the extra "orderSummary", and lets the
 * current user act on it according to the user type from User.getInstance(). Vendors see only the
 * rows for products that the local SQLDatabase maps to their own vendor ID, with those prices
 * summed into the total, and can mark their items completed; the whole order is then written back
 * under Orders/<orderID> in Firebase Realtime Database. Every other user gets the customer and
 * shipping panel from renderDeliveryView. Delivery users can also call the customer or confirm
 * delivery by matching the customer's OTP against the stored order. For printing and ecommerceReq
 * orders, the uploaded file is fetched from Firebase Storage into the public Downloads folder and
 * opened through a FileProvider. Runtime permission prompts come back through
 * onRequestPermissionsResult by request code, 1 for storage and 2 for calls.
 */
package in.torvivik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.crashlytics.android.Crashlytics;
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

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog, Firebase and permission callbacks run after onCreate has returned and read the fields
 * below, so onCreate fills every field before it attaches any listener.
 */
public class ViewOrderActivity extends AppCompatActivity {

    /**
     * Deserialized from the intent and null when the extra is absent; onCreate, renderDeliveryView
     * and downloadFile all check for null before reading it.
     */
    private OrderSummary orderSummary;
    /**
     * Read once in onCreate and compared with "vendor" and "delivery"; a type matching neither
     * still gets the delivery panel but has no order buttons wired.
     */
    private String userType;
    /**
     * Running total shown at the end of onCreate. For vendors it sums only their own items through
     * renderProductView. For every other type, renderDeliveryView resets it to the order charges
     * and adds item prices, e.g. charges 30 plus food items 100 and 50 give 180.
     */
    private float totalAmount = 0;
    /**
     * Number of rows renderProductView has added, compared with the order's item count to label
     * the order single or multi vendor; distinct from the local counter of the same name inside
     * onCreate's processed branch.
     */
    private int totalOrders = 0;
    /**
     * Local product lookup by product ID, used to find each item's vendor and to skip products it
     * does not know.
     */
    private SQLDatabase sqlDatabase;
    /**
     * Non-cancelable spinner that completeOrder shows while the vendor's write is pending; the OTP
     * flow builds its own instead.
     */
    private MaterialDialog progressDialog;
    /**
     * Root of the realtime database; order nodes sit under the child "Orders", keyed by order ID
     * as text.
     */
    private DatabaseReference databaseReference;
    /**
     * Root of Firebase Storage; attachments sit under "Printing Files" or "Ecommerce Screenshots".
     */
    private StorageReference storageReference;
    /**
     * Shown for each storage download and dismissed by both the completion and the failure
     * listeners.
     */
    private MaterialDialog downloadProgressDialog;
    /**
     * Becomes true only when onRequestPermissionsResult receives a storage grant, and stays that
     * way for the life of this activity.
     */
    private boolean writePermission = false;
    /**
     * renderDeliveryView uses it, so it must be assigned before that call in onCreate.
     */
    private LayoutInflater layoutInflater;

    /**
     * Steps run in a fixed order: helpers and references first, because the later steps use them;
     * then the delivery panel; then the per-user buttons; and the total text last, because
     * renderDeliveryView and renderProductView both change totalAmount.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
        sqlDatabase = new SQLDatabase(this);
        // getSerializableExtra gives null when the extra is missing, and the cast keeps it null,
        // so the later null checks skip all order rendering.
        orderSummary = (OrderSummary) getIntent().getSerializableExtra("orderSummary");
        userType = User.getInstance().getUserType();
        layoutInflater = LayoutInflater.from(this);

        // Indeterminate spinner; blocking cancel and outside touches keeps the user on the screen
        // until completeOrder's write finishes and dismisses it.
        progressDialog = new MaterialDialog.Builder(this)
                .content("Completing this order!")
                .progress(true, 360)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        downloadProgressDialog = new MaterialDialog.Builder(this)
                .content("Please Wait!")
                .title("Downloading")
                .progress(true, 100)
                .build();

        // Vendors never see customer or address details. Every other type has the panel filled
        // here, before the total is read at the end of this method.
        if (User.getInstance().getUserType().equals("vendor")) {
            findViewById(R.id.deliveryViewContainer).setVisibility(View.GONE);
        } else {
            renderDeliveryView();
        }


        TextView orderID = findViewById(R.id.orderID);
        TextView orderDate = findViewById(R.id.orderDate);
        TextView orderType = findViewById(R.id.orderType);
        TextView totalPrice = findViewById(R.id.totalPrice);
        Button completeOrder = findViewById(R.id.completeOrder);
        Button callCustomer = findViewById(R.id.callCustomer);
        LinearLayout orderDetailView = findViewById(R.id.orderDetailView);

        if (orderSummary != null) {

            orderID.setText(String.valueOf(orderSummary.getOrderID()));
            orderDate.setText(orderSummary.getOrderTimeStamp());
            ArrayList<OrderedItem> orderedItems = orderSummary.getOrderedItems();

            // Vendor branch: list own items, then decide whether the complete button is offered.
            if (userType.equals("vendor")) {

                callCustomer.setVisibility(View.GONE);

                // Adds one row per own item. With items priced 120 and 80 where only the first
                // belongs to this vendor, totalAmount ends at 120 and totalOrders at 1.
                for (OrderedItem orderedItem : orderedItems)
                    totalAmount += renderProductView(orderDetailView, orderedItem);


                // For a processed order only this vendor's share matters. Three own items with two
                // completed give 3 != 2, so the button is wired; once all three are completed it
                // is hidden.
                if (orderSummary.getOrderStatus().equals("processed")) {

                    // Count this vendor's items and how many of them are already completed
                    int totalOrders = 0;
                    int completedOrders = 0;

                    for (OrderedItem orderedItem : orderSummary.getOrderedItems()) {

                        // Same vendor test as renderProductView and completeOrder; products
                        // missing from the local database are not counted.
                        Product product = sqlDatabase.getProduct(orderedItem.getProductID());

                        if (product != null && product.getVendorID() == VendorActivity.getVendor().getVendorID()) {

                            totalOrders++;
                            // A null item status counts as not completed.
                            if (orderedItem.getItemStatus() != null && orderedItem.getItemStatus().equals("completed"))
                                completedOrders++;
                        }
                    }

                    if (totalOrders != completedOrders) {
                        completeOrder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Asks before writing, because completeOrder replaces the stored
                                // order node.
                                new MaterialDialog.Builder(ViewOrderActivity.this)
                                        .title("Complete Order")
                                        .content("Is this order completed?")
                                        .negativeText("No")
                                        .positiveText("Yes")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                completeOrder(orderSummary);
                                            }
                                        })
                                        .show();

                            }
                        });
                    } else
                        completeOrder.setVisibility(View.GONE);

                } else if (User.getInstance().getUserType().equals("vendor") && !(orderSummary.getOrderStatus()).matches("delivered|shipped")) {

                    // Reached for any status other than processed, delivered or shipped; matches
                    // requires the whole status to equal one of the two words, so "delivered" is
                    // excluded but "undelivered" is not.
                    completeOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            new MaterialDialog.Builder(ViewOrderActivity.this)
                                    .title("Complete Order")
                                    .content("Is this order completed?")
                                    .negativeText("No")
                                    .positiveText("Yes")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            completeOrder(orderSummary);
                                        }
                                    })
                                    .show();

                        }
                    });
                } else {
                    // Delivered or shipped orders can no longer be completed by the vendor.
                    completeOrder.setVisibility(View.GONE);
                }

                // Fewer rendered items than ordered items means other vendors are part of this order
                if (totalOrders < orderSummary.getOrderedItems().size())
                    orderType.setText("Multi-Vendor");
                else
                    orderType.setText("Single Vendor");
            } else if (userType.equals("delivery")) {
                // Delivery users do not see the vendor split, so both the value and its label are
                // hidden.
                orderType.setVisibility(View.GONE);
                findViewById(R.id.orderTypeLabel).setVisibility(View.GONE);

                callCustomer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 2 is matched in onRequestPermissionsResult, which places
                        // the call once permission is granted; when it is already granted, the
                        // call starts at once.
                        if (ActivityCompat.checkSelfPermission(ViewOrderActivity.this, Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ViewOrderActivity.this,
                                    new String[]{Manifest.permission.CALL_PHONE}, 2);
                        } else {
                            callCustomer();
                        }
                    }
                });

                // Only undelivered orders offer OTP entry, and the same button is relabelled for
                // it.
                if (!orderSummary.getOrderStatus().equals("delivered")) {
                    completeOrder.setText("Enter OTP");

                    completeOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Number-only keyboard, and the false argument to input disallows
                            // submitting an empty value.
                            new MaterialDialog.Builder(ViewOrderActivity.this)
                                    .title("Enter OTP")
                                    .inputType(InputType.TYPE_CLASS_NUMBER)
                                    .positiveText("Complete Order")
                                    .input("Enter Customer OTP", "", false, new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                            // Local dialog kept apart from the field so it can
                                            // show its own delivery text.
                                            final MaterialDialog progressDialog = new MaterialDialog.Builder(ViewOrderActivity.this)
                                                    .progress(true, 100)
                                                    .canceledOnTouchOutside(false)
                                                    .cancelable(false)
                                                    .content("Confirming Order Delivery!")
                                                    .build();
                                            progressDialog.show();

                                            final String otp = input.toString();

                                            // Reads the order fresh from the database once instead
                                            // of trusting the intent copy, so the OTP it checks
                                            // and the status it writes come from the stored node.
                                            databaseReference.child("Orders").child(String.valueOf(orderSummary.getOrderID()))
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            OrderSummary summary = dataSnapshot.getValue(OrderSummary.class);
                                                            // Exact string comparison: input "0123" does not
                                                            // match a stored "123".
                                                            if (summary.getOrderOTP().equals(otp)) {
                                                                // Only the status changes; the whole fetched object
                                                                // is then written back over the node.
                                                                summary.setOrderStatus("delivered");
                                                                databaseReference.child("Orders")
                                                                        .child(String.valueOf(summary.getOrderID()))
                                                                        .setValue(summary).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        progressDialog.dismiss();
                                                                        // Success closes the screen. On failure the screen
                                                                        // stays open with an error toast so the user can
                                                                        // enter the OTP again.
                                                                        if (task.isSuccessful())
                                                                            finish();
                                                                        else
                                                                            Toasty.error(ViewOrderActivity.this, "Something went wrong :( Please try again!", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                            } else {
                                                                // Wrong OTP leaves the stored order untouched.
                                                                Toasty.error(ViewOrderActivity.this, "Invalid OTP!", Toast.LENGTH_LONG).show();
                                                                progressDialog.dismiss();
                                                            }
                                                        }

                                                        // A cancelled read only hides the spinner and shows
                                                        // no message.
                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                        }
                                    }).show();
                        }
                    });
                } else if (orderSummary.getOrderStatus().equals("delivered")) {
                    completeOrder.setVisibility(View.GONE);
                }
            }

            // totalAmount is a float, so a total of 180 shows as "₹ 180.0".
            totalPrice.setText("₹ " + totalAmount);
        }
    }

    /**
     * Adds a row for one item and returns its total price when the item counts for the current
     * user; otherwise it adds nothing and returns 0. An item counts when its product is in the
     * local database and the user is a delivery user or the product's vendor ID equals the
     * signed-in vendor's. Each added row also increments totalOrders, which onCreate compares with
     * the item count.
     */
    @SuppressLint("SetTextI18n")
    private float renderProductView(LinearLayout orderDetailView, OrderedItem orderedItem) {
        Product product = sqlDatabase.getProduct(orderedItem.getProductID());

        if (product != null && (User.getInstance().getUserType().equals("delivery") || product.getVendorID() == VendorActivity.getVendor().getVendorID())) {

            View orderListItem = View.inflate(this, R.layout.order_list_view_item, null);
            TextView productName = orderListItem.findViewById(R.id.productName);
            TextView productQuantity = orderListItem.findViewById(R.id.productQuantity);
            TextView productPrice = orderListItem.findViewById(R.id.productPrice);

            productName.setText(product.getProductName());

            // Shows the item's total price, the same value returned for the running total.
            productPrice.setText("₹ ".concat(String.valueOf(orderedItem.getTotalPrice())));
            productQuantity.setText(String.valueOf(orderedItem.getQuantity()));
            orderDetailView.addView(orderListItem);
            totalOrders++;

            return orderedItem.getTotalPrice();
        }

        return 0;
    }

    /**
     * Handles only the toolbar's Up button, by closing the screen; every other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }

        return handled;

    }

    /**
     * Shows the spinner only while the activity is alive, because a dialog cannot be shown for a
     * finishing or destroyed window. Only the vendor path does further work: it marks this
     * vendor's items completed on the passed summary, which onCreate passes as the screen's own
     * object, and writes the whole summary to Orders/<orderID>.
     */
    private void completeOrder(final OrderSummary orderSummary) {

        if (!isFinishing() && !isDestroyed())
            progressDialog.show();


        if (userType.equals("vendor")) {
            // Runs the SQLDatabase lookups and the write setup on a background thread rather than
            // the main thread.
            new Thread() {
                @Override
                public void run() {
                    int vendorID = VendorActivity.getVendor().getVendorID();

                    for (OrderedItem orderedItem : orderSummary.getOrderedItems()) {
                        Product product = sqlDatabase.getProduct(orderedItem.getProductID());
                        if (product != null && product.getVendorID() == vendorID) {
                            // Other vendors' items keep their status, so a multi-vendor order can
                            // be completed one vendor at a time.
                            orderedItem.setItemStatus("completed");
                        }
                    }

                    // setValue replaces the node with this local copy, including other vendors'
                    // items as they were when the screen was opened.
                    databaseReference.child("Orders").child(String.valueOf(orderSummary.getOrderID())).setValue(orderSummary)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull final Task<Void> task) {

                                    // Switches to the main thread before touching the dialog, the
                                    // toast or finish.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            if (task.isSuccessful())
                                                finish();
                                            else
                                                Toasty.error(ViewOrderActivity.this, "Something went wrong :( Please try again!", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                }
            }.start();
        }
    }

    /**
     * Fills the customer panel and rebuilds the item table for the order type, setting totalAmount
     * as it goes. Food lists every item with its vendor and quantity. The ecommerceReq and
     * printing cases describe only the first item and wire the attachment download. Any other type
     * gets the panel and the order charges, and keeps the table as the layout defines it.
     */
    @SuppressLint("SetTextI18n")
    private void renderDeliveryView() {
        TextView customerName = findViewById(R.id.customerName);
        TextView customerPhoneNo = findViewById(R.id.customerPhoneNo);
        TextView shippingLine1 = findViewById(R.id.shippingLine1);
        TextView shippingLine2 = findViewById(R.id.shippingLine2);
        TextView vendorNameLabel = findViewById(R.id.vendorNameLabel);
        TextView productQuantityLabel = findViewById(R.id.productQuantityLabel);
        TextView productNameLabel = findViewById(R.id.productNameLabel);
        TextView comments = findViewById(R.id.comments);
        TextView commentsLabel = findViewById(R.id.commentsText);

        LinearLayout orderDetailView = findViewById(R.id.orderDetailView);
        RippleView downloadAttachment = findViewById(R.id.downloadAttachment);

        // Local name for the field; both refer to the same object.
        OrderSummary orderSummary = this.orderSummary;

        if (orderSummary != null) {
            ArrayList<OrderedItem> orderedItems = orderSummary.getOrderedItems();
            String orderType = orderSummary.getOrderType();
            ShippingDetails shippingDetails = orderSummary.getShippingDetails();

            customerName.setText(shippingDetails.getCustomerName());
            customerPhoneNo.setText(shippingDetails.getContactNumber());
            shippingLine1.setText(shippingDetails.getShippingLine1());

            // An empty second address line hides its view instead of showing a blank row.
            if (shippingDetails.getShippingLine2().isEmpty())
                shippingLine2.setVisibility(View.GONE);
            else
                shippingLine2.setText(shippingDetails.getShippingLine2());

            // The total starts from the order charges, and each case below adds item prices to it.
            totalAmount = orderSummary.getOrderCharges();

            switch (orderType) {
                case "food":
                    // Weights of 2, 2 and 1 across the name, vendor and quantity columns; a width
                    // of 0 lets the weights set each width.
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

                    vendorNameLabel.setText("Vendor Name");
                    productQuantityLabel.setText("Quantity");

                    productQuantityLabel.setLayoutParams(layoutParams2);
                    vendorNameLabel.setLayoutParams(layoutParams1);
                    productNameLabel.setLayoutParams(layoutParams1);

                    // Clears rows already in the table before adding the food rows.
                    orderDetailView.removeAllViews();

                    comments.setVisibility(View.GONE);
                    commentsLabel.setVisibility(View.GONE);
                    downloadAttachment.setVisibility(View.GONE);


                    // Separate helper instance, used only inside this loop.
                    SQLDatabase sqlDatabase = new SQLDatabase(this);

                    for (OrderedItem orderedItem : orderedItems) {
                        View orderListItem = layoutInflater.inflate(R.layout.order_list_view_item, null);
                        TextView productName = orderListItem.findViewById(R.id.productName);
                        // The row's quantity and price views are reused for the vendor name and
                        // the quantity, putting the vendor in the middle column.
                        TextView vendorName = orderListItem.findViewById(R.id.productQuantity);
                        TextView productQuantity = orderListItem.findViewById(R.id.productPrice);

                        productName.setLayoutParams(layoutParams1);
                        vendorName.setLayoutParams(layoutParams1);
                        productQuantity.setLayoutParams(layoutParams2);

                        // The entries are read as index 0 product name and index 1 vendor name. A
                        // null list leaves the row's layout text, and a null entry shows "NA".
                        ArrayList<String> productDetails = sqlDatabase.getProductDetails(orderedItem.getProductID());
                        if (productDetails != null) {

                            if (productDetails.get(0) != null)
                                productName.setText(productDetails.get(0));
                            else
                                productName.setText("NA");

                            if (productDetails.get(1) != null)
                                vendorName.setText(productDetails.get(1));
                            else
                                vendorName.setText("NA");
                        }

                        productQuantity.setText(String.valueOf(orderedItem.getQuantity()));

                        orderDetailView.addView(orderListItem);
                        // Every food item counts toward the total, whatever its vendor.
                        totalAmount += orderedItem.getTotalPrice();
                    }

                    break;
                case "ecommerceReq":
                    // These order types carry a single item, so only the first one is read.
                    OrderedItem orderedItem = orderedItems.get(0);
                    // The parcel price joins the total only when the pay mode equals "COD"
                    // exactly. Charges 40 with a COD parcel of 500 give 540; any other mode leaves
                    // 40.
                    if (orderedItem.getParcelPayMode().equals("COD"))
                        totalAmount += orderedItem.getTotalPrice();

                    productNameLabel.setText("Parcel Name");
                    vendorNameLabel.setText("Ecommerce Name");
                    productQuantityLabel.setText("Parcel Price");

                    View orderListItem = layoutInflater.inflate(R.layout.order_list_view_item, null, false);
                    TextView parcelName = orderListItem.findViewById(R.id.productName);
                    TextView ecommerceName = orderListItem.findViewById(R.id.productQuantity);
                    TextView parcelPrice = orderListItem.findViewById(R.id.productPrice);

                    // Equal weight 1 for all three headers and cells so the columns line up.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    productNameLabel.setLayoutParams(param);
                    vendorNameLabel.setLayoutParams(param);
                    productQuantityLabel.setLayoutParams(param);

                    parcelName.setLayoutParams(param);
                    ecommerceName.setLayoutParams(param);
                    parcelPrice.setLayoutParams(param);

                    parcelName.setText(orderedItem.getParcelName());
                    ecommerceName.setText(orderedItem.getEcommerceName());
                    parcelPrice.setText("₹ " + orderedItem.getTotalPrice());

                    orderDetailView.removeAllViews();
                    orderDetailView.addView(orderListItem);

                    // Extra line under the row for the logistic name, built in code because the
                    // row layout has only three cells.
                    TextView logisticName = new TextView(this);
                    logisticName.setTextSize(16);
                    logisticName.setTextColor(Color.BLACK);
                    logisticName.setText("Logistic Name : " + orderedItem.getLogisticName());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    layoutParams.setMargins(0, 10, 10, 0);
                    logisticName.setLayoutParams(layoutParams);
                    orderDetailView.addView(logisticName);

                    // Empty comments show a placeholder instead of a blank field.
                    comments.setText(orderedItem.getComments().isEmpty() ? "No Comments" : orderedItem.getComments());

                    // Saving into public Downloads needs the write storage permission. When it is
                    // missing, the request uses code 1 and onRequestPermissionsResult starts the
                    // download on a grant; when it is already held, the download starts at once.
                    downloadAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ActivityCompat.checkSelfPermission(ViewOrderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ViewOrderActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                if (writePermission) {
                                    downloadFile();
                                }
                            } else
                                downloadFile();
                        }
                    });
                    break;

                case "printing":
                    // Variables declared in the ecommerceReq case are in scope here because all
                    // cases of a switch share one block; each one is assigned afresh in this case.
                    orderedItem = orderedItems.get(0);
                    // For printing, the item price always joins the total, whatever the pay mode.
                    totalAmount += orderedItem.getTotalPrice();

                    // Headers are relabelled so the three cells show the colour page count, the
                    // black and white page count, and Yes or No for spiral binding.
                    productNameLabel.setText("Color Pages");
                    vendorNameLabel.setText("Black and White Pages");
                    productQuantityLabel.setText("Spiral Bind");

                    orderListItem = layoutInflater.inflate(R.layout.order_list_view_item, null, false);
                    parcelName = orderListItem.findViewById(R.id.productName);
                    ecommerceName = orderListItem.findViewById(R.id.productQuantity);
                    parcelPrice = orderListItem.findViewById(R.id.productPrice);

                    param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    productNameLabel.setLayoutParams(param);
                    vendorNameLabel.setLayoutParams(param);
                    productQuantityLabel.setLayoutParams(param);

                    parcelName.setLayoutParams(param);
                    ecommerceName.setLayoutParams(param);
                    parcelPrice.setLayoutParams(param);

                    parcelName.setText(orderedItem.getColorPages());
                    ecommerceName.setText(orderedItem.getBlackPages());
                    parcelPrice.setText(orderedItem.getSpiralBind() ? "Yes" : "No");

                    orderDetailView.removeAllViews();
                    orderDetailView.addView(orderListItem);

                    comments.setText(orderedItem.getComments().isEmpty() ? "No Comments" : orderedItem.getComments());

                    // Same permission and download flow as the ecommerceReq button, with request
                    // code 1.
                    downloadAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ActivityCompat.checkSelfPermission(ViewOrderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ViewOrderActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                if (writePermission) {
                                    downloadFile();
                                }
                            } else
                                downloadFile();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Request codes come from the listeners: 1 for storage writes from the attachment buttons and
     * 2 for calls from the call button. An empty grant array, which Android delivers when the
     * prompt is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Remembered for the rest of this activity before the download starts.
                    writePermission = true;
                    downloadFile();
                } else
                    Toasty.info(this, "You Denied!", Toast.LENGTH_LONG).show();
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    callCustomer();
                else
                    Toasty.info(this, "You Denied!", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Saves the first item's uploaded file into the public Downloads folder and offers to open it.
     * Only printing and ecommerceReq orders with at least one item qualify; anything else returns
     * with no message. If the target file already exists, the user chooses between opening it,
     * cancelling, and downloading it again over the old copy.
     */
    private void downloadFile() {
        if (orderSummary != null && orderSummary.getOrderedItems() != null && orderSummary.getOrderedItems().size() > 0
                && orderSummary.getOrderType().matches("printing|ecommerceReq")) {
            // Example for the local name: order 1042 with uploaded name scan.v2.pdf gives
            // SS_1042.pdf, taking the text from the last dot. The uploaded name must contain a
            // dot, since otherwise lastIndexOf gives -1 and substring throws.
            final OrderedItem orderedItem = orderSummary.getOrderedItems().get(0);

            // Local file is named after the order, keeping the uploaded file's extension
            final String imageName = "SS_" + orderSummary.getOrderID() + orderedItem.getUploadedFileName().substring(orderedItem.getUploadedFileName().lastIndexOf("."));

            // The folder and name are the same on every tap, so a later tap finds the earlier
            // download.
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), imageName);

            if (file.exists()) {

                // The neutral Cancel button has no callback and just closes the dialog.
                new MaterialDialog.Builder(this)
                        .title("File already exist!")
                        .content("What you want to do?")
                        .positiveText("Open")
                        .neutralText("Cancel")
                        .negativeText("Re-Download")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                openFile(imageName, file);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Re-downloading writes over the existing local file.
                                downloadProgressDialog.show();
                                // Folder chosen by type: printing reads from "Printing Files", and
                                // the only other type allowed by the guard, ecommerceReq, reads
                                // from "Ecommerce Screenshots". The remote object name is the
                                // uploaded name, not the local one.
                                storageReference.child(orderSummary.getOrderType().equals("printing") ? "Printing Files" : "Ecommerce Screenshots")
                                        .child(orderedItem.getUploadedFileName()).getFile(file)
                                        .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                                downloadProgressDialog.dismiss();
                                                // When the download fails both listeners run, and
                                                // this one only closes the dialog.
                                                if (!task.isSuccessful())
                                                    return;   // the failure listener tells the user

                                                Toasty.success(ViewOrderActivity.this, "File " + imageName + " Download Complete!", Toast.LENGTH_LONG).show();

                                                // After a successful download the app asks before
                                                // opening the file.
                                                new MaterialDialog.Builder(ViewOrderActivity.this)
                                                        .title("Just asking!")
                                                        .content("Open the downloaded file?")
                                                        .positiveText("Yes")
                                                        .negativeText("No")
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                openFile(imageName, file);
                                                            }
                                                        }).show();

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        downloadProgressDialog.dismiss();
                                        Toasty.error(ViewOrderActivity.this, "File Download Failed!", Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        }).show();
            } else {
                // A first download follows the same path as a re-download.
                downloadProgressDialog.show();
                // Same folder rule: "Printing Files" for printing and "Ecommerce Screenshots" for
                // ecommerceReq.
                storageReference.child(orderSummary.getOrderType().equals("printing") ? "Printing Files" : "Ecommerce Screenshots")
                        .child(orderedItem.getUploadedFileName()).getFile(file)
                        .addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                                downloadProgressDialog.dismiss();
                                // On failure only the dialog closes here; the failure listener
                                // shows the error.
                                if (!task.isSuccessful())
                                    return;   // the failure listener tells the user

                                Toasty.success(ViewOrderActivity.this, "File " + imageName + " Download Complete!", Toast.LENGTH_LONG).show();

                                new MaterialDialog.Builder(ViewOrderActivity.this)
                                        .title("Just asking!")
                                        .content("Open the downloaded file?")
                                        .positiveText("Yes")
                                        .negativeText("No")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                openFile(imageName, file);
                                            }
                                        }).show();

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        downloadProgressDialog.dismiss();
                        Toasty.error(ViewOrderActivity.this, "File Download Failed!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the lowercase extension of a name or URL, or null when there is no dot. It drops
     * everything from the first "?", takes the text after the last dot, and cuts that at the first
     * "%" and then at the first "/". Examples: "SS_1042.PDF" gives "pdf", "photo.jpg?alt=media"
     * gives "jpg", and "a.b/c" gives "b".
     */
    private String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    /**
     * Opens the downloaded file in another app. The extension comes from imageName through fileExt
     * and is mapped to a MIME type by the platform MimeTypeMap, which returns null for an unknown
     * extension.
     */
    private void openFile(String imageName, File file) {
        try {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String mimeType = myMime.getMimeTypeFromExtension(fileExt(imageName));
            // getUriForFile needs the authority to match a FileProvider declared in the manifest
            // with a path covering Downloads, and throws IllegalArgumentException otherwise; the
            // outer handler catches that.
            newIntent.setDataAndType(FileProvider.getUriForFile(ViewOrderActivity.this, "in.torvivik.provider", file.getAbsoluteFile()), mimeType);
            // Lets the receiving app read the content URI and starts it in its own task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toasty.error(ViewOrderActivity.this, "Can't open the file. You can look into downloads!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any other failure shows the same message and prints the stack trace.
            Toasty.error(ViewOrderActivity.this, "Can't open the file. You can look into downloads!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE; both callers check for it or obtain it
     * first, and the lint suppression relies on that. A missing or empty number shows an error and
     * starts nothing.
     */
    @SuppressLint("MissingPermission")
    private void callCustomer() {
        String contactNumber = orderSummary.getShippingDetails().getContactNumber();
        if (contactNumber != null && !contactNumber.isEmpty()) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + contactNumber));
                // The toast is shown before the dialer starts.
                Toasty.success(this, "Calling Customer!", Toast.LENGTH_SHORT).show();
                startActivity(callIntent);
            } catch (Exception e) {
                e.printStackTrace();
                // The failure goes to Crashlytics before the user sees the same message as for a
                // missing number.
                Crashlytics.log(e.getMessage());
                Toasty.error(this, "Contact number not available or invalid!").show();
            }
        } else {
            Toasty.error(this, "Contact number not available or invalid!").show();
        }
    }
}
