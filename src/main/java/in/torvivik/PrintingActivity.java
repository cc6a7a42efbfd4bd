/*
 * Collects a printing order: the user picks a color mode, enters the pages for that mode, attaches
 * a document through the system picker and can ask for spiral binding. Submit first passes an
 * hour-of-day gate. It then checks the mode's page fields and that a file is attached, and builds
 * an OrderedItem. If the user has no saved address, a dialog collects and saves one. Otherwise a
 * list dialog lets the user pick an address and forwards the order, its type and the file URI to
 * PaymentActivity. The file URI is written by onActivityResult and read again at submit time.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import in.torvivik.adapter.ShippingDetailsListAdapter;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import java.util.Calendar;

public class PrintingActivity extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult and matched in onActivityResult, so both sides
     * must use this same value.
     */
    private final int RESULT_LOAD_IMAGE = 1;

    private TextView blackPagesText, colorPagesText, fileName;
    private EditText blackPages, colorPages, commentsInput;
    /**
     * Set only by a successful pick in onActivityResult and null until then; submit refuses the
     * order while it is null.
     */
    private Uri uploadedFileUri;
    private RadioButton color, blackWhite, both;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printing);
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Initialize everything
        color = findViewById(R.id.color);
        blackWhite = findViewById(R.id.blackWhite);
        both = findViewById(R.id.both);
        blackPagesText = findViewById(R.id.blackPagesText);
        colorPagesText = findViewById(R.id.colorPagesText);
        colorPages = findViewById(R.id.colorPages);
        blackPages = findViewById(R.id.blackPages);
        fileName = findViewById(R.id.fileUploadState);
        commentsInput = findViewById(R.id.comments);
        final CheckBox spiralBind = findViewById(R.id.spiralBind);
        // Manage checking radio button
        color.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (color.isChecked()) {
                    colorPages.setVisibility(View.VISIBLE);
                    colorPagesText.setVisibility(View.VISIBLE);
                    blackPages.setVisibility(View.GONE);
                    blackPagesText.setVisibility(View.GONE);
                }
            }
        });
        blackWhite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (blackWhite.isChecked()) {
                    colorPages.setVisibility(View.GONE);
                    colorPagesText.setVisibility(View.GONE);
                    blackPages.setVisibility(View.VISIBLE);
                    blackPagesText.setVisibility(View.VISIBLE);
                }
            }
        });
        both.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (both.isChecked()) {
                    colorPages.setVisibility(View.VISIBLE);
                    colorPagesText.setVisibility(View.VISIBLE);
                    blackPages.setVisibility(View.VISIBLE);
                    blackPagesText.setVisibility(View.VISIBLE);
                }
            }
        });
        // Checking color at startup runs its listener, so the form opens with only the color page
        // field visible.
        color.setChecked(true);
        // Upload file
        this.findViewById(R.id.uploadImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/*", "text/*"});
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(i, "Select a document"), RESULT_LOAD_IMAGE);
            }
        });
        // Submitting the Request
        this.findViewById(R.id.submitRequest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Outside service hours checkTime shows its own message and returns false, so
                // nothing below runs.
                if (checkTime()) {
                    // A page string stays null when its mode is not selected; the check below
                    // reads each string only after testing that its mode is checked, so a null one
                    // is never dereferenced.
                    String colorPageNo = null, blackPageNo = null;
                    if (color.isChecked() || both.isChecked()) {
                        colorPageNo = colorPages.getText().toString().trim();
                    }
                    if (blackWhite.isChecked() || both.isChecked()) {
                        blackPageNo = blackPages.getText().toString().trim();
                    }
                    String comments = commentsInput.getText().toString().trim();
                    // The order is valid only when every page field of the selected mode is
                    // non-empty and a file is attached; for example, "both" with color "1-3" and
                    // an empty black field fails and shows the error toast.
                    if (((color.isChecked() && !colorPageNo.isEmpty())
                            || (blackWhite.isChecked() && !blackPageNo.isEmpty())
                            || (both.isChecked() && !colorPageNo.isEmpty() && !blackPageNo.isEmpty()))
                            && uploadedFileUri != null) {
                        // The binding checkbox is read at submit time, and the fourth constructor
                        // argument is passed as null.
                        final OrderedItem orderedItem = new OrderedItem(colorPageNo, blackPageNo, spiralBind.isChecked(), null, comments);
                        // List of shipping addresses for the selection dialog
                        ListView listView = new ListView(PrintingActivity.this);
                        // The theme-aware getColor overload exists only from API 23 (M); older
                        // devices use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            listView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent, getTheme())));
                        } else {
                            listView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                        }
                        listView.setDividerHeight(5);// Set the divider of the list
                        // The adapter wraps the singleton's shipping list, which lets the
                        // no-address branch add to that list and then notify this adapter.
                        final ShippingDetailsListAdapter shippingDetailsListAdapter = new ShippingDetailsListAdapter(PrintingActivity.this,
                                User.getInstance().getShippingDetails(), false, false);
                        listView.setAdapter(shippingDetailsListAdapter);
                        // With no saved address, this branch collects one but does not forward the
                        // order, so the user has to submit again after saving.
                        if (User.getInstance().getShippingDetails().isEmpty()) {
                            // If user have no shipping details available
                            final View inputView = getLayoutInflater().inflate(R.layout.edit_address_layout, null);
                            final EditText customerNameInput = inputView.findViewById(R.id.customerNameInput),
                                    shippingLine1Input = inputView.findViewById(R.id.shippingLine1Input),
                                    shippingLine2Input = inputView.findViewById(R.id.shippingLine2Input),
                                    contactNoInput = inputView.findViewById(R.id.mobileNumber);
                            // The dialog cannot be cancelled by back or by an outside touch, so
                            // only Save or Cancel close it.
                            new MaterialDialog.Builder(PrintingActivity.this).title("Add Shipping Address")
                                    .customView(inputView, true).positiveText("Save").negativeText("Cancel").canceledOnTouchOutside(false)
                                    .cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Name, first address line and contact number are required;
                                    // the second address line may stay empty.
                                    if (!customerNameInput.getText().toString().trim().isEmpty() && !shippingLine1Input.getText().toString().trim().isEmpty()
                                            && !contactNoInput.getText().toString().trim().isEmpty()) {
                                        // Required fields are filled
                                        Toasty.success(PrintingActivity.this, "Shipping Address Saved!").show();
                                        // Create and save address in database
                                        ShippingDetails details = new ShippingDetails(1, customerNameInput.getText().toString().trim(),
                                                shippingLine1Input.getText().toString().trim(),
                                                shippingLine2Input.getText().toString().trim(),
                                                contactNoInput.getText().toString().trim());
                                        // The singleton is updated first, then persisted, then the
                                        // adapter is told that the list it shares has changed.
                                        User.getInstance().addShippingDetails(details);
                                        User.updateUserDatabase();
                                        shippingDetailsListAdapter.notifyDataSetChanged();
                                    } else {
                                        new MaterialDialog.Builder(PrintingActivity.this).title("Red Alert!").
                                                content("Please fill all fields! That's necessary to get your food delivered.")
                                                .positiveText("Okay!").iconRes(R.drawable.ic_warning).show();
                                    }
                                }
                            }).show();
                        } else {
                            // Display them to let user select a address
                            new MaterialDialog.Builder(PrintingActivity.this).title("Select Shipping Address").
                                    customView(listView, false).positiveText("Done").canceledOnTouchOutside(false)
                                    .negativeText("Cancel").onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The adapter holds the chosen row statically, and -1 means
                                    // nothing was picked, which leads to the error toast instead
                                    // of payment.
                                    if (ShippingDetailsListAdapter.getSelectedID() != -1) {
                                        // PaymentActivity receives the order type "printing", the
                                        // OrderedItem and the picked file URI as extras.
                                        Intent intent = new Intent(PrintingActivity.this, PaymentActivity.class);
                                        intent.putExtra("orderType", "printing");
                                        intent.putExtra("order", orderedItem);
                                        intent.putExtra("uploadedFile", uploadedFileUri);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                    } else {
                                        Toasty.error(PrintingActivity.this, "Please select a shipping address!").show();
                                    }
                                }
                            }).show();
                        }
                    }
                    // Show errors
                    else {
                        Toasty.error(PrintingActivity.this, "Please fill each field!").show();
                    }
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results with no URI are ignored, and any
        // earlier file stays selected.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data && data.getData() != null) {
            uploadedFileUri = data.getData();
            // Only a fixed label is shown, not the file's name.
            fileName.setText("File Selected");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen with the same slide animation as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition comes after finish so the animation applies to this exit.
        this.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    private boolean checkTime() {
        // Local hour on a 24-hour clock; the test accepts 11 through 21, so 10:45 gives 10 and is
        // refused, 21:30 gives 21 and is accepted, and 22:00 is refused.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 22 && hour > 10)
            return true;
        else {
            new MaterialDialog.Builder(PrintingActivity.this).title("Message")
                    .content("Our services starts at 11 am and goes on till 10 pm. Please try to order during this period.")
                    .positiveText("Okay!").show();
            return false;
        }
    }
}
