/*
 * Runs the vendor's home screen: a bottom navigation bar swaps fragments, and the orders, payment
 * and history fragments all receive the shared orderSummaries list. The first onStart shows a
 * blocking progress dialog and starts two threads. One finds the vendor record for the signed-in
 * user and caches that vendor's products in SQLite. The other fetches today's order IDs over HTTP
 * and attaches one Firebase listener per order. Each listener fills orderSummaries and calls
 * launchFragment, which redraws the selected tab once every ID has a summary and starts a timer
 * that polls the ID list again every 20 seconds.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.Config;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.User;
import in.torvivik.models.Vendor;
import in.torvivik.utils.NotificationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class VendorActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    /**
     * One summary per order ID, filled by the per-order listeners and pruned by the timer; the
     * same list object is placed in every fragment bundle.
     */
    private ArrayList<OrderSummary> orderSummaries;
    /**
     * Order IDs returned by the server; launchFragment treats the load as complete when its size
     * equals that of orderSummaries.
     */
    private ArrayList<Integer> orderList;
    /**
     * Static so fragments can read it through getVendor; it stays null until the Vendors snapshot
     * contains a record whose vendorUserID matches the current user.
     */
    private static Vendor vendor;
    private BottomNavigationView bottomNavigationView;
    /**
     * Makes the initial fetch happen once per activity instance; every later onStart only redraws
     * the current tab.
     */
    private boolean runOnce = false;
    /**
     * Set when a summary is replaced or a new ID arrives, so that launchFragment re-sorts
     * orderSummaries before the next redraw.
     */
    private boolean isOrderUpdated = false;
    /**
     * Created on the first full redraw and cancelled in onDestroy.
     */
    private Timer scheduleRetrieve;
    private Toolbar toolbar;
    private MaterialDialog progressDialog;
    /**
     * Registered in onResume and unregistered in onPause; it only logs incoming push messages.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * The Vendors listener, the products query with its listener, and each order's listener with
     * its order ID, kept so that onDestroy can remove them.
     */
    private ValueEventListener vendorsListener;
    private Query productsQuery;
    private ValueEventListener productsListener;
    private final Map<ValueEventListener, Integer> orderListeners = new ConcurrentHashMap<>();

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor);

        toolbar = findViewById(R.id.toolbar);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        orderList = new ArrayList<>();
        orderSummaries = new ArrayList<>();

        ImageButton viewProfile = findViewById(R.id.viewProfile);
        viewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VendorActivity.this, VendorProfileActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Orders, payment and history receive the shared summaries under the "summaries" key,
        // while notifications gets no arguments; returning false for an unknown item leaves that
        // item unselected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        Bundle bundle = new Bundle();
                        switch (item.getItemId()) {
                            case R.id.orderBottomMenu:
                                toolbar.setTitle("Current Orders");
                                selectedFragment = VendorCurrentOrderFragment.newInstance();
                                bundle.putSerializable("summaries", orderSummaries);
                                selectedFragment.setArguments(bundle);
                                break;
                            case R.id.paymentBottomMenu:
                                toolbar.setTitle("Payment");
                                selectedFragment = VendorPaymentFragment.newInstance();
                                bundle.putSerializable("summaries", orderSummaries);
                                selectedFragment.setArguments(bundle);
                                break;
                            case R.id.historyBottomMenu:
                                toolbar.setTitle("Orders History");
                                selectedFragment = VendorOrderHistoryFragment.newInstance();
                                bundle.putSerializable("summaries", orderSummaries);
                                selectedFragment.setArguments(bundle);
                                break;
                            case R.id.notificationBottomMenu:
                                toolbar.setTitle("Notifications");
                                selectedFragment = VendorNotificationFragment.newInstance();
                                break;
                        }
                        boolean isSuccess = false;
                        if (selectedFragment != null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right);
                            transaction.replace(R.id.frame_layout, selectedFragment);
                            // Allowing state loss lets the replace go through even after the
                            // activity's state has been saved; in that case the transaction may be
                            // lost when the activity is recreated.
                            transaction.commitAllowingStateLoss();
                            isSuccess = true;
                        }
                        return isSuccess;
                    }
                });
        //Disable shifting mode of the BottomNavigationView through reflection
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        // The private field name must match the support library in use; if it does not, the
        // exception is only logged and the bar keeps its default shifting behaviour.
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Restores the accessibility flag once the value has been written.
            shiftingMode.setAccessible(false);
            // Each item view also caches its own shifting flag, so it is cleared per item and the
            // checked state is re-applied to refresh the drawing.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNV", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNV", "Unable to change value of shift mode", e);
        }

        // An indeterminate, non-cancelable dialog shown during the first onStart; launchFragment
        // or the empty-order branch dismisses it.
        progressDialog = new MaterialDialog.Builder(this)
                .content("Fetching Orders")
                .progress(true, 300)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        // Firebase
        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
        // Topic subscriptions let this device receive messages sent to all users and to vendors.
        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_VENDOR);

        // Both the registrationComplete and pushNotification actions reach this receiver, but only
        // pushNotification is acted on, and only by logging its message.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION)) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    Log.w("Message", message);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!runOnce) {
            runOnce = true;
            progressDialog.show();

            // Shared by the product callbacks below, which run later, once Firebase delivers data.
            final SQLDatabase sqlDatabase = new SQLDatabase(this);
            //Launch threads to fetch products and orders.
            new Thread() {
                // The thread only registers listeners; Firebase delivers the callbacks on its own
                // later, and again after every change under Vendors.
                @Override
                public void run() {
                    //First fetch the vendor, then its products.
                    vendorsListener = databaseReference.child("Vendors").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Takes the first vendor whose vendorUserID equals the current user's
                            // ID; records with a null vendorUserID are skipped.
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                Vendor value = data.getValue(Vendor.class);
                                String vendorUserID = value.getVendorUserID();
                                if (vendorUserID != null && vendorUserID.equals(User.getInstance().getUserID())) {
                                    vendor = value;
                                    break;
                                }
                            }
                            // Until this user's record has arrived there is no vendor to fetch
                            // products for; a later change under Vendors brings it here again.
                            if (vendor == null)
                                return;
                            // The products query is filtered by vendorID on the server, and it
                            // depends on vendor having been set by the loop above; each time
                            // Vendors changes, the products listener is replaced.
                            if (productsListener != null)
                                productsQuery.removeEventListener(productsListener);
                            productsQuery = databaseReference.child("Products").orderByChild("vendorID").equalTo(vendor.getVendorID());
                            productsListener = productsQuery.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    //Fetch Products Here.
                                    long count = sqlDatabase.countProducts();
                                    // The rows are rewritten only when the local count differs
                                    // from the remote count, for example 5 local against 6 remote;
                                    // with equal counts the snapshot is ignored.
                                    if (count != dataSnapshot.getChildrenCount()) {
                                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                                            Product product = data.getValue(Product.class);
                                            if (product != null && product.getVendorID() == vendor.getVendorID()) {
                                                sqlDatabase.insertProduct(product);
                                            }
                                        }
                                        // Refreshes the in-memory product cache from SQLite;
                                        // VendorCurrentOrderFragment resolves ordered items
                                        // through this cache.
                                        Product.setProducts(sqlDatabase.getProducts());
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }.start();

            // The order IDs come from a blocking HTTP call, which Android does not allow on the
            // main thread.
            new Thread() {
                @Override
                public void run() {
                    //Fetch Orders.
                    orderList = retrieveOrderList();
                    // A failed request shows no orders for now; the polling timer asks again.
                    if (orderList == null)
                        orderList = new ArrayList<>();
                    if (!orderList.isEmpty()) {
                        orderSummaries.clear();
                        // Walks the IDs from last to first, attaching one listener each; a
                        // listener's callback fires only once its data arrives.
                        for (int i = orderList.size() - 1; i >= 0; i--) {
                            final Integer orderID = orderList.get(i);
                            attachListener(orderID);
                        }
                    } else {
                        // With no IDs no listener will ever call launchFragment, so the dialog is
                        // dismissed here and an empty Current Orders tab is shown; launchFragment
                        // is then called once to start the polling timer, so that orders placed
                        // later appear.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Fragment selectedInstance = VendorCurrentOrderFragment.newInstance();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("summaries", orderSummaries);
                                selectedInstance.setArguments(bundle);

                                transaction.replace(R.id.frame_layout, selectedInstance);
                                transaction.commitAllowingStateLoss();
                            }
                        });
                        launchFragment(true);
                    }
                }
            }.start();
        } else {
            //Already fetched data. Load fragments.
            launchFragment(true);
        }
    }

    /**
     * Keeps the summary for one order in step with Firebase: every change replaces that order's
     * entry and asks launchFragment to redraw.
     */
    private void attachListener(final int orderID) {
        ValueEventListener listener = databaseReference.child("Orders/" + orderID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An ID that the timer has dropped from orderList is no longer wanted, so the
                // listener detaches itself on its next callback.
                if (orderList.contains(orderID)) {
                    //Make sure that the order ID exists in the list of own orders.
                    OrderSummary orderSummary = dataSnapshot.getValue(OrderSummary.class);
                    if (orderSummary != null) {
                        // Removing any existing entry with the same ID before appending keeps
                        // exactly one summary per order; the flag makes the next redraw re-sort
                        // the list.
                        Iterator<OrderSummary> iterator = orderSummaries.iterator();
                        while (iterator.hasNext()) {
                            OrderSummary order = iterator.next();
                            if (order.getOrderID() == orderSummary.getOrderID()) {
                                iterator.remove();
                                isOrderUpdated = true;
                                break;
                            }
                        }
                        orderSummaries.add(orderSummary);
                        // Keeps the local history (order and payment history screens) in step with the order.
                        SQLDatabase sqlDatabase = new SQLDatabase(VendorActivity.this);
                        sqlDatabase.insertSummary(orderSummary);
                        sqlDatabase.updateOrderStatus(orderSummary);
                        for (OrderedItem item : orderSummary.getOrderedItems())
                            sqlDatabase.updateFoodOrderItemStatus(orderSummary.getOrderID(), item);
                        Log.e("OrderID Loaded : ", String.valueOf(orderSummary.getOrderID()));
                    } else {
                        // A missing node gives no summary, so its ID leaves orderList and the
                        // counts can still match.
                        orderList.remove(Integer.valueOf(orderID));
                    }
                    // Called on every snapshot, but launchFragment does nothing until the counts
                    // match.
                    launchFragment(false);
                } else {
                    databaseReference.child("Orders/" + orderID).removeEventListener(this);
                    orderListeners.remove(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        orderListeners.put(listener, orderID);
    }

    /**
     * Redraws the selected tab once every listed order has a summary; justPass skips that count
     * check. For example, with 3 IDs, the callbacks for the first two see sizes 3 against 2 and
     * return, and the third callback proceeds.
     */
    private void launchFragment(boolean justPass) {

        if ((orderList.size() == orderSummaries.size()) || justPass) {

            if (isOrderUpdated) {
                // Sorts by descending order ID, so IDs 7, 12 and 9 become 12, 9, 7.
                Collections.sort(orderSummaries, new Comparator<OrderSummary>() {
                    @Override
                    public int compare(final OrderSummary s1, final OrderSummary s2) {
                        if (s1.getOrderID() < s2.getOrderID())
                            return 1;
                        else if (s1.getOrderID() > s2.getOrderID())
                            return -1;
                        return 0;
                    }
                });
                isOrderUpdated = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Dismissing the dialog after the activity is finishing or destroyed could
                    // fail, so it is skipped then.
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }

                    Fragment selectedInstance = null;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    // The notifications tab leaves selectedInstance null, so no fragment is
                    // replaced while it is selected.
                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.orderBottomMenu:
                            selectedInstance = VendorCurrentOrderFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedInstance.setArguments(bundle);
                            break;
                        case R.id.paymentBottomMenu:
                            selectedInstance = VendorPaymentFragment.newInstance();
                            bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedInstance.setArguments(bundle);
                            break;
                        case R.id.historyBottomMenu:
                            selectedInstance = VendorOrderHistoryFragment.newInstance();
                            bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedInstance.setArguments(bundle);
                            break;
                    }
                    // The timer is created only the first time this code runs; its first run is
                    // after 15 seconds, then it repeats every 20 seconds on the timer's own
                    // thread, which changes the lists on the main thread, where the order
                    // listeners change them too.
                    if (scheduleRetrieve == null) {
                        scheduleRetrieve = new Timer();

                        scheduleRetrieve.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.e("Running", "Timer");
                                final ArrayList<Integer> returnedOrderIDs = retrieveOrderList();
                                // A failed request or a bad answer changes nothing.
                                if (returnedOrderIDs == null)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any summary whose ID the server no longer returns is dropped,
                                        // and its ID leaves orderList; Integer.valueOf makes the call
                                        // remove(Object) and not remove(int index).
                                        Iterator<OrderSummary> iterator = orderSummaries.iterator();
                                        while (iterator.hasNext()) {
                                            OrderSummary summary = iterator.next();
                                            if (!returnedOrderIDs.contains(summary.getOrderID())) {
                                                iterator.remove();
                                                orderList.remove(Integer.valueOf(summary.getOrderID()));
                                            }
                                        }
                                        // New IDs are added to orderList and get a listener; the resulting
                                        // callback redraws once the counts match again.
                                        for (int i = 0; i < returnedOrderIDs.size(); i++) {
                                            Integer orderID = returnedOrderIDs.get(i);
                                            if (orderID != null && !orderList.contains(orderID)) {
                                                orderList.add(orderID);
                                                attachListener(orderID);
                                                isOrderUpdated = true;
                                            }
                                        }
                                    }
                                });
                            }
                        }, 15000, 20000);

                    }

                    if (selectedInstance != null) {
                        transaction.replace(R.id.frame_layout, selectedInstance);
                        transaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Both filters are registered for the same receiver, and the single unregister call in onPause
     * removes both.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.REGISTRATION_COMPLETE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Returns null until the Vendors listener has found this user's record.
     */
    public static Vendor getVendor() {
        return vendor;
    }

    /**
     * Builds the current date as month name, unpadded day and year: Calendar months start at 0, so
     * index 2 plus one selects "March", and the 5th gives "March 5, " followed by the year.
     */
    private String getDate() {
        String date = "";
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.MONTH) + 1) {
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
            default:
                break;
        }
        return date + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " +
                calendar.get(Calendar.YEAR);
    }

    /**
     * POSTs the user's UID and today's date as query parameters and reads the body as a JSON array
     * of integers, so "[12,9]" gives [12, 9]. On an IO or JSON error the stack trace is printed
     * and null is returned, so that a failed request is not taken for a day without orders.
     */
    private ArrayList<Integer> retrieveOrderList() {
        HttpURLConnection con = null;
        ArrayList<Integer> result = new ArrayList<>();
        try {
            URL url = new URL(System.getProperty("torvivik.server", "https://shop.example") + "/fetchOrders?id=" +
                    FirebaseAuth.getInstance().getCurrentUser().getUid()
                    + "&date=" + getDate());
            // Wraps the connection so Firebase Performance Monitoring records the request.
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            // Read response from input stream
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            // The newlines added between lines are harmless, because JSONArray skips whitespace.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine).append("\n");
            }
            String response = content.toString();
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++)
                result.add(jsonArray.getInt(i));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = null;
        } finally {
            // Disconnects whether or not the read succeeded.
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel stops any further polling runs, and purge drops the cancelled task from the
        // timer's queue.
        if (scheduleRetrieve != null) {
            scheduleRetrieve.cancel();
            scheduleRetrieve.purge();
        }
        // The listeners would otherwise keep this activity alive and keep writing its orders.
        if (vendorsListener != null)
            databaseReference.child("Vendors").removeEventListener(vendorsListener);
        if (productsListener != null)
            productsQuery.removeEventListener(productsListener);
        for (Map.Entry<ValueEventListener, Integer> entry : orderListeners.entrySet())
            databaseReference.child("Orders/" + entry.getValue()).removeEventListener(entry.getKey());
    }
}
