/*
 * Shows a placed order's receipt from an OrderSummary passed in the launching Intent, then offers
 * a way home and a phone call to customer care. onCreate tints the bars by order status, builds
 * the item rows for one of three order types, and fills the totals, shipping and transaction
 * fields. In the background it subscribes to a database value holding the customer care number,
 * which callExperts later dials and onDestroy unsubscribes. Leaving through the home button or
 * back both run goHome, which empties a list held by ProductListAdapter before opening
 * HomeActivity.
 */
package in.torvivik;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.OrderListAdapter;
import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;

/**
 * Screen whose whole content is fixed in onCreate; after that only the customer care number and
 * the permission callbacks change anything.
 */
public class OrderSummaryActivity extends AppCompatActivity {

    private boolean callPermission = false;
    /**
     * Latest value read from Xtras/customerCare; it is written from the value listener and read
     * when a call is placed.
     */
    private String customerCare;
    private DatabaseReference databaseReference;
    /**
     * Handle of the registered listener, kept so onDestroy can detach the same instance from the
     * same path.
     */
    private ValueEventListener customerCareListener;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before the layout is inflated so that vector drawables referenced from layout
        // resources can be loaded on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_order_summary);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        Toolbar toolbar                     = findViewById(R.id.toolbar);
        ImageButton home                    = findViewById(R.id.home);
        ImageView orderStatusImage          = findViewById(R.id.orderStatusImage);
        TextView orderStatusMessage         = findViewById(R.id.orderStatusMessage);
        TextView orderOTP                   = findViewById(R.id.orderOTP);
        TextView orderID                    = findViewById(R.id.orderID);
        TextView paymentMode                = findViewById(R.id.orderPaymentMode);
        TextView orderTransactionID         = findViewById(R.id.orderTransactionID);
        TextView orderSubTotal              = findViewById(R.id.orderSubTotal);
        TextView shippingLine1              = findViewById(R.id.shippingLine1);
        TextView shippingLine2              = findViewById(R.id.shippingLine2);
        TextView transactionIdLabel         = findViewById(R.id.transactionIdLabel);
        LinearLayout orderLinearLayout      = findViewById(R.id.orderLinearLayout);
        LinearLayout statusBackgroundLayout = findViewById(R.id.first);
        TextView orderTotalAmount           = findViewById(R.id.orderTotalAmount);
        TextView callForQuery               = findViewById(R.id.callForQuery);
        TextView orderShippingAmount        = findViewById(R.id.orderShippingAmount);

        TextView productNameLabel           = findViewById(R.id.productName);
        TextView productQuantityLabel       = findViewById(R.id.productQuantity);
        TextView productPriceLabel          = findViewById(R.id.productPrice);

        // The activity depends on a Serializable OrderSummary under the key "Summary"; nothing
        // below checks for its absence.
        OrderSummary orderSummary = (OrderSummary) getIntent().getSerializableExtra("Summary");

        Window window = getWindow();

        // A custom status bar colour only shows when the window draws system bar backgrounds and
        // the status bar is not translucent, so both flags are set before any setStatusBarColor
        // call.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Only "failed" and "pending" restyle the header; any other status keeps the layout's
        // default image, text and colours.
        if(orderSummary.getOrderStatus().equals("failed")){

            orderStatusImage.setImageResource(R.drawable.cancel);
            orderStatusMessage.setText("was Unsuccessful");

            int failedColor = Color.parseColor("#E53935");
            toolbar.setBackgroundColor(failedColor);
            statusBackgroundLayout.setBackgroundColor(failedColor);
            window.setStatusBarColor(failedColor);

        } else if(orderSummary.getOrderStatus().equals("pending")){

            orderStatusImage.setImageResource(R.drawable.checked);

            int successColor = Color.parseColor("#1FC267");
            toolbar.setBackgroundColor(successColor);
            statusBackgroundLayout.setBackgroundColor(successColor);
            orderStatusMessage.setText("is successfully placed");
            window.setStatusBarColor(successColor);
        }

