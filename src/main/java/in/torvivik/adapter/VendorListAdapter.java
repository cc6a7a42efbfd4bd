/*
 * Lists vendors with a checkbox each. Tapping a row flips the checked flag on the Vendor object
 * itself, so whoever holds the list can read which vendors are chosen.
 */
package in.torvivik.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.torvivik.R;
import in.torvivik.models.Vendor;

import java.util.ArrayList;

public class VendorListAdapter extends ArrayAdapter {

    private ArrayList<Vendor> vendorList;
    private Context context;

    public VendorListAdapter(@NonNull Context context, ArrayList<Vendor> vendorList) {
        super(context, R.layout.vendor_list_item);
        this.vendorList = vendorList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return vendorList.size();
    }

    @Nullable
    @Override
    public Vendor getItem(int position) {
        return vendorList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is ignored.
        View vendorView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.vendor_list_item, viewGroup, false);

        TextView vendorName = vendorView.findViewById(R.id.vendorName);
        final CheckBox checkBox = vendorView.findViewById(R.id.checkBox);
        vendorName.setText(vendorList.get(position).getVendorName());
        // The checkbox reflects the model's flag, so a redraw keeps its state.
        checkBox.setChecked(vendorList.get(position).isChecked());

        RelativeLayout relativeLayout = vendorView.findViewById(R.id.itemContainer);
        // The whole row container toggles the vendor at the position captured when the row was
        // drawn.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vendor vendor = vendorList.get(position);
                vendor.setChecked(!vendor.isChecked());

                // The checkbox is set directly so it updates right away; notifyDataSetChanged then
                // redraws the list from the models.
                checkBox.setChecked(vendor.isChecked());
                notifyDataSetChanged();
            }
        });
        return vendorView;
    }
}
