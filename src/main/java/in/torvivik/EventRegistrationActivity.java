/*
 * Collects a registration number and phone number for an event booking, charges the ticket cost
 * through the PayU checkout screen, and stores a successful booking in Firebase. onCreate reads
 * the event, any earlier booking details and that booking's database key from the launching
 * intent. The pay button checks the input, then setParameter fills the shared mPaymentParams, and
 * generateHashFromSDK signs them and hands off to launchSdkUI. The result comes back in
 * onActivityResult under request code 100, which writes a RegistrationData record under
 * Bookings/Events/0 and opens the summary screen. setParameter must run before hashing, because
 * the hashes read the transaction ID, amount and user fields it sets.
 */
package in.torvivik;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.payu.india.Extras.PayUChecksum;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.india.Model.PostData;
import com.payu.india.Payu.Payu;
import com.payu.payuui.Activity.PayUBaseActivity;

import es.dmoral.toasty.Toasty;

import in.torvivik.models.Events;
import in.torvivik.models.RegistrationData;
import in.torvivik.models.User;

import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class EventRegistrationActivity extends AppCompatActivity {

    /**
     * Sent as the PayU key in the payment params, so it is also the key every checksum is computed
     * with; it also prefixes the user credentials.
     */
    private final String merchantKey = "YOUR_PAYU_MERCHANT_KEY";
    /**
     * Set by the pay click and setParameter, then read in onActivityResult to build the summary
     * intent and the stored record; key starts as the booking key passed in and is replaced by a
     * pushed key when absent.
     */
    private String key, regNo, contactNo, transactionID, userID;

    private Events event;

    private PayuConfig payuConfig;
    private PaymentParams mPaymentParams;
    /**
     * Rebuilt for each hash in generateHashFromSDK and calculateHash, so it only ever holds the
     * last checksum built.
     */
    private PayUChecksum checksum;
    /**
     * The same salt goes into the payment hash and into every command hash.
     */
    private final String salt = "YOUR_PAYU_SALT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_registration);

        // PayU setup
        Payu.setInstance(this);
        int environment = 0;
        payuConfig = new PayuConfig();
        payuConfig.setEnvironment(environment);
        // One PaymentParams instance is shared by setParameter, generateHashFromSDK and
        // launchSdkUI; each pay click overwrites its fields.
        mPaymentParams = new PaymentParams();

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // All three extras come from EventsActivity; details and key are present only when the
        // user already has a booking record, and event must be present because setParameter reads
        // its cost and name.
        event = (Events) getIntent().getSerializableExtra("event");
        final RegistrationData registrationData = (RegistrationData) getIntent().getSerializableExtra("details");
        key = getIntent().getStringExtra("key");

        final EditText registrationNumber = findViewById(R.id.registrationNumber);
        final EditText contactNumber = findViewById(R.id.contactNo);

        // Prefills the form from the earlier booking, skipping null or empty values so the fields
        // keep their layout defaults.
        if (registrationData != null) {
            if (registrationData.getRegistrationNo() != null && !registrationData.getRegistrationNo().isEmpty()) {
                registrationNumber.setText(registrationData.getRegistrationNo());
            }
            if (registrationData.getPhoneNumber() != null && !registrationData.getPhoneNumber().isEmpty()) {
                contactNumber.setText(registrationData.getPhoneNumber());
            }
        }

        findViewById(R.id.payNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String regNo = registrationNumber.getText().toString().trim();
                String contact = contactNumber.getText().toString().trim();

                // Both trimmed fields must be non-empty and then exactly 8 and 10 characters long;
                // for example, a 10-digit contact with a 7-character registration number shows
                // Invalid Details.
                if (!regNo.isEmpty() && !contact.isEmpty()) {
                    if (regNo.length() == 8 && contact.length() == 10) {
                        // Kept on the activity because onActivityResult needs them after the PayU
                        // screen returns.
                        EventRegistrationActivity.this.regNo = regNo;
                        EventRegistrationActivity.this.contactNo = contact;

                        // Order matters: the hash step reads the transaction ID, amount and user
                        // fields that setParameter has just written.
                        setParameter(regNo, contact);
                        // Generate Hash from SDK
                        generateHashFromSDK(mPaymentParams, salt);
                    } else {
                        Toasty.error(EventRegistrationActivity.this, "Invalid Details!").show();
                    }
                } else {
                    Toasty.error(EventRegistrationActivity.this, "Please fill each field!").show();
                }
            }
        });

    }

    /**
     * Fills the shared payment params from the event, the signed-in Firebase user and the form
     * input. When the account has no display name, the name falls back to the one in the User
     * singleton. Each call derives a fresh transaction ID from the CRC32 of the user's UID plus
     * the current millisecond time, so repeated clicks give different IDs. That ID is kept without
     * a prefix in transactionID and sent as SSTXN plus the number. udf1 and udf2 carry the
     * registration number and user ID, and the checksum reads the same fields.
     */
    public void setParameter(String regNo, String contactNo) {
        mPaymentParams.setKey(merchantKey);
        mPaymentParams.setAmount(String.valueOf(event.getTicketCost()));
        mPaymentParams.setProductInfo(event.getEventName());

        // Requires a signed-in user, since the following lines dereference the returned user
        // directly.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String email, name;

        name = user.getDisplayName();
        email = user.getEmail();
        userID = user.getUid();

        if ((name == null || name.isEmpty()) && User.getInstance().getUserName() != null && !User.getInstance().getUserName().isEmpty())
            name = User.getInstance().getUserName();

        mPaymentParams.setFirstName(name);
        mPaymentParams.setEmail(email);
        mPaymentParams.setPhone(contactNo);

        // Data to store
        mPaymentParams.setAddress1("Example Institute");
        mPaymentParams.setZipCode("000000");

        // For example, a CRC32 value of 123456 makes transactionID "123456" and the sent ID
        // "SSTXN123456".
        transactionID = calculateCRC32Hash(user.getUid() + System.currentTimeMillis());
        mPaymentParams.setTxnId("SSTXN" + transactionID);
        mPaymentParams.setSurl("https://payu.herokuapp.com/success");
        mPaymentParams.setFurl("https://payu.herokuapp.com/failure");
        // The notify URL is set to the success URL.
        mPaymentParams.setNotifyURL(mPaymentParams.getSurl());
        mPaymentParams.setUdf1(regNo);
        mPaymentParams.setUdf2(userID);
        // udf3 to udf5 are set to empty strings so that the checksum, which reads all five, sees
        // the same values as the params.
        mPaymentParams.setUdf3("");
        mPaymentParams.setUdf4("");
        mPaymentParams.setUdf5("");
        // Credentials take the form key:uid; because they are never "default", generateHashFromSDK
        // also computes the stored-card hashes.
        mPaymentParams.setUserCredentials(merchantKey + ":" + user.getUid());
    }

    /**
     * Computes the payment hash from the transaction fields plus salt, then one hash per PayU
     * command through calculateHash, collecting them in a PayuHashes object that launchSdkUI
     * passes to the checkout screen. A hash is stored only when its PostData code is 0; otherwise
     * that hash stays unset and the flow still continues to launch. The four card commands run
     * only when the credentials differ from "default".
     */
    public void generateHashFromSDK(PaymentParams mPaymentParams, String salt) {
        PayuHashes payuHashes = new PayuHashes();
        PostData postData;

        // Insert Salt needed to generate hash
        checksum = null;
        checksum = new PayUChecksum();
        checksum.setAmount(mPaymentParams.getAmount());
        checksum.setKey(mPaymentParams.getKey());
        checksum.setTxnid(mPaymentParams.getTxnId());
        checksum.setEmail(mPaymentParams.getEmail());
        checksum.setSalt(salt);
        checksum.setProductinfo(mPaymentParams.getProductInfo());
        checksum.setFirstname(mPaymentParams.getFirstName());
        checksum.setUdf1(mPaymentParams.getUdf1());
        checksum.setUdf2(mPaymentParams.getUdf2());
        checksum.setUdf3(mPaymentParams.getUdf3());
        checksum.setUdf4(mPaymentParams.getUdf4());
        checksum.setUdf5(mPaymentParams.getUdf5());

        postData = checksum.getHash();
        if (postData.getCode() == 0) { // ok
            payuHashes.setPaymentHash(postData.getResult());
        }

        // checksum for payment related details
        // var1 should be either user credentials or default
        String var1 = mPaymentParams.getUserCredentials() == null ? "default" : mPaymentParams.getUserCredentials();
        String key = mPaymentParams.getKey();

        if ((postData = calculateHash(key, "payment_related_details_for_mobile_sdk", var1, salt)) != null && postData.getCode() == 0)
            payuHashes.setPaymentRelatedDetailsForMobileSdkHash(postData.getResult());

        // checksum for vas
        if ((postData = calculateHash(key, "vas_for_mobile_sdk", "default", salt)) != null && postData.getCode() == 0)
            payuHashes.setVasForMobileSdkHash(postData.getResult());

        // checksum for getMerchantIbibocodes
        if ((postData = calculateHash(key, "get_merchant_ibibo_codes", "default", salt)) != null && postData.getCode() == 0)
            payuHashes.setMerchantIbiboCodesHash(postData.getResult());

        if (!var1.contentEquals("default")) {
            // checksum for getUserCard
            if ((postData = calculateHash(key, "get_user_cards", var1, salt)) != null && postData.getCode() == 0)
                payuHashes.setStoredCardsHash(postData.getResult());

            // checksum for save user card
            if ((postData = calculateHash(key, "save_user_card", var1, salt)) != null && postData.getCode() == 0)
                payuHashes.setSaveCardHash(postData.getResult());


            // checksum for delete user card
            if ((postData = calculateHash(key, "delete_user_card", var1, salt)) != null && postData.getCode() == 0)
                payuHashes.setDeleteCardHash(postData.getResult());

            // checksum for edit user card
            if ((postData = calculateHash(key, "edit_user_card", var1, salt)) != null && postData.getCode() == 0)
                payuHashes.setEditCardHash(postData.getResult());
        }

        if (mPaymentParams.getOfferKey() != null) {
            postData = calculateHash(key, "offer_key", mPaymentParams.getOfferKey(), salt);
            if (postData.getCode() == 0) {
                payuHashes.setCheckOfferStatusHash(postData.getResult());
            }
        }

        if (mPaymentParams.getOfferKey() != null && (postData = calculateHash(key, "check_offer_status", mPaymentParams.getOfferKey(), salt)) != null && postData.getCode() == 0) {
            payuHashes.setCheckOfferStatusHash(postData.getResult());
        }

        // all hashes are generated, now launch the PayU activity
        launchSdkUI(payuHashes);
    }

    /**
     * Builds a command checksum from just the key, command name, var1 and salt, and returns the
     * SDK's PostData; callers treat code 0 as success, with the hash in its result.
     */
    private PostData calculateHash(String key, String command, String var1, String salt) {
        checksum = null;
        checksum = new PayUChecksum();
        checksum.setKey(key);
        checksum.setCommand(command);
        checksum.setVar1(var1);
        checksum.setSalt(salt);

        return checksum.getHash();
    }

    /**
     * The payment hash must be copied into the params before they are put in the intent; request
     * code 100 is the one onActivityResult matches.
     */
    public void launchSdkUI(PayuHashes payuHashes) {
        mPaymentParams.setHash(payuHashes.getPaymentHash()); // Assign the payment hash

        Intent intent = new Intent(this, PayUBaseActivity.class);
        intent.putExtra("payuConfig", payuConfig);
        intent.putExtra("payment_params", mPaymentParams);
        intent.putExtra("payu_hashes", payuHashes);
        startActivityForResult(intent, 100);
    }

    /**
     * Finishes with the reverse slide animation, the same one the up button uses.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no data intent, is ignored and the user
        // stays on this screen.
        if (requestCode == 100 && data != null) {
            // The raw PayU response is logged, then only checked for the substring success.
            final String response = data.getStringExtra("payu_response");
            Log.e("PayU", response);
            final Intent intent = new Intent(EventRegistrationActivity.this, RegistrationSummaryActivity.class);

            intent.putExtra("regNo", regNo);
            intent.putExtra("contact", contactNo);
            intent.putExtra("transactionID", transactionID);

            // Any response containing success counts as paid; a response that says failure does
            // not contain it and goes to the failed branch.
            if (response.contains("success")) {
                intent.putExtra("status", "success");

                final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                DatabaseReference reference;
                // With no key from EventsActivity, push() creates a new unique child under the
                // event's bookings and its key is kept; with a key, setValue overwrites that
                // earlier booking node.
                if (key == null || key.isEmpty()) {
                    reference = databaseReference.child("Bookings").child("Events").child("0").push();
                    key = reference.getKey();
                }

                Date time = new Date();
                time.setTime(System.currentTimeMillis());
                // Produces "<Month> <day>, <year> / HH:mm" with 24-hour time.
                String currentTimeStamp = getDate() + " / " + DateFormat.format("HH:mm", time);
                RegistrationData registration = new RegistrationData(regNo, contactNo, "success", userID, currentTimeStamp);
                try {
                    // The summary opens only after the write completes successfully, so a paid
                    // booking is shown only once it is stored; otherwise the user gets a toast and
                    // the transaction ID is logged to Crashlytics for tracing.
                    databaseReference.child("Bookings").child("Events").child("0").child(key).setValue(registration).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                startActivity(intent);
                                finish();
                            } else {
                                Toasty.error(EventRegistrationActivity.this, "Something went wrong!").show();
                                Crashlytics.log(100, "Event Payment", "txn " + transactionID);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toasty.error(EventRegistrationActivity.this, "Something went wrong!").show();
                            Crashlytics.log(100, "Event Payment", "txn " + transactionID);
                            Crashlytics.logException(e);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else { // Failed or something else happened
                // A failed payment writes nothing to the database and goes straight to the summary
                // with status failed.
                intent.putExtra("status", "failed");
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1 before mapping to an English month name; the day
     * is not zero-padded, and values come from the device's default time zone.
     */
    private String getDate() {
        String month = "";
        Calendar calendar = Calendar.getInstance();
        switch (calendar.get(Calendar.MONTH) + 1) {
            case 1:
                month = "January";
                break;
            case 2:
                month = "February";
                break;
            case 3:
                month = "March";
                break;
            case 4:
                month = "April";
                break;
            case 5:
                month = "May";
                break;
            case 6:
                month = "June";
                break;
            case 7:
                month = "July";
                break;
            case 8:
                month = "August";
                break;
            case 9:
                month = "September";
                break;
            case 10:
                month = "October";
                break;
            case 11:
                month = "November";
                break;
            case 12:
                month = "December";
                break;
        }
        return (month + " " + calendar.get(Calendar.DATE) + ", " + calendar.get(Calendar.YEAR));
    }

    /**
     * getBytes uses the platform default charset; CRC32 returns an unsigned 32-bit value, so the
     * string is between "0" and "4294967295", at most 10 digits.
     */
    private String calculateCRC32Hash(String hashString) {
        byte[] bytes = hashString.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        long checksumValue = checksum.getValue();
        return String.valueOf(checksumValue);
    }
}
