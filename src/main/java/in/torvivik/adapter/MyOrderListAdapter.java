/*
 * Shows a user's orders as expandable cards, one row per order ID, reading each order's summary
 * from the Firebase Realtime Database the first time its row is drawn and caching it by row
 * position. If the constructor gets no order IDs, it reads the signed-in user's record, waits for
 * User to finish preparing, then takes the order list from it and refreshes the rows. When
 * Product's shared list is null at construction, a live listener fills it and keeps it filled, so
 * nested OrderListAdapter rows can show product names. Each card is filled by a builder chosen by
 * the summary's order type, and setExpandAnimation makes a tap on the card open or close its
 * detail section.
 */
package in.torvivik.adapter;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.animation.ResizeAnimation;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.User;

import java.util.ArrayList;

public class MyOrderListAdapter extends ArrayAdapter {
    /**
     * Order IDs, one per row. This stays null until retrieveUserOrders delivers the user's list,
     * which is why getCount guards against null.
     */
    private ArrayList<Integer> orderList;
    /**
     * Fetched summaries keyed by row position, not by order ID. It is cleared whenever orderList
     * is replaced, because positions then point at different orders.
     */
    private SparseArray<OrderSummary> orderSummarySparseArray;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Root reference of the database; the paths "Orders", "Products" and "Users" are read from
     * here.
     */
    private DatabaseReference databaseReference;

    /**
     * A non-empty orders list is used as given. A null or empty one makes the adapter fetch the
     * current user's orders asynchronously, so the list starts with zero rows. retrieveUserOrders
     * only registers a listener, so the fields set after it exist before its callback runs.
     */
    public MyOrderListAdapter(@NonNull Context context, ArrayList<Integer> orders) {
        super(context, R.layout.myorder_layout);
        // Setting up DB
        FirebaseApp.initializeApp(context);
        // Assigned before retrieveUserOrders and updateProducts are called, because both query
        // through this reference.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The toast shows on every construction, including when the order IDs are passed in.
        Toasty.info(context, "Fetching Orders", Toast.LENGTH_LONG).show();
        // Retrieving user orders
        if (orders != null && orders.size() > 0)
            orderList = orders;
        else
            retrieveUserOrders(FirebaseAuth.getInstance().getCurrentUser());
        this.context = context;
        orderSummarySparseArray = new SparseArray<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Retrieve all products
        if (Product.getProducts() == null)
            updateProducts();
    }

    @Override
    public int getCount() {
        // Null means the user's orders have not arrived yet. Reporting 0 rows keeps getView from
        // being asked for positions that do not exist.
        return orderList != null ? orderList.size() : 0;
    }

    @Nullable
    @Override
    public Integer getItem(int position) {
        // There is no null guard here; the list only asks for positions below getCount, which is 0
        // while orderList is null.
        return orderList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is ignored. The asynchronous
        // callback below writes into this exact view, so reusing a recycled view could let a late
        // response fill a row that now shows another position.
        final View orderView = inflater.inflate(R.layout.myorder_layout, parent, false);
        // A cached summary fills the card at once. An order type outside the three cases leaves
        // the inflated layout unfilled.
        OrderSummary orderSummary = orderSummarySparseArray.get(position);
        if (orderSummary != null) {
            switch (orderSummary.getOrderType()) {
                case "food":
                    createFoodOrderView(orderSummary, orderView);
                    break;
                case "ecommerceReq":
                    createEcommerceOrderView(orderSummary, orderView);
                    break;
                case "printing":
                    createPrintingOrderView(orderSummary, orderView);
                    break;
            }
        } else if (orderList.get(position) != null) {
            // Retrieve Order info from firebase
            databaseReference.child("Orders").child(String.valueOf(orderList.get(position))).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Deserialises the order node. A missing node gives null, and the row stays
                    // unfilled.
                    OrderSummary orderSummary = dataSnapshot.getValue(OrderSummary.class);
                    if (orderSummary != null) {
                        // The summary is cached before the card is built, so later getView calls
                        // for this position take the synchronous branch without querying again.
                        orderSummarySparseArray.put(position, orderSummary);
                        switch (orderSummary.getOrderType()) {
                            case "food":
                                createFoodOrderView(orderSummary, orderView);
                                break;
                            case "ecommerceReq":
                                createEcommerceOrderView(orderSummary, orderView);
                                break;
                            case "printing":
                                createPrintingOrderView(orderSummary, orderView);
                                break;
                        }
                    }
                }

                // Nothing is cached when the read fails, so the next getView for this position
                // queries again.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        orderView.clearFocus();
        return orderView;
    }

