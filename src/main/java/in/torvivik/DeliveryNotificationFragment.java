package in.torvivik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        NotificationActivity.showNotifications(myView, "delivery");
        return myView;
    }
}
