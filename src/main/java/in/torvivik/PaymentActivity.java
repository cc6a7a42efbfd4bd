/*
 * Lets the user pick a payment method for a food, ecommerceReq or printing order, then numbers the
 * order, stores it and shows it. onCreate reads the order type from the intent and starts
 * fetchDeliveryCharges, which fills charges and the amount text from the database. A payment click
 * goes through initiateOrder, which builds orderSummary. Cash and paytmPay go straight to
 * processOrder, while card and net banking go out through launchPayU and come back through
 * onActivityResult. processOrder takes the next order ID in a database transaction, finishOrder
 * writes the order, uploading the attached file first for ecommerceReq and printing, and
 * finishActivity opens OrderSummaryActivity.
 */
package in.torvivik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.payu.india.Extras.PayUChecksum;
import com.payu.india.Model.PaymentParams;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Model.PayuHashes;
import com.payu.india.Model.PostData;
import com.payu.payuui.Activity.PayUBaseActivity;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.adapter.RateListAdapter;
import in.torvivik.adapter.ShippingDetailsListAdapter;
import in.torvivik.models.Encryptor;
import in.torvivik.models.Location;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.RateList;
import in.torvivik.models.RateListItem;
import in.torvivik.models.User;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles clicks on the payment headers and options itself; the rate list button gets its own
 * listener in onCreate.
 */
public class PaymentActivity extends AppCompatActivity implements View.OnClickListener{

    private DatabaseReference databaseReference;
    private FirebaseUser firebaseUser;
    private StorageReference storageReference;
    /**
     * Built in initiateOrder and then shared by processOrder, finishOrder, launchPayU,
     * onActivityResult and the upload callbacks.
     */
    private OrderSummary orderSummary;
    /**
     * One of "food", "ecommerceReq" or "printing"; it picks both how charges are fetched and how
     * the order is finished.
     */
    private String orderType;
    // -1 until the delivery charges are read; a free-delivery tier gives 0
    private float charges = -1;
    /**
     * Set from the intent only for ecommerceReq and printing orders; finishOrder needs it to
     * upload the file before the order is written.
     */
    private Uri uploadedFileUri;
    private MaterialDialog preparingDialog,pleaseWaitDialog;
    private TextView payingAmount;
    private LinearLayout onlinePayOptions,onDeliveryPayOptions;
    private ImageView onlineArrow,onDeliveryArrow;
    /**
     * Copied onto the summary only for food orders, and only when it holds more than whitespace.
     */
    private String preOrderTime;
    /**
     * Filled only by the food path of fetchDeliveryCharges, so the rate list button does nothing
     * for the other order types.
     */
    private RateList rateList;
    /**
     * Goes into the PayU payment params and into the checksum input.
     */
    private final String merchantKey = "YOUR_PAYU_MERCHANT_KEY";
    /**
     * Goes only into the checksum that produces the payment hash; it is never set on the params
     * sent to PayU.
     */
    private final String salt = "YOUR_PAYU_SALT";

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: orderType and both dialogs must exist before fetchDeliveryCharges
        // runs, because that method reads orderType and shows pleaseWaitDialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        storageReference = FirebaseStorage.getInstance().getReference();
        findViewById(R.id.onDeliveryPay).setOnClickListener(this);
        findViewById(R.id.onlinePay).setOnClickListener(this);
        findViewById(R.id.paytmPay).setOnClickListener(this);
        findViewById(R.id.cashPay).setOnClickListener(this);
        findViewById(R.id.cardPay).setOnClickListener(this);
        findViewById(R.id.netBankingPay).setOnClickListener(this);
        payingAmount = findViewById(R.id.payingAmount);
        // A missing extra leaves orderType null, and the switch on it in fetchDeliveryCharges
        // would then throw.
        orderType = getIntent().getStringExtra("orderType");
        preOrderTime=  getIntent().getStringExtra("preOrderTime");
        onlinePayOptions = findViewById(R.id.onlinePayOptions);
        onDeliveryPayOptions = findViewById(R.id.onDeliveryPayOptions);
        onDeliveryArrow = findViewById(R.id.onDeliveryArrow);
        onlineArrow = findViewById(R.id.onlineArrow);

