/*
 * Runs a two-step checkout screen: first the cart items from ProductListAdapter with their summed
 * price, then the user's saved shipping addresses in the same ListView. The boolean cartPage
 * records the step, and the proceed button reads it to either switch the list to addresses or open
 * PaymentActivity. New addresses go into the local list, the shared User object and the Firebase
 * "Users" node. Ordering and pre-ordering are gated by the current hour through checkTime, and
 * pre-orders also check the picked hour.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import in.torvivik.adapter.CartListAdapter;
import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.adapter.ShippingDetailsListAdapter;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The page of the app which asks for shipping address and proceed to payment page.
 */
public class MyCartActivity extends AppCompatActivity {

    // set true if cart page is set. False if Shipping address page is set
    private boolean cartPage = true;

    // UI components
    @SuppressLint("StaticFieldLeak")
    private static TextView totalPrice;
    /**
     * Toggled by proceedButton so the heading names the current step.
     */
    private TextView activityTitle;
    private Button proceedButton;
    private ListView cartListView;
    /**
     * Set visible only when the screen moves to the address step.
     */
    private ImageButton addAddressButton;

    // Database reference declaration
    private DatabaseReference databaseReference;

    // variables to store shipping details of user
    private ArrayList<ShippingDetails> shippingDetailsArrayList;
    /**
     * Wraps shippingDetailsArrayList, so edits to that list show after notifyDataSetChanged.
     */
    private ShippingDetailsListAdapter shippingListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cartListView = findViewById(R.id.cartListView);
        totalPrice = findViewById(R.id.totalPrice);
        proceedButton = findViewById(R.id.proceed);
        activityTitle = findViewById(R.id.activityTitle);

        // Created once here and reused by both the add-address dialog and the proceed button,
        // which clear and refill it.
        shippingDetailsArrayList = new ArrayList<>();
        shippingListAdapter = new ShippingDetailsListAdapter(MyCartActivity.this, shippingDetailsArrayList, false, true);

        addAddressButton = findViewById(R.id.addAddress);