    /**
     * addValueEventListener keeps the listener attached, so this runs on every change under
     * "Products". Each run empties the shared list in place rather than replacing it, so code that
     * already holds that list sees the new contents.
     */
    private void updateProducts() {
        databaseReference.child("Products").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Update products array
                // Delete older products data
                if (Product.getProducts() != null)
                    Product.getProducts().clear();
                else
                    Product.setProducts(new ArrayList<Product>());
                // Each child is deserialised in snapshot order. OrderListAdapter later indexes
                // these products by their ID.
                for (DataSnapshot data : dataSnapshot.getChildren())
                    Product.getProducts().add(data.getValue(Product.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * With no signed-in user, nothing is queried and orderList stays null, so the list keeps zero
     * rows.
     */
    private void retrieveUserOrders(FirebaseUser user) {
        if (user != null) {
            // Initialise orderList
            databaseReference.child("Users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The completion listener is registered before prepareInstance is called, so
                    // completion is caught even if preparation finishes during that call.
                    User.setOnPreparationCompleteListener(new User.onInstancePrepareComplete() {
                        @Override
                        public void onComplete() {
                            orderList = User.getInstance().getOrders();
                            // Cached summaries are keyed by position, and the positions now refer
                            // to the new list, so the old entries are dropped before the rows are
                            // redrawn.
                            orderSummarySparseArray.clear();
                            notifyDataSetChanged();
                            // Unregistered after the first completion, so a later preparation of
                            // User does not swap this adapter's list again.
                            User.removePreparationCompleteListener();
                        }
                    });
                    User.prepareInstance(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Fills a food order's card. It adds one row per ordered item and computes the total as the
     * delivery charges plus each item's total price. For example, charges of 20 with items of 50
     * and 30 give a total of 100.0.
     */
    @SuppressLint("SetTextI18n")
    private void createFoodOrderView(OrderSummary orderSummary, View orderView) {
        TextView orderID = orderView.findViewById(R.id.orderID);
        TextView orderDate = orderView.findViewById(R.id.orderDate);
        TextView orderPaymentMode = orderView.findViewById(R.id.orderPaymentMode);
        TextView orderTransactionID = orderView.findViewById(R.id.orderTransactionID);
        TextView orderTotalAmount = orderView.findViewById(R.id.orderTotalAmount);
        TextView orderOTP = orderView.findViewById(R.id.orderOTP);
        TextView orderStatusMessage = orderView.findViewById(R.id.orderStatusMessage);
        TextView orderShippingAmount = orderView.findViewById(R.id.orderShippingAmount);
        CardView orderContainer = orderView.findViewById(R.id.orderContainer);
        final LinearLayout detailedOrder = orderView.findViewById(R.id.detailedView);
        LinearLayout orderDetailList = orderView.findViewById(R.id.orderDetailList);
        TextView preOrder = orderView.findViewById(R.id.pre_order);

        // OrderListAdapter indexes Product's list in its constructor, so products must already be
        // loaded when this runs. An item whose product is absent comes back as the empty
        // LinearLayout passed in as convertView, which adds a blank row.
        OrderListAdapter orderListAdapter = new OrderListAdapter(context, orderSummary.getOrderedItems());
        float total = orderSummary.getOrderCharges();

        for (int i = 0; i < orderSummary.getOrderedItems().size(); i++) {
            // The parent is null, so each row is inflated without a parent and takes its layout
            // parameters from orderDetailList when it is added there.
            View childView = orderListAdapter.getView(i, new LinearLayout(context), null);
            orderDetailList.addView(childView);
            total += orderSummary.getOrderedItems().get(i).getTotalPrice();
        }

        orderID.setText("Order Number : " + orderSummary.getOrderID());
        orderDate.setText("Order TimeStamp : " + orderSummary.getOrderTimeStamp());
        orderPaymentMode.setText("Order Payment Mode : " + orderSummary.getPaymentMode());
        String preOrderTime = orderSummary.getPreOrder();
        // The pre-order line is shown only for a non-null, non-empty time; otherwise it is removed
        // from the layout.
        if (preOrderTime != null && !preOrderTime.isEmpty()) {
            preOrder.setVisibility(View.VISIBLE);
            preOrder.setText("Pre Ordered at: " + preOrderTime);
        } else
            preOrder.setVisibility(View.GONE);

        // The transaction row is hidden when there is no transaction ID.
        if (orderSummary.getTransactionID() != null && !orderSummary.getTransactionID().isEmpty()) {
            orderTransactionID.setText("Order Transaction ID : " + orderSummary.getTransactionID());
        } else {
            orderTransactionID.setVisibility(View.GONE);
        }
        // The float is concatenated directly, so 100 shows as "Total : ₹ 100.0".
        orderTotalAmount.setText("Total : \u20B9 " + total);
        orderOTP.setText("Order OTP : " + orderSummary.getOrderOTP());
        String orderStatus = getOrderStatus(orderSummary);
        orderStatusMessage.setText("Order " + orderStatus);
        // The delivery charge is shown on its own line even though it is already included in the
        // total above.
        orderShippingAmount.setText("Delivery Charges : \u20B9 " + orderSummary.getOrderCharges());

        // Called last because it measures the detail section's height once. Rows added after this
        // call would not be counted in the expand height.
        setExpandAnimation(orderContainer, detailedOrder);
    }

    /**
     * Fills an e-commerce order's card. It uses only the first ordered item and renames the card's
     * three column headers to parcel name, e-commerce name and parcel price. The total comes from
     * calculateTotalAmount, not from the summing loop the food builder uses.
     */
    @SuppressLint("SetTextI18n")
    private void createEcommerceOrderView(OrderSummary orderSummary, View orderView) {
        TextView orderID = orderView.findViewById(R.id.orderID);
        TextView orderDate = orderView.findViewById(R.id.orderDate);
        TextView orderPaymentMode = orderView.findViewById(R.id.orderPaymentMode);
        TextView orderTransactionID = orderView.findViewById(R.id.orderTransactionID);
        TextView orderTotalAmount = orderView.findViewById(R.id.orderTotalAmount);
        TextView orderOTP = orderView.findViewById(R.id.orderOTP);
        TextView orderStatusMessage = orderView.findViewById(R.id.orderStatusMessage);
        TextView orderShippingAmount = orderView.findViewById(R.id.orderShippingAmount);
        CardView orderContainer = orderView.findViewById(R.id.orderContainer);
        final LinearLayout detailedOrder = orderView.findViewById(R.id.detailedView);
        LinearLayout orderDetailList = orderView.findViewById(R.id.orderDetailList);
        TextView parcelNameLabel = orderView.findViewById(R.id.productName);
        TextView ecommerceNameLabel = orderView.findViewById(R.id.productQuantity);
        TextView parcelPriceLabel = orderView.findViewById(R.id.productPrice);
        float total = orderSummary.calculateTotalAmount();

        // Requires at least one ordered item; later items are not shown.
        OrderedItem orderedItem = orderSummary.getOrderedItems().get(0);
        parcelNameLabel.setText("Parcel Name");
        ecommerceNameLabel.setText("Ecommerce Name");
        parcelPriceLabel.setText("Parcel Price");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent, so its columns get explicit layout parameters
        // below.
        View extraView = inflater.inflate(R.layout.order_list_view_item, null, false);
        TextView parcelName = extraView.findViewById(R.id.productName);
        TextView ecommerceName = extraView.findViewById(R.id.productQuantity);
        TextView parcelPrice = extraView.findViewById(R.id.productPrice);

        // A zero-width basis with weight 1 on each of the three columns splits the leftover width
        // equally. One LayoutParams object is shared by all six views, so changing it changes all
        // of them.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);

        parcelNameLabel.setLayoutParams(param);
        ecommerceNameLabel.setLayoutParams(param);
        parcelPriceLabel.setLayoutParams(param);
        parcelName.setLayoutParams(param);
        ecommerceName.setLayoutParams(param);
        parcelPrice.setLayoutParams(param);

        parcelName.setText(orderedItem.getParcelName());
        ecommerceName.setText(orderedItem.getEcommerceName());
        parcelPrice.setText("\u20B9 " + orderedItem.getTotalPrice());

        orderDetailList.addView(extraView);

        // A right-aligned line naming the logistic provider is added below the parcel row.
        TextView logistic = new TextView(context);

        logistic.setGravity(Gravity.END);
        logistic.setTextSize(16);
        logistic.setTextColor(Color.BLACK);
        logistic.setText("Logistic Name : " + orderedItem.getLogisticName());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // setMargins takes pixels, so the 10-pixel gaps look different on screens of different
        // density.
        lp.setMargins(0, 10, 10, 0);
        logistic.setLayoutParams(lp);

        orderDetailList.addView(logistic);

        orderID.setText("Order Number : " + orderSummary.getOrderID());
        orderDate.setText("Order TimeStamp : " + orderSummary.getOrderTimeStamp());
        orderPaymentMode.setText("Order Payment Mode : " + orderSummary.getPaymentMode());

        if (orderSummary.getTransactionID() != null && !orderSummary.getTransactionID().isEmpty()) {
            orderTransactionID.setText("Order Transaction ID : " + orderSummary.getTransactionID());
        } else {
            orderTransactionID.setVisibility(View.GONE);
        }
        orderTotalAmount.setText("Total : \u20B9 " + total);
        orderOTP.setText("Order OTP : " + orderSummary.getOrderOTP());
        String orderStatus = getOrderStatus(orderSummary);
        orderStatusMessage.setText("Order " + orderStatus);
        orderShippingAmount.setText("Delivery Charges : \u20B9 " + orderSummary.getOrderCharges());

        // Runs after both extra views are added, so their height is included in the measured
        // expand height.
        setExpandAnimation(orderContainer, detailedOrder);
    }

    /**
     * Fills a printing order's card from the first ordered item, showing page counts and whether
     * spiral binding was chosen. The total shown is the order charges only; no item price is
     * added.
     */
    @SuppressLint("SetTextI18n")
    private void createPrintingOrderView(OrderSummary orderSummary, View orderView) {
        TextView orderID = orderView.findViewById(R.id.orderID);
        TextView orderDate = orderView.findViewById(R.id.orderDate);
        TextView orderPaymentMode = orderView.findViewById(R.id.orderPaymentMode);
        TextView orderTransactionID = orderView.findViewById(R.id.orderTransactionID);
        TextView orderTotalAmount = orderView.findViewById(R.id.orderTotalAmount);
        TextView orderOTP = orderView.findViewById(R.id.orderOTP);
        TextView orderStatusMessage = orderView.findViewById(R.id.orderStatusMessage);
        TextView orderShippingAmount = orderView.findViewById(R.id.orderShippingAmount);
        CardView orderContainer = orderView.findViewById(R.id.orderContainer);
        final LinearLayout detailedOrder = orderView.findViewById(R.id.detailedView);
        LinearLayout orderDetailList = orderView.findViewById(R.id.orderDetailList);
        TextView colorPagesLabel = orderView.findViewById(R.id.productName);
        TextView blackPagesLabel = orderView.findViewById(R.id.productQuantity);
        TextView spiralBindLabel = orderView.findViewById(R.id.productPrice);
        float total = orderSummary.getOrderCharges();

        // Requires at least one ordered item; only the first is shown.
        OrderedItem orderedItem = orderSummary.getOrderedItems().get(0);
        colorPagesLabel.setText("Colored Pages");
        blackPagesLabel.setText("Black and White Pages");
        spiralBindLabel.setText("Spiral Bind");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View extraView = inflater.inflate(R.layout.order_list_view_item, null, false);
        TextView colorPages = extraView.findViewById(R.id.productName);
        TextView blackPages = extraView.findViewById(R.id.productQuantity);
        TextView spiralBind = extraView.findViewById(R.id.productPrice);

        // The same shared equal-weight parameters are used as in the e-commerce builder, so the
        // labels and values line up in three equal columns.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);


        colorPagesLabel.setLayoutParams(param);
        blackPagesLabel.setLayoutParams(param);
        spiralBindLabel.setLayoutParams(param);
        colorPages.setLayoutParams(param);
        blackPages.setLayoutParams(param);
        spiralBind.setLayoutParams(param);


        colorPages.setText(orderedItem.getColorPages());
        blackPages.setText(orderedItem.getBlackPages());
        // The binding flag is shown as "Yes" or "No".
        spiralBind.setText(orderedItem.getSpiralBind() ? "Yes" : "No");


        orderDetailList.addView(extraView);

        orderID.setText("Order Number : " + orderSummary.getOrderID());
        // This label reads "Order Date/Time", while the other two builders say "Order TimeStamp".
        orderDate.setText("Order Date/Time : " + orderSummary.getOrderTimeStamp());
        orderPaymentMode.setText("Order Payment Mode : " + orderSummary.getPaymentMode());

        if (orderSummary.getTransactionID() != null && !orderSummary.getTransactionID().isEmpty()) {
            orderTransactionID.setText("Order Transaction ID : " + orderSummary.getTransactionID());
        } else {
            orderTransactionID.setVisibility(View.GONE);
        }
        orderTotalAmount.setText("Total : \u20B9 " + total);
        orderOTP.setText("Order OTP : " + orderSummary.getOrderOTP());
        String orderStatus = getOrderStatus(orderSummary);
        orderStatusMessage.setText("Order " + orderStatus);
        orderShippingAmount.setText("Delivery Charges : \u20B9 " + orderSummary.getOrderCharges());

        setExpandAnimation(orderContainer, detailedOrder);
    }

    /**
     * Maps the stored status to the word shown after "Order". Both "processed" and "success"
     * become "Successful", and any unlisted value, such as "queued", becomes "Pending".
     */
    private String getOrderStatus(OrderSummary orderSummary) {
        String orderStatus;
        switch (orderSummary.getOrderStatus()) {
            case "processed":
            case "success":
                orderStatus = "Successful";
                break;
            case "failed":
                orderStatus = "Failed";
                break;
            case "cancelled":
                orderStatus = "Cancelled";
                break;
            case "delivered":
                orderStatus = "Delivered";
                break;
            case "payFailed":
                orderStatus = "Payment Failed";
                break;
            case "shipped":
                orderStatus = "Shipped";
                break;
            default:
                orderStatus = "Pending";
                break;
        }
        return orderStatus;
    }

    /**
     * The card's tag stores whether the next tap expands (true) or collapses (false), and it
     * starts as true. The detail section is measured once, with unspecified width and height, so
     * height is its full natural height whatever its current layout height is. Both directions use
     * that fixed value.
     */
    private void setExpandAnimation(final CardView orderContainer, final LinearLayout detailedOrder) {
        orderContainer.setTag(true);
        // Measure the detail section's full height for the expand animation
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailedOrder.measure(widthSpec, heightSpec);
        final int height = detailedOrder.getMeasuredHeight();

        orderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag was set to a Boolean above, so this cast unboxes it.
                if ((boolean) orderContainer.getTag()) {
                    // Expands from 0 to the measured height over 300 ms. For a measured height of
                    // 240, the frames step the layout height from 0 up to 240.
                    ValueAnimator slideAnimator = ValueAnimator
                            .ofInt(0, height)
                            .setDuration(300);

                    /* We use an update listener which listens to each tick
                     * and manually updates the height of the view  */

                    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            // Each frame writes the height straight into the existing layout
                            // params, and requestLayout makes the new height take effect.
                            detailedOrder.getLayoutParams().height = value;
                            detailedOrder.requestLayout();
                        }
                    });

                    /*  We use an animationSet to play the animation  */
                    AnimatorSet animationSet = new AnimatorSet();
                    animationSet.play(slideAnimator);
                    animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animationSet.start();

                    // The tag flips as soon as the animation starts, not when it ends, so a tap
                    // during the animation starts the opposite one.
                    orderContainer.setTag(false);
                } else {
                    // Collapses from the measured height to 0 over 300 ms, accelerating, using
                    // ResizeAnimation rather than a ValueAnimator.
                    ResizeAnimation resizeAnimation = new ResizeAnimation(detailedOrder, height, 0);
                    resizeAnimation.setInterpolator(new AccelerateInterpolator());
                    resizeAnimation.setDuration(300);

                    detailedOrder.startAnimation(resizeAnimation);
                    orderContainer.setTag(true);
                }
            }
        });
    }
}