        // progress dialog shown while the order is being prepared
        preparingDialog = new MaterialDialog.Builder(this)
                .content("Preparing your order!\nPlease don't close the app.")
                .progress(true,360)
                .canceledOnTouchOutside(false)
                .cancelable(false).build();

        // Please wait dialog
        pleaseWaitDialog = new MaterialDialog.Builder(this)
                .content("Please wait!.")
                .progress(true,360)
                .canceledOnTouchOutside(false)
                .cancelable(false).build();

        // makes toolbar visible instead of actionBar
        //noinspection ConstantConditions
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Runs asynchronously; until one of its callbacks stores a value, charges stays at -1.
        fetchDeliveryCharges();
        findViewById(R.id.rateList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed, because the rate list is set only after the food rate
                // lookup has finished.
                if(rateList != null && rateList.getRateListItems() != null) {
                    View customView = LayoutInflater.from(PaymentActivity.this).inflate(R.layout.layout_rate_list, null, false);
                    ListView rateListView = customView.findViewById(R.id.rateListView);
                    RateListAdapter adapter = new RateListAdapter(PaymentActivity.this,R.layout.rate_list_item,rateList.getRateListItems());
                    rateListView.setAdapter(adapter);
                    new MaterialDialog.Builder(PaymentActivity.this)
                            .title("Rate List")
                            .customView(customView,false)
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .positiveText("Okay!")
                            .show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Uses the same exit animation as onBackPressed, so the toolbar arrow and the back key
            // leave the screen the same way.
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
        }
        return super.onOptionsItemSelected(item);
    }

     // finishes current activity and returns to previous active activity.
     @Override
     public void onBackPressed() {
         finish();
         overridePendingTransition(R.anim.in_from_left,R.anim.out_from_right);
     }

