/*
 * Shows notification messages read from the Firebase Realtime Database, on this screen and,
 * through the static showNotifications, inside other views such as DeliveryNotificationFragment's.
 * showNotifications binds the adapter to an empty list at once, then reads Notifications/global
 * and, only after that read completes, Notifications/<audience>, appending both sets of strings to
 * the same list. The adapter is refreshed and the empty message set once, after the second read.
 */
package in.torvivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.torvivik.adapter.NotificationListAdapter;

import java.util.ArrayList;

/**
 * Notifications page of the customer: the messages sent to everyone and to the users
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // android.R.id.content is the activity's content root, so the lookups in showNotifications
        // search this screen's whole layout; the audience for this screen is "user".
        showNotifications(findViewById(android.R.id.content), "user");
    }

    // Fills the notification list found in root with the messages sent to everyone and to the
    // given audience ("user", "vendor" or "delivery"); an empty message shows when there are none
    static void showNotifications(View root, final String audience) {
        ListView notificationList = root.findViewById(R.id.notificationList);
        final TextView emptyNotification = root.findViewById(R.id.emptyNotification);

        // The adapter is given this same list, and the listeners append to it and then call
        // notifyDataSetChanged instead of setting a new adapter.
        final ArrayList<String> notifications = new ArrayList<>();
        final NotificationListAdapter notificationListAdapter = new NotificationListAdapter(root.getContext(), notifications);
        notificationList.setAdapter(notificationListAdapter);

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        // Nesting the second read inside this callback fixes the order: global messages come first
        // in the list, then the audience's, each in the order getChildren returns them.
        databaseReference.child("Notifications").child("global").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot globalSnapshot) {
                for (DataSnapshot data : globalSnapshot.getChildren()) {
                    notifications.add(data.getValue(String.class));
                }
                databaseReference.child("Notifications").child(audience).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            notifications.add(data.getValue(String.class));
                        }
                        notificationListAdapter.notifyDataSetChanged();
                        // The empty message is decided only after both reads, so it shows when
                        // neither node has children and hides when either has at least one.
                        emptyNotification.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            // If the global read is cancelled, the audience read never starts, and the list and
            // empty message keep their state from the layout.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigation closes the screen with the same slide-out animation as back, and the
        // call still reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }
}
