/*
 * Lists the user's shipping addresses, each with a radio button to choose it and edit and remove
 * buttons, and exposes the chosen address's shipping ID through the static selectedID. getView
 * inflates a new row each time and marks an address chosen when none is. When the choice changes
 * it redraws the list with notifyDataSetChanged so only one radio stays checked. Edit and remove
 * open dialogs that change the ShippingDetails object or the list in place, then save through
 * User.updateUserDatabase. fromProfile hides the selection control and enableRemove shows or hides
 * the remove button.
 */
package in.torvivik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import in.torvivik.R;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import java.util.ArrayList;

public class ShippingDetailsListAdapter extends ArrayAdapter {

    private ArrayList<ShippingDetails> shippingDetailsList;
    /**
     * Static so getSelectedID can read it without an adapter; -1 means nothing is chosen. Each new
     * adapter resets it, so the value is shared across every instance.
     */
    private static int selectedID;
    private boolean fromProfile;
    private boolean enableRemove;
    private Context context;

    public ShippingDetailsListAdapter(@NonNull Context context, ArrayList<ShippingDetails> shippingDetailsList, boolean fromProfile, boolean enableRemove) {
        super(context, R.layout.address_layout);
        this.shippingDetailsList = shippingDetailsList;
        this.context = context;
        this.fromProfile = fromProfile;
        this.enableRemove = enableRemove;
        selectedID = -1;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return shippingDetailsList != null ? shippingDetailsList.size() : 0;
    }

    @Nullable
    @Override
    public ShippingDetails getItem(int position) {
        return shippingDetailsList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {

        View view = null;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            view = inflater.inflate(R.layout.address_layout, viewGroup, false);

        final ShippingDetails shippingDetails = shippingDetailsList.get(position);

        RadioButton radioButton = null;
        if (view != null) {
            radioButton = view.findViewById(R.id.shippingSelectRadio);
        }
        if (radioButton != null) {
            // Preselect the first address when nothing has been selected yet
            if (selectedID == -1) {
                // Whichever row is drawn first while selectedID is -1 takes the selection.
                radioButton.setChecked(true);
                selectedID = shippingDetails.getShippingID();
            }

            // Checked afresh on every draw, so once another row is clicked and the list redraws,
            // this row unchecks.
            if (selectedID != shippingDetails.getShippingID()) {
                radioButton.setChecked(false);
            } else {
                radioButton.setChecked(true);
            }

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the new choice, then redraws all rows so the old choice unchecks.
                    selectedID = shippingDetails.getShippingID();
                    notifyDataSetChanged();
                }
            });
        }

        if (view != null) {
            TextView customerName = view.findViewById(R.id.customerName);
            final TextView shippingLine1 = view.findViewById(R.id.shippingLine1);
            final TextView shippingLine2 = view.findViewById(R.id.shippingLine2);
            final Button editAddress = view.findViewById(R.id.editAddress);
            Button removeAddress = view.findViewById(R.id.removeAddress);
            final TextView contactNumber = view.findViewById(R.id.contactNo);

            customerName.setText(shippingDetails.getCustomerName());
            shippingLine1.setText(shippingDetails.getShippingLine1());
            shippingLine2.setText(shippingDetails.getShippingLine2());
            contactNumber.setText(shippingDetails.getContactNumber());


            editAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog's form is inflated without a parent, since MaterialDialog hosts
                    // it as a custom view.
                    View v = inflater.inflate(R.layout.edit_address_layout, null);

                    final EditText customerNameInput = v.findViewById(R.id.customerNameInput);
                    final EditText shippingLine1Input = v.findViewById(R.id.shippingLine1Input);
                    final EditText shippingLine2Input = v.findViewById(R.id.shippingLine2Input);
                    final EditText contactNoInput = v.findViewById(R.id.mobileNumber);

                    customerNameInput.setText(shippingDetails.getCustomerName());
                    shippingLine1Input.setText(shippingDetails.getShippingLine1());
                    shippingLine2Input.setText(shippingDetails.getShippingLine2());
                    contactNoInput.setText(shippingDetails.getContactNumber());

                    new MaterialDialog.Builder(context)
                            .title("Edit Shipping Address")
                            .customView(v, false)
                            .positiveText("Save")
                            .negativeText("Cancel")
                            .iconRes(R.drawable.ic_edit_black)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    String name = customerNameInput.getText().toString().trim();
                                    String shippingLine1 = shippingLine1Input.getText().toString().trim();
                                    String shippingLine2 = shippingLine2Input.getText().toString().trim();
                                    String contactNo = contactNoInput.getText().toString().trim();

                                    // The second address line is optional; the other fields must
                                    // be non-empty after trimming. A name of "  " trims to "",
                                    // shows the error toast and leaves the object unchanged.
                                    if(name.isEmpty() || shippingLine1.isEmpty() || contactNo.isEmpty()){
                                        Toasty.error(context, "Please fill up neccessary fields!").show();
                                    }
                                    else{
                                        // Changes the same object the list holds, so the row shows
                                        // the new text after the refresh, and the user record is
                                        // then written out.
                                        shippingDetails.setCustomerName(name);
                                        shippingDetails.setShippingLine1(shippingLine1);
                                        shippingDetails.setShippingLine2(shippingLine2);
                                        shippingDetails.setContactNumber(contactNo);

                                        notifyDataSetChanged();
                                        User.updateUserDatabase();
                                    }
                                }
                            }).show();

                }
            });

            removeAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new MaterialDialog.Builder(context)
                            .title("Are you sure?")
                            .content("This address will be deleted!")
                            .positiveText("Delete")
                            .negativeText("Cancel")
                            .contentColor(Color.BLACK)
                            .titleColor(Color.RED)
                            .iconRes(R.drawable.ic_warning)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Removes the address from the user first and then from this
                                    // adapter's list, before refreshing and saving.
                                    User.getInstance().removeShippingAddress(shippingDetails);
                                    shippingDetailsList.remove(shippingDetails);
                                    // a removed address can't stay chosen; the first one left is chosen instead
                                    if (selectedID == shippingDetails.getShippingID())
                                        selectedID = -1;
                                    notifyDataSetChanged();
                                    User.updateUserDatabase();
                                    Toasty.success(context, "Removed Successfully!").show();
                                }
                            })
                            .show();
                    // Runs as soon as the confirm dialog opens, before the user picks Delete or
                    // Cancel.
                    notifyDataSetChanged();
                }
            });

            if (fromProfile) {
                // The radio button's parent must be a LinearLayout; hiding it removes the
                // selection control on the profile screen.
                LinearLayout linearLayout = (LinearLayout) radioButton.getParent();
                linearLayout.setVisibility(View.GONE);
            }

            // Hides an empty second address line so it takes no space.
            if(shippingLine2.getText().toString().trim().isEmpty()){
                shippingLine2.setVisibility(View.GONE);
            }

            removeAddress.setVisibility(enableRemove? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * Returns -1 when no address is chosen.
     */
    public static int getSelectedID(){
        return selectedID;
    }
}