        // The total starts at the order charges and item prices are added on top. For example,
        // with charges 30 and food items priced 100 and 50, subTotal ends at 150 and total at 180.
        float total = orderSummary.getOrderCharges();
        float subTotal = 0;

        switch (orderSummary.getOrderType()) {

            case "food":

                // Every food item counts toward both the subtotal and the total.
                for (OrderedItem orderedItem : orderSummary.getOrderedItems()){
                    subTotal += orderedItem.getTotalPrice();
                    total    += orderedItem.getTotalPrice();
                }

                OrderListAdapter orderListAdapter = new OrderListAdapter(OrderSummaryActivity.this, orderSummary.getOrderedItems());
                // One row per ordered item, produced by the adapter's getView and appended in list
                // order to the container.
                for(int i = 0; i < orderSummary.getOrderedItems().size(); i++){
                    View view = orderListAdapter.getView(i, new LinearLayout(OrderSummaryActivity.this), null);
                    orderLinearLayout.addView(view);
                }

                break;

            case "printing":

                // A printing order is read from its first item only, shown as a single row under
                // relabelled column headers.
                OrderedItem orderedItem = orderSummary.getOrderedItems().get(0);

                productNameLabel.setText("Colored Pages");
                productQuantityLabel.setText("Black and White Pages");
                productPriceLabel.setText("Spiral Bind");

                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                View view = inflater.inflate(R.layout.order_list_view_item, null,false);

                TextView coloredPages           = view.findViewById(R.id.productName);
                TextView blackPages             = view.findViewById(R.id.productQuantity);
                TextView spiralBind   = view.findViewById(R.id.productPrice);

                // Giving the three headers and the three cells the same weight of 1 makes each
                // column take an equal share of the row's spare width, so cells line up under
                // their headers.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1F);

                productNameLabel.setLayoutParams(param);
                productQuantityLabel.setLayoutParams(param);
                productPriceLabel.setLayoutParams(param);

                coloredPages.setLayoutParams(param);
                blackPages.setLayoutParams(param);
                spiralBind.setLayoutParams(param);

                coloredPages.setText(orderedItem.getColorPages());
                blackPages.setText(orderedItem.getBlackPages());
                spiralBind.setText(orderedItem.getSpiralBind() ? "Yes" : "No");

                orderLinearLayout.addView(view);

                break;

            case "ecommerceReq":

                // Same single-row layout as printing, reusing the printing case's locals, with
                // parcel fields instead of page counts.
                orderedItem = orderSummary.getOrderedItems().get(0);

                TextView logisticName = findViewById(R.id.logisticName);

                logisticName.setText("Logistic Name : " + orderedItem.getLogisticName());
                logisticName.setVisibility(View.VISIBLE);

                // The parcel price enters the sums only for "COD"; otherwise subTotal stays 0 and
                // total equals the order charges alone.
                if(orderedItem.getParcelPayMode().equals("COD")){
                    subTotal += orderedItem.getTotalPrice();
                    total    += orderedItem.getTotalPrice();
                }

                productNameLabel.setText("Parcel Name");
                productQuantityLabel.setText("Ecommerce Name");
                productPriceLabel.setText("Parcel Price");

                inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                view = inflater.inflate(R.layout.order_list_view_item, null,false);

                TextView parcelName = view.findViewById(R.id.productName);
                TextView ecommerce  = view.findViewById(R.id.productQuantity);
                TextView parcelPrice  = view.findViewById(R.id.productPrice);

                param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1F);

                productNameLabel.setLayoutParams(param);
                productQuantityLabel.setLayoutParams(param);
                productPriceLabel.setLayoutParams(param);

                parcelName.setLayoutParams(param);
                ecommerce.setLayoutParams(param);
                parcelPrice.setLayoutParams(param);

                parcelName.setText(orderedItem.getParcelName());
                ecommerce.setText(orderedItem.getEcommerceName());
                parcelPrice.setText("₹ " + orderedItem.getTotalPrice());

