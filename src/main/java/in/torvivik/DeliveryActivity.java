/*
 * Runs the delivery screen, where a bottom navigation bar swaps in fragments that each receive the
 * shared orderSummaries list under a "summaries" argument. On the first onStart it copies Firebase
 * "Products" and "Vendors" into the local SQLDatabase. It also fetches the day's order IDs over
 * HTTP and attaches one Firebase listener per order under "Orders/<id>". Each listener callback
 * updates orderSummaries and calls launchFragment, which redraws the selected tab once every
 * listed order has a summary. launchFragment also starts a timer that re-fetches the IDs, drops
 * orders no longer returned and attaches listeners to new ones. orderList, orderSummaries and
 * isOrderUpdated are shared between the fetch thread and the listener callbacks; the timer fetches
 * on its own thread and changes them on the main thread, where the callbacks run.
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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.Config;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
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

public class DeliveryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private BottomNavigationView bottomNavigationView;

    private DatabaseReference databaseReference;
    /**
     * This instance's list; onCreate creates it, the fetch thread reassigns it and the timer
     * mutates it. It holds the IDs the server returned and is the membership test each order
     * listener uses to decide whether to keep running.
     */
    private ArrayList<Integer> orderList;
    /**
     * Summaries received from Firebase, at most one per order ID; this same list object is placed
     * into each fragment's arguments.
     */
    private ArrayList<OrderSummary> orderSummaries;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private MaterialDialog progressDialog;
    /**
     * Makes onStart run the full fetch only once per activity instance; later starts just force a
     * redraw.
     */
    private boolean runOnce = false;
    /**
     * Set when a stored summary is replaced or the timer adds a new ID; launchFragment sorts only
     * while it is true and then clears it.
     */
    private boolean isOrderUpdated = false;
    /**
     * Created lazily on the first launchFragment redraw and cancelled in onDestroy.
     */
    private Timer scheduleRetrieve;
    /**
     * The Products and Vendors listeners, and each order's listener with its order ID, kept so
     * that onDestroy can remove them.
     */
    private ValueEventListener productsListener;
    private ValueEventListener vendorsListener;
    private final Map<ValueEventListener, Integer> orderListeners = new ConcurrentHashMap<>();

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);

        toolbar = findViewById(R.id.toolbar);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        orderList = new ArrayList<>();
        orderSummaries = new ArrayList<>();

        ImageButton viewProfile = findViewById(R.id.viewProfile);
        viewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DeliveryActivity.this,DeliveryProfileActivity.class));
                overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
            }
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Every tab except notifications gets a fresh fragment carrying orderSummaries; returning
        // false for an unmatched item id leaves the bar's selection unchanged.
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                Bundle bundle = new Bundle();
                switch (item.getItemId()) {
                    case R.id.orderBottomMenu:
                        toolbar.setTitle("Current Orders");
                        selectedFragment = DeliveryCurrentOrderFragment.newInstance();
                        bundle.putSerializable("summaries", orderSummaries);
                        selectedFragment.setArguments(bundle);
                        break;
                    case R.id.historyBottomMenu:
                        toolbar.setTitle("Orders History");
                        selectedFragment = DeliveryOrderHistoryFragment.newInstance();
                        bundle.putSerializable("summaries", orderSummaries);
                        selectedFragment.setArguments(bundle);
                        break;
                    case R.id.notificationBottomMenu:
                        toolbar.setTitle("Notifications");
                        // The notification fragment is created without an arguments Bundle.
                        selectedFragment = DeliveryNotificationFragment.newInstance();
                        break;
                    case R.id.paymentBottomMenu:
                        toolbar.setTitle("Payment");
                        selectedFragment = DeliveryPaymentFragment.newInstance();
                        bundle.putSerializable("summaries", orderSummaries);
                        selectedFragment.setArguments(bundle);
                        break;
                }
                boolean returnResult = false;
                if(selectedFragment != null){
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.right_to_left,R.anim.left_to_right);
                    transaction.replace(R.id.frame_layout,selectedFragment);
                    // commitAllowingStateLoss lets the swap go through even after the activity
                    // state has been saved, though such a change is not restored later.
                    transaction.commitAllowingStateLoss();
                    returnResult = true;
                }
                return returnResult;
            }
        });

        // Turns off the bar's shifting behaviour through the support library's private field
        // "mShiftingMode"; if the field is missing or inaccessible the exception is only logged
        // and the bar keeps its default mode.
        BottomNavigationMenuView menuView =
                (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Each item view keeps its own shifting flag, so it is cleared per item as well.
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

        // Indeterminate and not cancelable, so it stays up until launchFragment or the empty-list
        // branch of onStart dismisses it.
        progressDialog = new MaterialDialog.Builder(this).content("Fetching Orders")
                .progress(true, 100).cancelable(false).canceledOnTouchOutside(false)
                .build();

        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_DELIVERY);

        // Only "pushNotification" broadcasts are acted on, and only by logging the message;
        // "registrationComplete" broadcasts reach this receiver but do nothing.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals(Config.PUSH_NOTIFICATION)) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    Log.w("Message",message);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // First start of this instance: show the dialog and launch three background threads; every
        // later start takes the else branch.
        if(!runOnce) {
            runOnce = true;
            progressDialog.show();
            // One SQLDatabase instance is shared by the product and vendor sync listeners.
            final SQLDatabase sqlDatabase = new SQLDatabase(this);

            // The thread only registers the listener and then ends; onDataChange runs each time
            // Firebase delivers the "Products" data.
            Thread newThread = new Thread() {
                @Override
                public void run() {
                    productsListener = databaseReference.child("Products").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            long count = sqlDatabase.countProducts();
                            // Sync is decided by count alone: with 40 local rows and 42 remote
                            // children all 42 children are inserted, while equal counts skip the
                            // insert even if the contents differ.
                            if (count != dataSnapshot.getChildrenCount()) {
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    Product product = postSnapshot.getValue(Product.class);
                                    sqlDatabase.insertProduct(product);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            };
            newThread.start();

            newThread = new Thread() {
                @Override
                public void run() {
                    vendorsListener = databaseReference.child("Vendors").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            long count = sqlDatabase.countVendors();
                            // Same count-based rule as for products, applied to the "Vendors"
                            // node.
                            if (count != dataSnapshot.getChildrenCount()) {
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    Vendor vendor = postSnapshot.getValue(Vendor.class);
                                    sqlDatabase.insertVendor(vendor);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            };
            newThread.start();

            // The order fetch runs on its own thread because retrieveOrderList does blocking
            // network I/O, which Android does not allow on the main thread.
            newThread = new Thread() {
                @Override
                public void run() {
                    orderList = retrieveOrderList();
                    // A failed request shows no orders for now; the refresh timer asks again.
                    if(orderList == null)
                        orderList = new ArrayList<>();
                    if(!orderList.isEmpty()){
                        orderSummaries.clear();
                        // Walks the IDs from last to first, but summaries are still appended in
                        // whatever order the Firebase callbacks arrive.
                        for (int i = orderList.size() - 1; i >= 0; i--) {
                            final int orderID = orderList.get(i);
                            attachListener(orderID);
                        }
                    } else {
                        // With no IDs no listener will ever call launchFragment, so this branch
                        // dismisses the dialog itself and shows the empty current-order tab, then
                        // calls launchFragment once to start the refresh timer, so that orders
                        // assigned later appear.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Fragment selectedFragment = DeliveryCurrentOrderFragment.newInstance();
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("summaries", orderSummaries);
                                selectedFragment.setArguments(bundle);
                                transaction.replace(R.id.frame_layout,selectedFragment);
                                transaction.commitAllowingStateLoss();
                            }
                        });
                        launchFragment(true);
                    }
                }
            };
            newThread.start();
        } else {
            // Later starts redraw with the summaries collected so far, whether or not every order
            // has arrived.
            launchFragment(true);
        }
    }

    /**
     * Listens to one order node; each change replaces any summary with the same order ID, or
     * appends a new one, and asks launchFragment to redraw. Once the ID has been removed from
     * orderList, the next callback detaches the listener instead.
     */
    private void attachListener(final int orderID){
        ValueEventListener listener = databaseReference.child("Orders/" + orderID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(orderList.contains(orderID)) {
                    OrderSummary order = dataSnapshot.getValue(OrderSummary.class);
                    // A missing node yields null; nothing is stored and its ID leaves orderList,
                    // so that the counts can still match.
                    if(order != null){
                        Iterator<OrderSummary> iterator = orderSummaries.iterator();
                        while (iterator.hasNext()) {
                            OrderSummary summary = iterator.next();
                            if(summary.getOrderID() == order.getOrderID()) {
                                iterator.remove();
                                isOrderUpdated = true;
                                break;
                            }
                        }
                        // Example: with summaries [7, 5] an update for 7 removes the old entry and
                        // appends it, giving [5, 7], and isOrderUpdated makes the next redraw sort
                        // back to [7, 5].
                        orderSummaries.add(order);
                        // Keeps the local history (order and payment history screens) in step with the order.
                        SQLDatabase sqlDatabase = new SQLDatabase(DeliveryActivity.this);
                        sqlDatabase.insertSummary(order);
                        sqlDatabase.updateOrderStatus(order);
                        for (OrderedItem item : order.getOrderedItems())
                            sqlDatabase.updateFoodOrderItemStatus(order.getOrderID(), item);
                    } else {
                        orderList.remove(Integer.valueOf(orderID));
                    }
                    // With justPass false the redraw only happens when orderList and orderSummaries
                    // have the same size.
                    launchFragment(false);
                } else {
                    // Passing this detaches exactly this listener, so an order the timer dropped
                    // stops producing callbacks.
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
     * Redraws the selected tab when every listed order has a summary, or always when justPass is true.
     * With orderList [3, 8, 9], the first two callbacks do nothing and the third redraws. The
     * first redraw also starts the refresh timer.
     */
    private void launchFragment(boolean justPass){
        if (orderList.size() == orderSummaries.size() || justPass) {
            if(isOrderUpdated) {
                Collections.sort(orderSummaries, new Comparator<OrderSummary>() {
                    @Override
                    public int compare(OrderSummary s1, OrderSummary s2) {
                        // Orders summaries by descending order ID, e.g. 12, 9, 4.
                        return s1.getOrderID() < s2.getOrderID() ? 1 : s1.getOrderID() > s2.getOrderID() ? -1 : 0;
                    }
                });
                isOrderUpdated = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is only dismissed while the activity is neither finishing nor
                    // destroyed, since its window may already be gone.
                    if(!isFinishing() && !isDestroyed()) {
                        progressDialog.dismiss();
                    }
                    Fragment selectedFragment = null;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Follows the bar's current selection; the notification tab has no case, so it
                    // is left as is and only the timer check below runs.
                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.orderBottomMenu: {
                            selectedFragment = DeliveryCurrentOrderFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedFragment.setArguments(bundle);
                            break;
                        }
                        case R.id.historyBottomMenu: {
                            selectedFragment = DeliveryOrderHistoryFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedFragment.setArguments(bundle);
                            break;
                        }
                        case R.id.paymentBottomMenu: {
                            selectedFragment = DeliveryPaymentFragment.newInstance();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("summaries", orderSummaries);
                            selectedFragment.setArguments(bundle);
                            break;
                        }
                    }

                    // Only one timer per activity instance; its task runs on the timer's own
                    // thread, so it can call retrieveOrderList directly, and then changes the
                    // lists on the main thread, where the order listeners change them too.
                    if(scheduleRetrieve == null) {
                        scheduleRetrieve = new Timer();
                        scheduleRetrieve.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.e("Running", "Timer");
                                // A failed request or a bad answer changes nothing; only a real
                                // list of IDs drives the removals below.
                                final ArrayList<Integer> returnedOrderIDs = retrieveOrderList();
                                if(returnedOrderIDs == null)
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Summaries whose ID the server no longer returns are dropped
                                        // along with their ID in orderList, so that order's listener
                                        // detaches on its next callback.
                                        Iterator<OrderSummary> iterator = orderSummaries.iterator();
                                        while (iterator.hasNext()) {
                                            OrderSummary summary = iterator.next();
                                            if(!returnedOrderIDs.contains(summary.getOrderID())) {
                                                iterator.remove();
                                                orderList.remove(Integer.valueOf(summary.getOrderID()));
                                            }
                                        }
                                        // Each new ID is recorded, given a listener and flagged for
                                        // sorting; its first callback triggers the redraw once the sizes
                                        // match again.
                                        for(int i = 0;i<returnedOrderIDs.size();i++){
                                            Integer orderID = returnedOrderIDs.get(i);
                                            if(orderID != null && !orderList.contains(orderID)){
                                                orderList.add(orderID);
                                                attachListener(orderID);
                                                isOrderUpdated = true;
                                            }
                                        }
                                    }
                                });
                            }
                            // See you later in 15 seconds and call again after 20 seconds
                        }, 15000, 20000);
                    }

                    if(selectedFragment != null) {
                        transaction.replace(R.id.frame_layout, selectedFragment);
                        transaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown only while runOnce is still false.
        if(!isFinishing() && !isDestroyed() && !runOnce) {
            progressDialog.show();
        }
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.REGISTRATION_COMPLETE));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Config.PUSH_NOTIFICATION));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // A single unregister call removes both filter registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel stops further runs of the refresh task, and purge removes the cancelled task from
        // the timer's queue.
        if(scheduleRetrieve != null) {
            scheduleRetrieve.cancel();
            scheduleRetrieve.purge();
        }
        // The listeners would otherwise keep this activity alive and keep writing its orders.
        if(productsListener != null)
            databaseReference.child("Products").removeEventListener(productsListener);
        if(vendorsListener != null)
            databaseReference.child("Vendors").removeEventListener(vendorsListener);
        for (Map.Entry<ValueEventListener, Integer> entry : orderListeners.entrySet())
            databaseReference.child("Orders/" + entry.getValue()).removeEventListener(entry.getKey());
    }

    /**
     * Requests the signed-in user's order IDs, passing the uid and getDate() text as query
     * parameters, and parses the body as a JSON array of integers; for example "[12,9,4]" gives
     * [12, 9, 4]. On an IOException or JSONException the stack trace is printed and null is
     * returned, so that a failed request is not taken for a day without orders.
     */
    private ArrayList<Integer> retrieveOrderList(){
        HttpURLConnection con = null;
        ArrayList<Integer> result = new ArrayList<>();
        try {
            URL url = new URL(System.getProperty("torvivik.server", "https://shop.example") + "/fetchOrders?id="
                    + FirebaseAuth.getInstance().getCurrentUser().getUid() + "&date=" + getDate());
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines, which the JSON parser treats as whitespace.
                sb.append(line).append("\n");
            }
            String response = sb.toString();
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getInt(i));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (con != null) {
                // Disconnecting in finally releases the connection whether or not reading and
                // parsing succeeded.
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Builds today's date as month name, day and year. Calendar.MONTH is zero-based, so index 2
     * plus 1 selects "March", and day 7 then yields "March 7, " followed by the year. The
     * fragments build the same text to match order timestamps.
     */
    private String getDate(){
        String date = "";
        Calendar now = Calendar.getInstance();
        switch (now.get(Calendar.MONTH)+1) {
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
        }
        date = date+" "+now.get(Calendar.DAY_OF_MONTH)+", "+now.get(Calendar.YEAR);
        return date;
    }
}