        findViewById(R.id.orderNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyCartActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });

        // Root of the database; used only to write the user node after an address is added.
        databaseReference = FirebaseDatabase.getInstance().getReference();

        final LinearLayout emptyCartLayout = findViewById(R.id.emptyCartLayout);
        final Button pre_order = findViewById(R.id.pre_order);

        if (getSupportActionBar() != null) {
            // Configure the action bar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // get cart details and fill it
        final ArrayList<OrderedItem> orderedItems = ProductListAdapter.getOrderedItems();
        // A null cart is treated like an empty one: no adapter is set and proceeding is disabled.
        if (orderedItems == null || orderedItems.isEmpty()) {
            emptyCartLayout.setVisibility(View.VISIBLE);
            proceedButton.setEnabled(false);
            cartListView.setVisibility(View.GONE);
            // Safe with null because updateTotalAmount prints 0.0 for null or empty lists.
            updateTotalAmount(orderedItems);
        } else {
            // The adapter gets the same list object that onChanged later sums, so the total
            // follows whatever that list holds when the adapter notifies.
            final CartListAdapter cartListAdapter = new CartListAdapter(getApplicationContext(), orderedItems);
            cartListView.setAdapter(cartListAdapter);
            updateTotalAmount(orderedItems);
            DataSetObserver dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Runs on every notifyDataSetChanged from the cart adapter, keeping the total
                    // and the empty-cart view in step with the list.
                    updateTotalAmount(orderedItems);
                    if (cartListAdapter.isEmpty()) {
                        emptyCartLayout.setVisibility(View.VISIBLE);
                        proceedButton.setEnabled(false);
                        cartListView.setVisibility(View.GONE);
                    } else {
                        // Only restores the list view when it had been hidden, i.e. after the cart
                        // emptied and then gained items again.
                        if (cartListView.getVisibility() == View.GONE) {
                            emptyCartLayout.setVisibility(View.GONE);
                            cartListView.setVisibility(View.VISIBLE);
                        }
                        proceedButton.setEnabled(true);
                    }
                }
            };
            cartListAdapter.registerDataSetObserver(dataSetObserver);
        }

        // show a dialog for adding a new address if add address button is clicked
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflate the view in which the user enters shipping details
                View dialogView = getLayoutInflater().inflate(R.layout.edit_address_layout, null);

                // Initialize the text box to accept customer name
                final EditText customerNameInput = dialogView.findViewById(R.id.customerNameInput);

                // Initialize the text box to accept shipping address
                final EditText shippingLine1Input = dialogView.findViewById(R.id.shippingLine1Input);

                // Initialize the text box to accept shipping address line 2
                final EditText shippingLine2Input = dialogView.findViewById(R.id.shippingLine2Input);

                // Initialize the text box to contact number
                final EditText contactNoInput = dialogView.findViewById(R.id.mobileNumber);

                // Initialize the dialog
                new MaterialDialog.Builder(MyCartActivity.this)
                        .title("Edit Shipping Address")
                        .customView(dialogView, true)
                        .positiveText("Save")
                        .neutralText("Cancel")
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                if (!customerNameInput.getText().toString().trim().isEmpty() && !shippingLine1Input.getText().toString().trim().isEmpty()
                                        && !contactNoInput.getText().toString().trim().isEmpty()) {
                                    // a new address gets an id above every saved one, so that ids stay unique after removals
                                    int shippingID = 0;
                                    // With saved ids 0 and 3 the loop gives max(0,1)=1, then
                                    // max(1,4)=4, so the new id is 4; with no saved addresses it
                                    // stays 0.
                                    for (ShippingDetails saved : User.getInstance().getShippingDetails())
                                        shippingID = Math.max(shippingID, saved.getShippingID() + 1);
                                    ShippingDetails shippingDetails = new ShippingDetails(shippingID,
                                            customerNameInput.getText().toString().trim(),
                                            shippingLine1Input.getText().toString().trim(),
                                            shippingLine2Input.getText().toString().trim(),
                                            contactNoInput.getText().toString().trim());
                                    shippingDetailsArrayList.add(shippingDetails);
                                    // Setting the adapter here replaces the one-line placeholder
                                    // shown when no address was saved, so the new address appears
                                    // at once.
                                    cartListView.setAdapter(shippingListAdapter);
                                    shippingListAdapter.notifyDataSetChanged();
                                    User.getInstance().addShippingDetails(shippingDetails);
                                    // Writes the whole User object to Users/<userID>, overwriting
                                    // that node with the in-memory copy including the new address.
                                    databaseReference.child("Users").child(User.getInstance().getUserID()).setValue(User.getInstance());
                                } else {
                                    // show a warning dialog
                                    new MaterialDialog.Builder(MyCartActivity.this)
                                            .title("Red Alert!")
                                            .content("Please fill all fields! That's necessary to get your food delivered.")
                                            .positiveText("Okay!")
                                            .iconRes(R.drawable.ic_warning)
                                            .show();
                                }
                            }
                        })
                        .show();
            }
        });

        // perform the needed action based on which step. If step one make page 2 else make payment
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the address step the placeholder adapter has one row, so this passes; the
                // empty shippingDetailsArrayList check below then blocks payment.
                if (!cartListView.getAdapter().isEmpty()) {
                    // First press: refill the list from the User's saved addresses and switch the
                    // screen to the address step.
                    if (cartPage) {
                        // clear the list first
                        shippingDetailsArrayList.clear();

                        // User has already provided shipping details. Show it in the list
                        if (User.getInstance().getShippingDetails() != null)
                            shippingDetailsArrayList.addAll(User.getInstance().getShippingDetails());

                        // show the saved addresses if there are any
                        if (!shippingDetailsArrayList.isEmpty()) {
                            cartListView.setAdapter(shippingListAdapter);
                            cartListView.requestLayout();
                            shippingListAdapter.notifyDataSetChanged();
                        } else {
                            // show a warning to ask for address
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MyCartActivity.this, android.R.layout.simple_list_item_1);
                            arrayAdapter.add("Please add a shipping address to get your order delivered!");
                            cartListView.setAdapter(arrayAdapter);
                            arrayAdapter.notifyDataSetChanged();
                        }
                        // Change the screen to choose shipping address
                        activityTitle.setText("Select Shipping Address");
                        // From now on the same button leads to payment instead of switching
                        // screens.
                        cartPage = false;
                        proceedButton.setText(R.string.place_order);
                        addAddressButton.setVisibility(View.VISIBLE);
                        pre_order.setVisibility(View.VISIBLE);
                        // and hide the total label
                        findViewById(R.id.totalLabel).setVisibility(View.GONE);
                    } else {
                        // Shipping address is chosen, do the payment now.. (Wohooo!)
                        if (!shippingDetailsArrayList.isEmpty() && checkTime()) {
                            Intent intent = new Intent(MyCartActivity.this, PaymentActivity.class);
                            intent.putExtra("orderType", "food");
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                        }
                    }
                }
            }
        });

        pre_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same address and opening-hour checks as ordering apply before the time
                // picker opens.
                if (!shippingDetailsArrayList.isEmpty() && checkTime()) {

                    // Opens at 00:00 in 12-hour display; the listener does the validation.
                    final TimePickerDialog mTimePicker = new TimePickerDialog(MyCartActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                            Log.e("Time", selectedHour + ":" + selectedMinute);
                            Calendar mcurrentTime = Calendar.getInstance();
                            mcurrentTime.setTimeInMillis(System.currentTimeMillis());
                            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                            int minHour = hour;
                            // Accepts only hours later than the current hour and from 12 to 21;
                            // e.g. at 13:40 picking 15:30 passes, while 13:55 or 22:00 fails.
                            // Minutes are not checked.
                            if (selectedHour > minHour && selectedHour < 22 && selectedHour > 11) {
                                Intent intent = new Intent(MyCartActivity.this, PaymentActivity.class);
                                intent.putExtra("orderType", "food");
                                // Pads single digits with a leading zero, so 14 and 5 become
                                // "14:05".
                                intent.putExtra("preOrderTime", (selectedHour < 10 ? "0" + selectedHour : selectedHour) + ":" + (selectedMinute < 10 ? "0" + selectedMinute : selectedMinute));
                                startActivity(intent);
                                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                            } else {
                                new MaterialDialog.Builder(MyCartActivity.this)
                                        .title("Message")
                                        .content("Please select a time of after 1 hour and the time should be between 11 am and 10 pm")
                                        .positiveText("Okay")
                                        .show();
                            }
                        }
                    }, 0, 0, false);
                    mTimePicker.show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen with the reverse slide animation, like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closing instead of default back handling lets the exit use the reverse slide animation.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    /**
     * Updates total amount.
     * Adds price of all items in cart to generate the total.
     *
     * @param orderedItems ordered items list
     */
    @SuppressLint("SetTextI18n")
    public static void updateTotalAmount(ArrayList<OrderedItem> orderedItems) {
        // Static so it can be called without an activity instance; it writes to the static
        // totalPrice, so onCreate must have run first or the call has no view to update.
        float total = 0.0f;
        if (orderedItems != null && !orderedItems.isEmpty()) {
            // Sums each item's own total price; e.g. items of 120.5 and 80 give 200.5.
            for (OrderedItem orderedItem : orderedItems)
                total += orderedItem.getTotalPrice();
        } else {
            total = 0.0f;
        }
        // Prefixes the rupee sign to the float's default string form, e.g. "₹ 200.5" or "₹ 0.0"
        // for an empty cart.
        totalPrice.setText("\u20B9 " + total);
    }

    /**
     * Returns true when the current hour is from 11 to 21 inclusive; otherwise shows the
     * service-hours dialog and returns false, so callers only need to test the result.
     */
    private boolean checkTime() {

        Calendar mcurrentTime = Calendar.getInstance();
        mcurrentTime.setTimeInMillis(System.currentTimeMillis());
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);

        // At 10:59 the hour is 10 and fails; at 21:59 it is 21 and passes; 22:00 fails.
        if (hour < 22 && hour > 10) {
            return true;
        } else {
            new MaterialDialog.Builder(this)
                    .title("Message")
                    .content("Our services starts at 11 am and goes on till 10 pm. Please try to order during this period.")
                    .positiveText("Okay!")
                    .show();
            return false;
        }
    }
}
