/*
 * Shows notification strings as cards, one card per string. Each row inflates notification_card
 * and puts the string in its text view; a null list counts as empty.
 */
package in.torvivik.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.torvivik.R;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<String> {
    private ArrayList<String> notificationArrayList;
    private Context context;

    public NotificationListAdapter(@NonNull Context context, ArrayList<String> notificationArrayList) {
        // The layout passed to super is not used for rows, because getView inflates its own.
        super(context, R.layout.vendor_list_item);
        this.notificationArrayList = notificationArrayList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView are never called with it.
        return notificationArrayList != null ? notificationArrayList.size() : 0;
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return notificationArrayList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new card is inflated on every call and convertView is ignored.
        View notificationLayout = inflater.inflate(R.layout.notification_card, parent, false);
        TextView notificationText = notificationLayout.findViewById(R.id.notificationText);
        notificationText.setText(notificationArrayList.get(position));
        return notificationLayout;
    }
}
