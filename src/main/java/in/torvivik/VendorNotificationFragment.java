package in.torvivik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Notifications tab of the vendor screen: the messages sent to everyone and to the vendors
 */
public class VendorNotificationFragment extends Fragment {

    public static VendorNotificationFragment newInstance() {
        return new VendorNotificationFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_notification, container, false);
        NotificationActivity.showNotifications(myView, "vendor");
        return myView;
    }
}