    // manages the visibility of payment options contents and their related small arrows.
    @Override
    public void onClick(View v) {
        // The two group headers only expand or collapse their option lists; the four payment
        // options all lead to initiateOrder with their view ID.
        switch (v.getId()){
            case R.id.onlinePay:
                // Each click flips GONE to VISIBLE or back and swaps the arrow to match, so any
                // state other than GONE counts as open.
                if (onlinePayOptions.getVisibility() == View.GONE){
                    onlinePayOptions.setVisibility(View.VISIBLE);
                    onlineArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else{
                    onlinePayOptions.setVisibility(View.GONE);
                    onlineArrow.setImageResource(R.drawable.ic_arrow_right);
                }
                break;
            case R.id.onDeliveryPay:
                if (onDeliveryPayOptions.getVisibility() == View.GONE){
                    onDeliveryPayOptions.setVisibility(View.VISIBLE);
                    onDeliveryArrow.setImageResource(R.drawable.ic_arrow_down);
                }
                else{
                    onDeliveryPayOptions.setVisibility(View.GONE);
                    onDeliveryArrow.setImageResource(R.drawable.ic_arrow_right);
                }
                break;
            case R.id.cashPay:
                initiateOrder(R.id.cashPay);
                break;
            case R.id.paytmPay:
                initiateOrder(R.id.paytmPay);
                break;
            case R.id.cardPay:
                initiateOrder(R.id.cardPay);
                break;
            case R.id.netBankingPay:
                initiateOrder(R.id.netBankingPay);
                break;
        }
    }

    // this method builds alert dialog asking if user wants to place the order with selected payment option.
    public void initiateOrder(final int payID){
        new MaterialDialog.Builder(this)
                .title("Place Order?")
                .content("You have selected "+orderPaymentType(payID)+" as payment option.")
                .positiveText("Yes").negativeText("No")
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                preparingDialog.show();
                User user = User.getInstance();
                Date date = new Date();
                // The timestamp takes the form "<month name> <day>, <year> / HH:mm", using getDate
                // for the date part and a 24-hour clock for the time.
                date.setTime(System.currentTimeMillis());
                String timeStamp = getDate()+" / "+DateFormat.format("HH:mm",date);
                // A food order takes its items from ProductListAdapter's shared list and the
                // shipping address from the row selected in ShippingDetailsListAdapter.
                if(orderType.equals("food")){
                    orderSummary = new OrderSummary(0,User.getInstance().getUserID(),user.getShippingDetail(ShippingDetailsListAdapter.getSelectedID()),ProductListAdapter.getOrderedItems(),orderPaymentType(payID),null,orderType,timeStamp,String.valueOf(generateOTP()),"pending", charges);
                    if(preOrderTime != null && !preOrderTime.trim().isEmpty()) {
                        orderSummary.setPreOrder(preOrderTime);
                    }
                }
                else if(orderType.matches("ecommerceReq|printing")){
                    ArrayList<OrderedItem> orderedItems = new ArrayList<>();
                    // Ecommerce and printing orders carry a single item from the intent, wrapped
                    // in a one-element list.
                    OrderedItem orderedItem = (OrderedItem) getIntent().getSerializableExtra("order");
                    orderedItems.add(orderedItem);
                    uploadedFileUri = getIntent().getParcelableExtra("uploadedFile");
                    orderSummary = new OrderSummary(0,User.getInstance().getUserID(),user.getShippingDetail(ShippingDetailsListAdapter.getSelectedID()),orderedItems,orderPaymentType(payID),null,orderType,timeStamp,String.valueOf(generateOTP()),"pending", charges);
                }
                orderSummary.setOrderedFrom("app");
                // Cash and paytmPay are treated as paid on the spot and marked success right away;
                // card and net banking get their status later from onActivityResult.
                if(payID == R.id.cashPay || payID == R.id.paytmPay){
                    orderSummary.setOrderStatus("success");
                    processOrder();
                }
                else{
                    // The progress dialog is dismissed before leaving for PayU; finishOrder shows
                    // it again once an order ID has been taken.
                    preparingDialog.dismiss();
                    launchPayU(payID);
                }
            }
        }).show();
    }

    // card and net banking are paid through PayU, whose answer reaches onActivityResult.
    private void launchPayU(int payID){
        PaymentParams params = new PaymentParams();
        params.setKey(merchantKey);
        // The amount is whatever OrderSummary.calculateTotalAmount returns, written as a string,
        // and the same string goes into the checksum.
        params.setAmount(String.valueOf(orderSummary.calculateTotalAmount()));
        params.setProductInfo(orderType);
        params.setFirstName(User.getInstance().getUserName());
        params.setEmail(firebaseUser.getEmail());
        params.setPhone(User.getInstance().getPhoneNumber());
        // The transaction ID is "SSTXN" followed by the current epoch milliseconds, so a call at
        // 1700000000000 ms gives "SSTXN1700000000000".
        params.setTxnId("SSTXN" + System.currentTimeMillis());
        params.setSurl("https://payu.herokuapp.com/success");
        params.setFurl("https://payu.herokuapp.com/failure");
        // udf1 holds the payment label and udf2 the Firebase user ID; the checksum has to include
        // the same udf values as the params.
        params.setUdf1(orderPaymentType(payID));
        params.setUdf2(firebaseUser.getUid());
        params.setUdf3("");
        params.setUdf4("");
        params.setUdf5("");
        PayUChecksum checksum = new PayUChecksum();
        checksum.setKey(params.getKey());
        checksum.setTxnid(params.getTxnId());
        checksum.setAmount(params.getAmount());
        checksum.setProductinfo(params.getProductInfo());
        checksum.setFirstname(params.getFirstName());
        checksum.setEmail(params.getEmail());
        // The salt is given only to the checksum, which combines it with the copied params to
        // produce the hash.
        checksum.setSalt(salt);
        checksum.setUdf1(params.getUdf1());
        checksum.setUdf2(params.getUdf2());
        checksum.setUdf3(params.getUdf3());
        checksum.setUdf4(params.getUdf4());
        checksum.setUdf5(params.getUdf5());
        PayuHashes payuHashes = new PayuHashes();
        PostData postData = checksum.getHash();
        // The hash is copied only when getHash reports code 0; any other code leaves payuHashes
        // without a payment hash set here.
        if (postData.getCode() == 0) {
            payuHashes.setPaymentHash(postData.getResult());
        }
        params.setHash(payuHashes.getPaymentHash());
        // The transaction ID is saved on the summary before the launch, so the stored order can be
        // matched to the PayU transaction.
        orderSummary.setTransactionID(params.getTxnId());
        PayuConfig payuConfig = new PayuConfig();
        payuConfig.setEnvironment(0);
        Intent intent = new Intent(this, PayUBaseActivity.class);
        intent.putExtra("payuConfig", payuConfig);
        intent.putExtra("payment_params", params);
        intent.putExtra("payu_hashes", payuHashes);
        // Request code 100 is the value that onActivityResult checks for.
        startActivityForResult(intent, 100);
    }

    // returns particular type of payment option according to paymentID.
    private String orderPaymentType(int payID) {
        // Any ID other than the four payment options returns null.
        String orderPayType = null;
        switch (payID){
            case R.id.cashPay:
                orderPayType = "Cash";
                break;
            case R.id.cardPay:
                orderPayType = "Card";
                break;
            case R.id.netBankingPay:
                orderPayType = "Net Banking";
                break;
            case R.id.paytmPay:
                orderPayType = "Paytm";
                break;
        }
        return orderPayType;
    }

    // responsible for managing currentOrderID recorded in Firebase
    private void processOrder(){
        // A negative charges value means no delivery charge was ever read, because the fetch
        // failed or has not finished yet, so the order is not numbered.
        if(orderSummary == null || charges < 0){
            errorOccurred();
        }
        else{
            // A transaction keeps two concurrent orders from getting the same ID: the stored
            // counter is read and raised in one step.
            databaseReference.child("Xtras").child("currentOrderID")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            Integer currentOrderID = mutableData.getValue(Integer.class);
                            // With no counter stored yet, the first order gets ID 1.
                            if(currentOrderID == null){
                                mutableData.setValue(1);
                                orderSummary.setOrderID(1);
                            }
                            else if(currentOrderID == 0){
                                processOrder();
                                return Transaction.abort();
                            }
                            else{
                                // Example: a stored counter of 41 becomes 42, and this order gets
                                // ID 42.
                                mutableData.setValue(currentOrderID+1);
                                orderSummary.setOrderID(currentOrderID+1);
                            }
                            return Transaction.success(mutableData);
                        }
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed,DataSnapshot dataSnapshot) {
                            // an abort without error was handed to processOrder() again in doTransaction
                            if(committed){
                                // At this point orderSummary holds the ID that was committed.
                                finishOrder();
                            }
                            else if(databaseError != null){
                                errorOccurred();
                            }
                        }
                    });
        }
    }

    // responsible for uploading order to firebase
    private void finishOrder(){
        // It may already be showing after a cash order, but after a PayU return or an upload retry
        // it has been dismissed.
        if(!preparingDialog.isShowing()){
            preparingDialog.show();
        }
        // The ID is recorded on the user before the order itself is written, and this happens
        // again on every upload retry.
        User.getInstance().addOrder(orderSummary.getOrderID());
        User.updateUserDatabase();
        switch(orderType){
            case "food":
                // Food orders have no file, so the summary is written under Orders/<orderID>
                // straight away.
                databaseReference.child("Orders").child(String.valueOf(orderSummary.getOrderID())).setValue(orderSummary);
                // The extra checks keep dismiss from being called on a window that is closing or
                // gone.
                if(preparingDialog != null && preparingDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                    preparingDialog.dismiss();
                }
                finishActivity();
                break;
            case "ecommerceReq":
                // The string is the storage folder the file goes to; the order is written only
                // after the upload succeeds.
                uploadFileAndPlaceOrder("Ecommerce Screenshots");
                break;
            case "printing":
                uploadFileAndPlaceOrder("Printing Files");
                break;
        }
    }

    // responsible for finishing PaymentActivity and is called when order processes finishes successfully.
    private void finishActivity(){
        Intent intent = new Intent(this,OrderSummaryActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back from the
        // summary can't return to this payment screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Summary",orderSummary);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 100 with data counts; cancelling PayU with no data, or
        // losing orderSummary, leaves no order written.
        if (requestCode == 100 && data != null && orderSummary != null) {
            String response = data.getStringExtra("payu_response");
            // Any response containing "success" marks the order successful; every other response,
            // including a null one, marks it "failed", and either way the order is still numbered
            // and stored.
            orderSummary.setOrderStatus(response != null && response.contains("success") ? "success" : "failed");
            processOrder();
        }
    }

    // generates a random OTP below 1000 and returns it.
    private int generateOTP(){
        // Gives 0 to 999; the value is later turned into text without zero padding, so 7 becomes
        // "7".
        return new SecureRandom().nextInt(1000);
    }

    // handles uploading of file and further processes depending on success or failure of file upload.
    private void uploadFileAndPlaceOrder(final String filePath){
        if(uploadedFileUri != null) {
            try{
                // Asks the content provider for the file's display name so its extension can be
                // kept.
                Cursor returnCursor = getContentResolver().query(uploadedFileUri, null, null, null, null);
                int indexOfImageName = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                String filename = returnCursor.getString(indexOfImageName);
                returnCursor.close();
                // The stored name is the SHA1 of UID plus current millis, followed by the last
                // extension: "scan.v2.pdf" gives hash+".pdf", and a name without a dot gives just
                // the hash.
                final String imageName = Encryptor.SHA1(firebaseUser.getUid()+String.valueOf(System.currentTimeMillis()))+(filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "");
                storageReference.child(filePath).child(imageName).putFile(uploadedFileUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        preparingDialog.dismiss();
                        // Only the first item gets the file name, which fits the one-item list
                        // built in initiateOrder.
                        orderSummary.getOrderedItems().get(0).setUploadedFileName(imageName);
                        // The order is written only after the upload succeeds, so a stored order
                        // always has its file name set.
                        databaseReference.child("Orders").child(String.valueOf(orderSummary.getOrderID())).setValue(orderSummary);
                        finishActivity();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        preparingDialog.dismiss();
                        new MaterialDialog.Builder(PaymentActivity.this)
                                .iconRes(R.drawable.ic_warning)
                                .content("Error occurred while uploading file!")
                                .positiveText("Retry")
                                .negativeText("Cancel")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Retry runs finishOrder again with the same order ID and
                                        // uploads the file again; no new ID is taken.
                                        finishOrder();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancel only closes this screen, and the order ID already taken
                                // stays used.
                                finish();
                            }
                        }).canceledOnTouchOutside(false)
                                .cancelable(false).show();
                    }
                });
            }
            catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // On these exceptions the stack trace is printed and nothing more happens: the
                // order is not written and the preparing dialog stays up.
                e.printStackTrace();
            }
        }
        else{
            // ecommerceReq and printing orders can't be finished without their file.
            errorOccurred();
        }
    }

    // returns today's date
    private String getDate(){
        String date="";
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added before the switch; a MONTH of 0 becomes
        // January.
        int month = calendar.get(Calendar.MONTH) + 1;
        switch (month){
            case 1: date="January"; break;
            case 2: date="February"; break;
            case 3: date="March"; break;
            case 4: date="April"; break;
            case 5: date="May"; break;
            case 6: date="June"; break;
            case 7: date="July"; break;
            case 8: date="August"; break;
            case 9: date="September"; break;
            case 10: date="October"; break;
            case 11: date="November"; break;
            case 12: date="December"; break;
        }
        // Produces "<month name> <day>, <year>" with no padding, so the fifth day is written as
        // "5".
        return date+" "+calendar.get(Calendar.DATE)+", "+calendar.get(Calendar.YEAR);
    }

    // this method is called when error occurs in order process asking the user to try again and then sends him to
    // HomeActivity so that he starts over again.
    private void errorOccurred(){
        // Not cancelable, so Okay is the only way out, and it clears the task and restarts from
        // HomeActivity.
        new MaterialDialog.Builder(this)
                .title("Something went wrong")
                .content("Please try again!")
                .positiveText("Okay!")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(PaymentActivity.this,HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        PaymentActivity.this.startActivity(intent);
                        PaymentActivity.this.overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
                        PaymentActivity.this.finish();
                    }
                }).cancelable(false)
                .canceledOnTouchOutside(false).show();
    }

    // when this method is called it fetches delivery charges accordingly to whether you are from Food Booking,
    // ECommerce or from Printing Shops.
    private void fetchDeliveryCharges(){
        // The dialog blocks the screen until a charge value has arrived or an error dialog
        // replaces it.
        if(!pleaseWaitDialog.isShowing()){
            pleaseWaitDialog.show();
        }
        switch (orderType){
            case "food":
                // The food bill is the sum of getTotalPrice over the items in ProductListAdapter,
                // and the tier lookup compares against it.
                float totalBill = 0;
                for(OrderedItem orderedItem:ProductListAdapter.getOrderedItems()){
                    totalBill += orderedItem.getTotalPrice();
                }
                final float amount = totalBill;
                databaseReference.child("Locations").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The user's location and sub-location decide which rate list applies.
                        int locationID = User.getInstance().getLocationID();
                        int subLocation = User.getInstance().getSubLocation();
                        boolean isDone = false;
                        for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                            if(snapshot.exists()) {
                                Location location = snapshot.getValue(Location.class);
                                // Only the first matching location and sub-location are used;
                                // isDone then stops the outer loop.
                                if (location.getId() == locationID) {
                                    for (Location sub : location.getSubLocations()) {
                                        if (sub.getId() == subLocation) {
                                            final int rateListID = sub.getRateListID();
                                            // This read is nested because the rate list ID is
                                            // known only after the sub-location has been found.
                                            databaseReference.child("RateList").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                        RateList list = snapshot.getValue(RateList.class);
                                                        if(list != null && list.getRateListItems() != null) {
                                                            if (list.getRateListID() == rateListID) {
                                                                rateList = list;
                                                                for (RateListItem listItem : list.getRateListItems()) {
                                                                    // Every tier whose minimum is strictly below the
                                                                    // bill overwrites charges, so the last matching item
                                                                    // in list order wins: with minimums 0 and 200 and a
                                                                    // bill of 250, both match and the 200 tier's charge
                                                                    // is kept.
                                                                    if (amount > listItem.getMinAmount()) {
                                                                        // If no tier matches, for example a bill of exactly
                                                                        // 0 against a minimum of 0, charges stays -1 and
                                                                        // processOrder later shows the error dialog.
                                                                        charges = listItem.getOrderCharges();
                                                                        pleaseWaitDialog.dismiss();
                                                                        // The text shows the delivery charge and the sum of
                                                                        // bill and charge.
                                                                        payingAmount.setText("Delivery Charges : ₹ " + charges + "\nTotal Amount : ₹ " + (amount + charges));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    pleaseWaitDialog.dismiss();
                                                    errorOccurred();
                                                }
                                            });
                                            isDone = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Ends the outer location loop once the inner loop has started the
                            // rate list read.
                            if(isDone){
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        pleaseWaitDialog.dismiss();
                        errorOccurred();
                    }
                });
                break;
            case "ecommerceReq":
                databaseReference.child("Xtras").child("parcelDeliveryCharge").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The order item comes from the intent because no summary exists yet at
                        // this stage.
                        OrderedItem orderedItem = (OrderedItem) getIntent().getSerializableExtra("order");
                        charges = dataSnapshot.getValue(Float.class);
                        // For "COD" the parcel price is shown and added to the total; otherwise
                        // the total shown is the delivery charge alone.
                        if(orderedItem.getParcelPayMode().equals("COD")){
                            payingAmount.setText("Parcel Charge : ₹ "+orderedItem.getTotalPrice()+"\nDelivery Charges : ₹ "+dataSnapshot.getValue()+"\nTotal Amount : ₹ "+(charges+orderedItem.getTotalPrice()));
                        }
                        else{
                            payingAmount.setText("Delivery Charges : ₹ "+charges+"\nTotal Amount : ₹ "+ (charges));
                        }
                        pleaseWaitDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        pleaseWaitDialog.dismiss();
                        errorOccurred();
                    }
                });
                break;
            case "printing":
                databaseReference.child("Xtras").child("printDeliveryCharge").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Printing shows only the flat delivery charge as the total.
                        charges = dataSnapshot.getValue(Float.class);
                        payingAmount.setText("Delivery Charges : ₹ "+ charges+"\nTotal Amount : ₹ "+(charges));
                        pleaseWaitDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        pleaseWaitDialog.dismiss();
                        errorOccurred();
                    }
                });
                break;
        }
    }
}
