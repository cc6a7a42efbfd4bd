/*
 * Lists the signed-in user's orders from the shared User object, with a shimmer placeholder until
 * the list is laid out or data arrives. Pulling to refresh, or the activity receiving a new
 * intent, reads the user's Firebase node once, passes it to User.prepareInstance and rebuilds the
 * list adapter from the resulting orders. The "backWay" extra decides whether leaving the screen
 * first starts HomeActivity.
 */
package in.torvivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.MyOrderListAdapter;
import in.torvivik.models.User;

/**
 * My Orders page of app which will make user view all his order details
 */
public class MyOrdersActivity extends AppCompatActivity {

    // UI component
    private SwipeRefreshLayout swipeRefreshOrders;
    /**
     * Placeholder animation; started in onCreate and onResume, stopped by layout changes, loaded
     * data, an empty order list or onPause.
     */
    private ShimmerFrameLayout shimmerFrameLayout;
    private LinearLayout emptyOrdersLayout;
    private ListView myOrderList;

    // Variable to decide the back way of the screen
    private boolean intentFromNotification;

    // Declare database reference
    private DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        emptyOrdersLayout = findViewById(R.id.emptyOrderLayout);
        swipeRefreshOrders = findViewById(R.id.swipeRefreshOrders);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmerAnimation();

        // Defaults to true, so an intent without the extra also leads back to HomeActivity.
        intentFromNotification = getIntent().getBooleanExtra("backWay", true);

        myOrderList = findViewById(R.id.orderList);

        findViewById(R.id.orderNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyOrdersActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        // The first display uses orders already in the User singleton, without reading the
        // database.
        MyOrderListAdapter myOrderListAdapter = new MyOrderListAdapter(MyOrdersActivity.this, User.getInstance().getOrders());
        myOrderList.setAdapter(myOrderListAdapter);
        shimmerFrameLayout.useDefaults();
        // When empty, the swipe layout is hidden, so pull-to-refresh cannot run until the screen
        // is reopened or gets a new intent.
        if (User.getInstance().getOrders().isEmpty()) {
            emptyOrdersLayout.setVisibility(View.VISIBLE);
            swipeRefreshOrders.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmerAnimation();
            shimmerFrameLayout.setVisibility(View.GONE);
        } else {
            emptyOrdersLayout.setVisibility(View.GONE);
            swipeRefreshOrders.setVisibility(View.VISIBLE);
        }

        // Any layout pass of the list, including the first after the adapter is set, ends the
        // placeholder.
        myOrderList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                shimmerFrameLayout.stopShimmerAnimation();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
        });

        swipeRefreshOrders.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skips the reload when no user is signed in, since updateOrders reads the path
                // under the current user's uid.
                if (databaseReference != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
                    updateOrders();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When true, HomeActivity is started before this screen finishes, so the user does not
            // land outside the app.
            if (intentFromNotification) {
                startActivity(new Intent(MyOrdersActivity.this, HomeActivity.class));
            }
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (intentFromNotification) {
            startActivity(new Intent(MyOrdersActivity.this, HomeActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the orders whenever the activity receives a new intent.
        updateOrders();
    }

    private void updateOrders() {
        // A single read, not a lasting listener: each refresh fetches the user node once.
        databaseReference.child("Users").child(FirebaseAuth.getInstance().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every order read after this comes from User.getInstance(), so the snapshot is
                // handed to User.prepareInstance before the adapter is rebuilt.
                User.prepareInstance(dataSnapshot);
                MyOrderListAdapter myOrderListAdapter = new MyOrderListAdapter(MyOrdersActivity.this, User.getInstance().getOrders());
                myOrderList.setAdapter(myOrderListAdapter);
                shimmerFrameLayout.setVisibility(View.GONE);
                shimmerFrameLayout.stopShimmerAnimation();
                if (User.getInstance().getOrders().isEmpty()) {
                    emptyOrdersLayout.setVisibility(View.VISIBLE);
                    myOrderList.setVisibility(View.GONE);
                } else {
                    emptyOrdersLayout.setVisibility(View.GONE);
                    myOrderList.setVisibility(View.VISIBLE);
                }
                // Both callbacks end the refresh spinner, so it never stays on after a reply.
                swipeRefreshOrders.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                swipeRefreshOrders.setRefreshing(false);
                Toasty.error(MyOrdersActivity.this, "Something went wrong!").show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the animation runs only while the screen is in the foreground.
        shimmerFrameLayout.startShimmerAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shimmerFrameLayout.stopShimmerAnimation();
    }
}