                orderLinearLayout.addView(view);

                break;
        }

        orderSubTotal.setText("₹ " + subTotal);
        // Shipping shows the raw charges, while the total already includes them from the start
        // value above.
        orderShippingAmount.setText("₹ " + orderSummary.getOrderCharges());
        orderTotalAmount.setText("₹ " + total);
        orderOTP.setText(orderSummary.getOrderOTP());
        orderID.setText("Your Order #" + orderSummary.getOrderID());
        paymentMode.setText(orderSummary.getPaymentMode());

        // Without shipping details the address reads "N.A." and the second line is hidden.
        if (orderSummary.getShippingDetails() != null){

            shippingLine1.setText(orderSummary.getShippingDetails().getShippingLine1());

            // The second line is hidden only when it is present and empty; in every other case,
            // null included, its value is passed to setText.
            if (orderSummary.getShippingDetails().getShippingLine2() != null && orderSummary.getShippingDetails().getShippingLine2().isEmpty()){
                shippingLine2.setVisibility(View.GONE);
            } else {
                shippingLine2.setText(orderSummary.getShippingDetails().getShippingLine2());
            }

        } else {

            shippingLine1.setText("N.A.");
            shippingLine2.setVisibility(View.GONE);

        }

        // A null or empty transaction ID hides both the value and its label; otherwise it is shown
        // with a leading "#".
        if(orderSummary.getTransactionID() == null || orderSummary.getTransactionID().isEmpty()){
            orderTransactionID.setVisibility(View.GONE);
            transactionIdLabel.setVisibility(View.GONE);
        } else {
            orderTransactionID.setText("#" + orderSummary.getTransactionID());
        }

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        callForQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When CALL_PHONE is missing, a request with code 1 is sent; its answer arrives
                // later in onRequestPermissionsResult, which places the call on a grant.
                if (ActivityCompat.checkSelfPermission(OrderSummaryActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(OrderSummaryActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);

                    if(callPermission){
                        callExperts();
                    }

                } else {
                    callExperts();
                }
            }
        });

        ((Animatable)orderStatusImage.getDrawable()).start();

        // The listener is registered from a new thread, and its handle is stored in a field so
        // onDestroy can remove it. Each change at the path replaces customerCare, and a cancelled
        // read shows an error toast.
        new Thread(){
            @Override
            public void run() {
                customerCareListener = databaseReference.child("Xtras").child("customerCare").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        customerCare = dataSnapshot.getValue(String.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toasty.error(OrderSummaryActivity.this, "Something went wrong!").show();
                    }
                });
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        // The listener is removed only if registration has already stored its handle.
        super.onDestroy();
        if (customerCareListener != null) {
            databaseReference.child("Xtras").child("customerCare").removeEventListener(customerCareListener);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour finishes this activity, and goHome then opens the home screen
        // and clears the ordered items.
        super.onBackPressed();
        goHome();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            // Code 1 matches the CALL_PHONE request made by the call button.
            case 1: {

                // An empty result array counts as a denial, as does any non-granted first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    callExperts();

                } else {

                    Toasty.info(OrderSummaryActivity.this, "You Denied!", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void goHome(){

        // Empties the ordered-item list kept statically by ProductListAdapter, so the next visit
        // starts without this order's items.
        ProductListAdapter.getOrderedItems().clear();
        startActivity(new Intent(OrderSummaryActivity.this, HomeActivity.class));
        // The transition is applied right after startActivity so it animates the switch to
        // HomeActivity, and finish removes this screen from the back stack.
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        finish();

    }

    @SuppressLint("MissingPermission")
    private void callExperts(){

        // ACTION_CALL places the call directly rather than opening the dialer, which is why
        // CALL_PHONE is checked or requested before this method is reached; the number is whatever
        // customerCare holds at that moment.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + customerCare));
        Toasty.success(OrderSummaryActivity.this, "Calling Experts!", Toast.LENGTH_SHORT).show();
        startActivity(callIntent);
    }

}
