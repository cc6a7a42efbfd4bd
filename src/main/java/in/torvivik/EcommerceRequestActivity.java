/*
 * Collects an e-commerce parcel request and hands it to PaymentActivity. onCreate sets up the
 * payment-mode spinner and the text fields. The upload button launches an image picker whose
 * result arrives in onActivityResult and is stored in uploadedFileUri, which the submit handler
 * later requires. Submit first checks service hours with checkTime, then validates the form and
 * builds an OrderedItem. Next it turns to the shipping addresses held by the User singleton: with
 * none saved it asks for one, otherwise it asks the user to pick one before starting
 * PaymentActivity.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.ShippingDetailsListAdapter;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import java.util.Calendar;

public class EcommerceRequestActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Index 0 is a prompt, not a mode: submission is refused while the spinner still sits on it.
     * The chosen entry's text is what reaches OrderedItem as the payment mode.
     */
    private String[] paymentMode={"Select payment mode", "COD", "Online Payment"};
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the image pick.
     */
    private final int RESULT_LOAD_IMAGE = 1;
    /**
     * Set only by onActivityResult and read on submit; while it is null, the request cannot be
     * submitted.
     */
    private Uri uploadedFileUri;
    /**
     * Kept as a field because onActivityResult, which runs outside onCreate, updates its text.
     */
    private TextView fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecommerce);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, paymentMode);
        // The closed spinner uses the support layout, while the open dropdown rows use the
        // platform's simple dropdown item.
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        final EditText parcelNameInput = findViewById(R.id.parcelName);
        final EditText regIDInput = findViewById(R.id.reg_id);
        final EditText websiteNameInput = findViewById(R.id.websiteName);
        final EditText logisticNameInput = findViewById(R.id.logisticName);
        final EditText orderValueInput = findViewById(R.id.orderValue);
        final EditText commentsInput = findViewById(R.id.comments);
        fileName = findViewById(R.id.fileName);

        findViewById(R.id.uploadImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Choose Message Screenshot"), RESULT_LOAD_IMAGE);
            }
        });

        findViewById(R.id.submitRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside service hours, checkTime shows its own dialog and nothing below runs, so
                // the form is left as typed.
                if (checkTime()) {
                    String parcelName = parcelNameInput.getText().toString().trim();
                    String ecommerceName = websiteNameInput.getText().toString().trim();
                    final String regID = regIDInput.getText().toString().trim();
                    String logisticName = logisticNameInput.getText().toString().trim();
                    String orderValue = orderValueInput.getText().toString().trim();
                    String comments = commentsInput.getText().toString().trim();
                    Log.e("parcelName", parcelName);

                    // Every text field except comments must be non-empty after trimming, the
                    // order value must be a number (a lone "." is not), a screenshot must have
                    // been picked, and the spinner must be past its prompt. Otherwise a single
                    // generic error toast is shown.
                    if (!parcelName.isEmpty() && !ecommerceName.isEmpty() && !regID.isEmpty()
                            && !logisticName.isEmpty() && orderValue.matches("\\d+\\.?\\d*|\\.\\d+")
                            && uploadedFileUri != null
                            && spinner.getSelectedItemPosition() != 0) {

                        // Float.parseFloat turns the order value into the amount, e.g. "499.50"
                        // gives 499.5f; the check above lets only such numbers through.
                        final OrderedItem orderedItem
                                = new OrderedItem(Float.parseFloat(orderValue),
                                parcelName, regID, ecommerceName, logisticName,
                                spinner.getSelectedItem().toString(),
                                null, comments);

                        // The list of saved addresses is built up front, but it is placed into a
                        // dialog only when the user already has at least one address.
                        ListView listView = new ListView(EcommerceRequestActivity.this);
                        // Resources.getColor with a theme exists only from API 23, so older
                        // devices use the deprecated one-argument overload. Either way the divider
                        // is transparent, and only its 5-pixel height adds spacing between rows.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            listView.setDivider(new ColorDrawable(EcommerceRequestActivity.this
                                    .getResources().getColor(android.R.color.transparent,
                                            EcommerceRequestActivity.this.getTheme())));
                        } else {
                            //noinspection deprecation
                            listView.setDivider(new ColorDrawable(EcommerceRequestActivity.this
                                    .getResources().getColor(android.R.color.transparent)));
                        }
                        listView.setDividerHeight(5);
                        final ShippingDetailsListAdapter shippingDetailsListAdapter = new ShippingDetailsListAdapter(EcommerceRequestActivity.this,
                                User.getInstance().getShippingDetails(),
                                false, false);
                        listView.setAdapter(shippingDetailsListAdapter);

                        // With no saved address, the user is asked to add one instead. Saving it
                        // does not move on to payment, so the request must be submitted again to
                        // reach the address picker.
                        if (User.getInstance().getShippingDetails().isEmpty()) {
                            View inputView = getLayoutInflater().inflate(R.layout.edit_address_layout, null);
                            final EditText customerNameInput = inputView.findViewById(R.id.customerNameInput);
                            final EditText shippingLine1Input = inputView.findViewById(R.id.shippingLine1Input);
                            final EditText shippingLine2Input = inputView.findViewById(R.id.shippingLine2Input);
                            final EditText contactNoInput = inputView.findViewById(R.id.mobileNumber);
                            // cancelable(false) and canceledOnTouchOutside(false) mean only the
                            // Save or Cancel buttons close this dialog.
                            new MaterialDialog.Builder(EcommerceRequestActivity.this)
                                    .title("Add Shipping Address")
                                    .customView(inputView, true)
                                    .positiveText("Save")
                                    .negativeText("Cancel")
                                    .canceledOnTouchOutside(false)
                                    .cancelable(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Name, first address line and contact number are
                                            // required; the second line is optional. They are
                                            // tested trimmed, and every value is stored trimmed.
                                            if (!customerNameInput.getText().toString().trim().isEmpty()
                                                    && !shippingLine1Input.getText().toString().trim().isEmpty()
                                                    && !contactNoInput.getText().toString().trim().isEmpty()) {
                                                Toasty.success(EcommerceRequestActivity.this, "Shipping Address Saved!").show();
                                                ShippingDetails shippingDetails = new ShippingDetails(1,
                                                        customerNameInput.getText().toString().trim(),
                                                        shippingLine1Input.getText().toString().trim(),
                                                        shippingLine2Input.getText().toString().trim(),
                                                        contactNoInput.getText().toString().trim());
                                                // The new address is added to the User singleton,
                                                // User.updateUserDatabase is called, and the adapter
                                                // is told to redraw its rows.
                                                User.getInstance().addShippingDetails(shippingDetails);
                                                User.updateUserDatabase();
                                                shippingDetailsListAdapter.notifyDataSetChanged();
                                            } else {
                                                // A missing field shows this warning dialog instead,
                                                // and nothing is saved.
                                                new MaterialDialog.Builder(EcommerceRequestActivity.this)
                                                        .title("Red Alert!")
                                                        .content("Please fill all fields! That's necessary to get your food delivered.")
                                                        .positiveText("Okay!")
                                                        .iconRes(R.drawable.ic_warning)
                                                        .show();
                                            }
                                        }
                                    }).show();
                        } else {
                            // Done checks the adapter's selection; Cancel, or Done with no
                            // selection, leaves the user on this screen.
                            new MaterialDialog.Builder(EcommerceRequestActivity.this)
                                    .title("Select Shipping Address")
                                    .customView(listView, false)
                                    .positiveText("Done")
                                    .canceledOnTouchOutside(false)
                                    .negativeText("Cancel")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // getSelectedID is static on the adapter class, and -1
                                            // means no row has been chosen.
                                            if (ShippingDetailsListAdapter.getSelectedID() != -1) {
                                                // PaymentActivity receives the order type
                                                // "ecommerceReq", the OrderedItem and the screenshot
                                                // Uri. This putExtra call only compiles if
                                                // OrderedItem is Serializable or Parcelable; Uri is
                                                // Parcelable.
                                                Intent orderNow = new Intent(EcommerceRequestActivity.this, PaymentActivity.class);
                                                orderNow.putExtra("orderType", "ecommerceReq");
                                                orderNow.putExtra("order", orderedItem);
                                                orderNow.putExtra("uploadedFile", uploadedFileUri);
                                                startActivity(orderNow);
                                                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                                            } else {
                                                Toasty.error(EcommerceRequestActivity.this, "Please select a shipping address!").show();
                                            }
                                        }
                                    }).show();
                        }
                    } else {
                        Toasty.error(EcommerceRequestActivity.this, "Please fill each field!").show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no return inside the case, so after finishing, the call still falls
                // through to the superclass handler.
                EcommerceRequestActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for this request code that carries a content Uri is accepted; a
        // cancelled picker keeps any earlier selection.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null  && data.getData() != null) {
            uploadedFileUri = data.getData();
            // Only a generic label is shown, not the file's name.
            fileName.setText("File Selected");
        }
    }

    @Override
    public void onBackPressed() {
        EcommerceRequestActivity.this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    // Check time before placing order.
    private boolean checkTime() {
        // Reads a fresh Calendar for the device's local hour of day, from 0 to 23.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Both bounds are strict, so only hours 11 through 21 pass. At 10:59 the hour is 10 and
        // the order is refused; at 21:59 it is 21 and passes; at 22:00 it is refused. This matches
        // the 11 am to 10 pm message.
        if (hour < 22 && hour > 10) {
            return true;
        } else {
            new MaterialDialog.Builder(this)
                    .title("Message")
                    .content("Our services starts at 11 am and goes on" +
                            " till 10 pm. Please try to order during this period.")
                    .positiveText("Okay!")
                    .show();
            // Returning false makes the submit handler skip validation and the whole request.
            return false;
        }
    }
}
