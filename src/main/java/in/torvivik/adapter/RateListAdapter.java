/*
 * Shows rate list entries, each row giving a minimum amount and its order charges with a rupee
 * sign in front.
 */
package in.torvivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.torvivik.R;
import in.torvivik.models.RateListItem;

import java.util.ArrayList;

public class RateListAdapter extends ArrayAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<RateListItem> rateLists;

    /**
     * The resource goes to super, but getView always inflates rate_list_item.
     */
    public RateListAdapter(@NonNull Context context, int resource, ArrayList<RateListItem> rateLists) {
        super(context, resource);
        layoutInflater = LayoutInflater.from(context);
        this.rateLists = rateLists;
    }

    @Override
    public int getCount() {
        return rateLists.size();
    }

    @Nullable
    @Override
    public RateListItem getItem(int position) {
        return rateLists.get(position);
    }

    @SuppressLint({"ViewHolder", "SetTextI18n"})
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no state carries over
        // between rows.
        View view = layoutInflater.inflate(R.layout.rate_list_item, parent, false);
        RateListItem rateListItem = getItem(position);
        TextView minAmount = view.findViewById(R.id.minAmount);
        TextView orderCharges = view.findViewById(R.id.orderCharges);
        // Plain concatenation, so a minimum amount of 500 shows as "₹ 500".
        minAmount.setText("₹ " + rateListItem.getMinAmount());
        orderCharges.setText("₹ " + rateListItem.getOrderCharges());
        return view;
    }
}
