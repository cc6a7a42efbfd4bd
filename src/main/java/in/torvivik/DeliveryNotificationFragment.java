package in.torvivik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Notifications tab of the delivery screen: the messages sent to everyone and to delivery staff
 */
public class DeliveryNotificationFragment extends Fragment {

    public static DeliveryNotificationFragment newInstance() {
        return new DeliveryNotificationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_notification, container, false);
        ListView notificationList = (ListView) myView.findViewById(R.id.notificationList);
        final TextView emptyNotification = (TextView) myView.findViewById(R.id.emptyNotification);

        final ArrayList<String> notifications = new ArrayList<>();
        final NotificationListAdapter notificationListAdapter = new NotificationListAdapter(getContext(), notifications);
        notificationList.setAdapter(notificationListAdapter);

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.child("Notifications").child("global").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot globalSnapshot) {
                for (DataSnapshot data : globalSnapshot.getChildren()) {
                    notifications.add(data.getValue(String.class));
                }
                databaseReference.child("Notifications").child("delivery").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            notifications.add(data.getValue(String.class));
                        }
                        notificationListAdapter.notifyDataSetChanged();
                        emptyNotification.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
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
        return myView;
    }
}
