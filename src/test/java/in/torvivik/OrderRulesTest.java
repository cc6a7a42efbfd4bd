/*
 * Exercises the rules of the customer's path: login, location, category, cart, shipping address,
 * order hours, pre-order, delivery charges and payment. CustomerOrderingTest's helpers reach each
 * screen, and the next activity is built from the intent the previous one started. Tests change
 * the seeded database through the shared data reference before or between screens. The cart is the
 * list from ProductListAdapter.getOrderedItems, so it stays the same across screens and tests add
 * to or clear it directly. Time-of-day rules are driven by moving the default time zone.
 */
package in.torvivik;

import static in.torvivik.CustomerOrderingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.payu.india.Model.PaymentParams;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/** The rules, branches and error paths under customer ordering. */
public class OrderRulesTest extends AppTest {

    /**
     * The database root, used to seed, change or remove data during a test.
     */
    private final DatabaseReference data = FirebaseDatabase.getInstance().getReference();

    @Before
    public void startWithoutBuffers() {
        // Runs before each test so products and vendors come from the data that test sets, not
        // from an earlier test.
        forgetBufferedProductsAndVendors();
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // A fresh account with a known password, signed out again so the login screen starts with
        // nobody signed in.
        String email = UUID.randomUUID() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView emailInput = login.findViewById(R.id.emailInput);
        TextView passwordInput = login.findViewById(R.id.passwordInput);

        // Both fields empty.
        login.findViewById(R.id.signIn).performClick();
        assertEquals("Please fill each field!", ShadowToast.getTextOfLatestToast());
        emailInput.setText(email);
        // Create account with only the email filled is refused as well; only the toast count is
        // checked.
        login.findViewById(R.id.createAccount).performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        passwordInput.setText("secret2");
        login.findViewById(R.id.signIn).performClick();
        idle();
        // The wrong password gives the sign-in error as a toast, leaves nobody signed in, opens no
        // screen and keeps login open.
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginRoutesVendorsAndDeliveryStaffToTheirHomesAlsoWhenAlreadySignedIn() throws Exception {
        // signUp returns the intent that login started, which points at each role's home.
        assertEquals(VendorActivity.class.getName(), signUp("vendor").getComponent().getClassName());
        assertEquals(DeliveryActivity.class.getName(), signUp("delivery").getComponent().getClassName());

        // The delivery user from the previous signUp is still signed in, so a fresh login screen
        // forwards to DeliveryActivity and finishes itself.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> login.isFinishing());
        assertEquals(DeliveryActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationMustBeCompleteAndAChangedLocationEmptiesTheCart() throws Exception {
        data.child("Locations/2").setValue(java.util.Map.of("id", 3, "locationName", "Lonavala"));   // a place without locations
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signUp("user")).setup();
        HomeActivity home = controller.get();
        // A customer without a location is sent from HomeActivity to SelectLocationActivity.
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        select.findViewById(R.id.saveLocation).performClick();
        assertEquals("Please select a location & Tap Next!", ShadowToast.getTextOfLatestToast());
        select.onBackPressed();
        // With only the city picked, saving is refused with another toast and the screen stays
        // open.
        select(select.findViewById(R.id.citySpinner), "Nashik");
        select.findViewById(R.id.saveLocation).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(select.isFinishing());
        assertEquals(2, ((Spinner) select.findViewById(R.id.locationSpinner)).getCount());
        select(select.findViewById(R.id.locationSpinner), "College Road");
        // Lonavala's location spinner has a single entry, and saving is still refused.
        select(select.findViewById(R.id.citySpinner), "Lonavala");
        assertEquals(1, ((Spinner) select.findViewById(R.id.locationSpinner)).getCount());
        select.findViewById(R.id.saveLocation).performClick();
        assertEquals(4, ShadowToast.shownToastCount());
        assertFalse(select.isFinishing());
        chooseLocation(select, "Pune", "Kothrud");
        // Once a location is set, pausing and resuming home opens no other screen.
        controller.pause().resume();
        assertNull(shadowOf(home).getNextStartedActivity());

        ProductListAdapter.getOrderedItems().add(new OrderedItem(1, 1, 120, "pending"));
        home.findViewById(R.id.changeLocation).performClick();
        // Choosing the same sub-location again keeps the cart.
        chooseLocation(Robolectric.buildActivity(SelectLocationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get(), "Pune", "Kothrud");
        assertEquals(1, ProductListAdapter.getOrderedItems().size());
        home.findViewById(R.id.changeLocation).performClick();
        // A different sub-location empties it.
        chooseLocation(Robolectric.buildActivity(SelectLocationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get(), "Pune", "Baner");
        assertTrue(ProductListAdapter.getOrderedItems().isEmpty());
    }

    @Test
    public void categoryListsTheAvailableProductsOfTheLocationsEnabledVendors() throws Exception {
        // Disabling vendor 1 takes its products out of the food list.
        data.child("Vendors/1/accountDisabled").setValue(true);
        HomeActivity home = customerAtHome("Pune", "Kothrud");
        SelectVendorActivity food = openCategory(home, R.id.food);
        ListView list = food.findViewById(R.id.productList);
        assertEquals("Food", text(food, R.id.activityTitle));
        // Two rows are shown, and Paneer Tikka is looked up among them.
        assertEquals(2, list.getChildCount());
        withText(list, "Paneer Tikka");

        View thali = withText(list, "Veg Thali");
        // The same product added twice gives one cart line of quantity 2 at 2 × 120 = 240, with no
        // cake name.
        thali.findViewById(R.id.addToCart).performClick();
        thali.findViewById(R.id.addToCart).performClick();
        OrderedItem item = ProductListAdapter.getOrderedItems().get(0);
        assertEquals(1, ProductListAdapter.getOrderedItems().size());
        assertEquals(2, item.getQuantity());
        assertEquals(240f, item.getTotalPrice(), 0);
        assertNull(item.getNameOnCake());

        // The info button shows the product's name and description in a dialog.
        thali.findViewById(R.id.infoButton).performClick();
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Veg Thali", info.getTitleView().getText().toString());
        assertEquals("Rice, two sabzis, dal and three chapatis", info.getContentView().getText().toString());

        // Opening an empty category leaves the food list's adapter with its two products.
        assertEquals(0, ((ListView) openCategory(home, R.id.fruit_vegi).findViewById(R.id.productList)).getCount());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void vendorFilterShowsTheCheckedVendorsProducts() throws Exception {
        // Adds a third food product; the filter below shows it is Green Basket's only one.
        data.child("Products/10").setValue(new Product(11, 1, 2, "bhaji.jpg", "Kanda Bhaji", 60, true, "Onion fritters"));
        SelectVendorActivity food = openCategory(customerAtHome("Pune", "Kothrud"), R.id.food);
        ListView list = food.findViewById(R.id.productList);
        assertEquals(3, list.getCount());

        // Checking Green Basket narrows the list to its product, and unchecking restores all
        // three.
        toggleVendor(food, "Green Basket");
        assertEquals(1, list.getCount());
        assertEquals("Kanda Bhaji", ((Product) list.getItemAtPosition(0)).getProductName());
        toggleVendor(food, "Green Basket");
        assertEquals(3, list.getCount());
    }

    @Test
    public void cartQuantityStaysAboveZeroAndRemovingTheLastItemEmptiesIt() throws Exception {
        HomeActivity home = customerAtHome("Pune", "Kothrud");
        home.findViewById(R.id.cartFab).performClick();
        MyCartActivity empty = Robolectric.buildActivity(MyCartActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // With an empty cart the empty layout shows and proceed is disabled.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyCartLayout).getVisibility());
        assertFalse(empty.findViewById(R.id.proceed).isEnabled());

        MyCartActivity cart = cartWith(home, R.id.food, "Veg Thali");
        View row = withText(cart.findViewById(R.id.cartListView), "Veg Thali");
        row.findViewById(R.id.removeItem).performClick();
        // Removing one at quantity 1 leaves the quantity at 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.itemQuantity)).getText().toString());
        // a product withdrawn while it is in the cart keeps its price there
        data.child("Products/0").setValue(null);
        // Waits until product 1, stored at Products/0, is gone from Product.
        idleUntil(() -> Product.getProduct(1) == null);
        row.findViewById(R.id.addItem).performClick();
        // Adding another still prices it at 120 each, 240 in all.
        assertEquals("₹ 240.0", text(cart, R.id.totalPrice));
        row.findViewById(R.id.removeProduct).performClick();
        idle();
        // Removing the product empties the cart, zeroes the total and disables proceed again.
        assertTrue(ProductListAdapter.getOrderedItems().isEmpty());
        assertEquals("₹ 0.0", text(cart, R.id.totalPrice));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.emptyCartLayout).getVisibility());
        assertFalse(cart.findViewById(R.id.proceed).isEnabled());
        // The empty cart's order-now button returns to HomeActivity.
        assertOpens(cart, R.id.orderNow, HomeActivity.class);
    }

    @Test
    public void orderNeedsAFilledAddressAndGoesToTheOneChosen() throws Exception {
        MyCartActivity cart = cartWith(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        // The first proceed turns the cart screen into address selection, which prompts for an
        // address when there is none.
        cart.findViewById(R.id.proceed).performClick();
        idle();
        assertEquals("Select Shipping Address", text(cart, R.id.activityTitle));
        assertTrue(visibleTexts(cart.findViewById(R.id.cartListView)).contains("Please add a shipping address to get your order delivered!"));
        // Without an address, neither proceed nor pre-order opens payment or a time picker.
        cart.findViewById(R.id.proceed).performClick();
        cart.findViewById(R.id.pre_order).performClick();
        assertNull(shadowOf(cart).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        // An empty first address line is refused with a dialog, and no address is saved.
        addAddress(cart, "Asha Patil", "", "9876543210");
        assertEquals("Red Alert!", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertTrue(User.getInstance().getShippingDetails().isEmpty());

        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        addAddress(cart, "Ravi Patil", "4 College Road", "9876500000");
        // Chooses the second address by its radio button.
        withText(cart.findViewById(R.id.cartListView), "4 College Road").findViewById(R.id.shippingSelectRadio).performClick();
        idle();
        cart.findViewById(R.id.proceed).performClick();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        // Waits until the delivery charges are loaded and shown.
        idleUntil(() -> text(payment, R.id.payingAmount).startsWith("Delivery"));
        pay(payment, R.id.cashPay);
        // Order 101 carries the chosen address.
        assertEquals("4 College Road", FirebaseDatabase.snapshot("Orders/101/shippingDetails/shippingLine1").getValue());

        // removing the chosen address chooses one that is left
        withText(cart.findViewById(R.id.cartListView), "4 College Road").findViewById(R.id.removeAddress).performClick();
        // confirm(null) accepts the removal dialog.
        confirm(null);
        cart.findViewById(R.id.proceed).performClick();
        PaymentActivity again = Robolectric.buildActivity(PaymentActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        idleUntil(() -> text(again, R.id.payingAmount).startsWith("Delivery"));
        pay(again, R.id.cashPay);
        // The next order, 102, goes to the address that is left.
        assertEquals("12 Karve Road", FirebaseDatabase.snapshot("Orders/102/shippingDetails/shippingLine1").getValue());
    }

    @Test
    public void ordersAreTakenFromElevenToTenOnly() throws Exception {
        MyCartActivity cart = cartWith(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        cart.findViewById(R.id.proceed).performClick();
        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        for (int hour : new int[]{10, 11, 21, 22}) {
            setLocalHour(hour);
            cart.findViewById(R.id.proceed).performClick();
            Intent payment = shadowOf(cart).getNextStartedActivity();
            // Only 11 and 21 let proceed start payment; 10 and 22 fall outside the hours.
            assertEquals("hour " + hour, hour == 11 || hour == 21, payment != null);
            if (payment == null) {
                assertEquals("Our services starts at 11 am and goes on till 10 pm. Please try to order during this period.",
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
                // Outside the hours, pre-order gives no time picker either.
                cart.findViewById(R.id.pre_order).performClick();
                assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            }
        }
    }

    @Test
    public void preOrderTakesALaterTimeWithinServiceHours() throws Exception {
        MyCartActivity cart = cartWith(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        cart.findViewById(R.id.proceed).performClick();
        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        for (int hour : new int[]{12, 22}) {
            preOrderAt(cart, hour, 0);
            // Both times are refused with a dialog and no payment starts.
            assertNull(shadowOf(cart).getNextStartedActivity());
            assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                    .startsWith("Please select a time of after 1 hour"));
        }
        preOrderAt(cart, 18, 5);
        Intent intent = shadowOf(cart).getNextStartedActivity();
        // An accepted time goes to payment as an HH:mm string.
        assertEquals("18:05", intent.getStringExtra("preOrderTime"));

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        idleUntil(() -> text(payment, R.id.payingAmount).startsWith("Delivery"));
        pay(payment, R.id.paytmPay);
        // Payment saves that time on the order as preOrder.
        assertEquals("18:05", FirebaseDatabase.snapshot("Orders/101/preOrder").getValue());
    }

    @Test
    public void deliveryChargesFollowTheSubLocationsRateList() throws Exception {
        // Five thalis make 600, and Kothrud's rate list charges 15 on that, for a total of 615.
        PaymentActivity payment = payment(customerAtHome("Pune", "Kothrud"), R.id.food,
                "Veg Thali", "Veg Thali", "Veg Thali", "Veg Thali", "Veg Thali");
        assertEquals("Delivery Charges : ₹ 15.0\nTotal Amount : ₹ 615.0", text(payment, R.id.payingAmount));
        payment.findViewById(R.id.rateList).performClick();
        idle();
        MaterialDialog rates = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rate-list dialog shows the tiers' texts in order.
        assertEquals(Arrays.asList("₹ 0.0", "₹ 30.0", "₹ 500.0", "₹ 15.0"), visibleTexts(rates.getCustomView().findViewById(R.id.rateListView)));

        // With that tier's minimum raised to 600, the same 600 subtotal is charged 30, for 630.
        data.child("RateList/0/rateListItems/1/minAmount").setValue(600);
        PaymentActivity again = Robolectric.buildActivity(PaymentActivity.class, payment.getIntent()).setup().get();
        idleUntil(() -> text(again, R.id.payingAmount).startsWith("Delivery"));
        assertEquals("Delivery Charges : ₹ 30.0\nTotal Amount : ₹ 630.0", text(again, R.id.payingAmount));

        ProductListAdapter.getOrderedItems().clear();
        // Baner has its own rate list: one thali at 120 is charged 40, for a total of 160.
        payment = payment(customerAtHome("Pune", "Baner"), R.id.food, "Veg Thali");
        assertEquals("Delivery Charges : ₹ 40.0\nTotal Amount : ₹ 160.0", text(payment, R.id.payingAmount));

        data.child("RateList/1/rateListItems/0/orderCharges").setValue(0);   // a free-delivery tier
        PaymentActivity free = Robolectric.buildActivity(PaymentActivity.class, payment.getIntent()).setup().get();
        idleUntil(() -> text(free, R.id.payingAmount).startsWith("Delivery"));
        // A zero charge is shown and is also stored on the order as 0.
        assertEquals("Delivery Charges : ₹ 0.0\nTotal Amount : ₹ 120.0", text(free, R.id.payingAmount));
        pay(free, R.id.cashPay);
        assertEquals(0f, FirebaseDatabase.snapshot("Orders/101").getValue(OrderSummary.class).getOrderCharges(), 0);
    }

    @Test
    public void orderWithoutDeliveryChargesIsRefused() throws Exception {
        // Removes every rate list.
        data.child("RateList").setValue(null);
        MyCartActivity cart = cartWith(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        cart.findViewById(R.id.proceed).performClick();
        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        cart.findViewById(R.id.proceed).performClick();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        idle();
        // Paying cash then ends in an error dialog whose button returns home.
        payment.findViewById(R.id.cashPay).performClick();
        confirm(null);
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Something went wrong", error.getTitleView().getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        // No order 101 is written and the order counter stays at 100.
        assertFalse(FirebaseDatabase.snapshot("Orders/101").exists());
        assertEquals(100L, FirebaseDatabase.snapshot("Xtras/currentOrderID").getValue());
    }

    @Test
    public void paidPayUAnswerRecordsASuccessfulOrder() throws Exception {
        PaymentActivity payment = payment(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        payment.findViewById(R.id.onlinePay).performClick();
        // pay returns the PayU intent it started, which carries the payment params.
        Intent payU = pay(payment, R.id.netBankingPay);
        // test-only answer: the stand-in never pays
        shadowOf(payment).receiveResult(payU, Activity.RESULT_OK, new Intent().putExtra("payu_response", "{\"status\":\"success\"}"));
        // The result is handled asynchronously, so the test waits for the order to appear.
        idleUntil(() -> FirebaseDatabase.snapshot("Orders/101").exists());
        OrderSummary order = FirebaseDatabase.snapshot("Orders/101").getValue(OrderSummary.class);
        assertEquals("success", order.getOrderStatus());
        assertEquals("Net Banking", order.getPaymentMode());
        // The order is recorded as success with mode Net Banking and the transaction ID from those
        // payment params.
        assertEquals(((PaymentParams) payU.getSerializableExtra("payment_params")).getTxnId(), order.getTransactionID());
    }

    @Test
    public void orderTotalsByOrderType() {
        ArrayList<OrderedItem> food = new ArrayList<>(Arrays.asList(new OrderedItem(1, 1, 120, "pending"), new OrderedItem(2, 2, 360, "pending")));
        // Food: items of 120 and 360 plus 30 charges make 510.
        assertEquals(510f, order("food", food, 30).calculateTotalAmount(), 0);
        ArrayList<OrderedItem> print = new ArrayList<>(Arrays.asList(new OrderedItem("2", "10", true, "a.pdf", "")));
        // Printing: the charges alone, 25.
        assertEquals(25f, order("printing", print, 25).calculateTotalAmount(), 0);
        // A COD parcel adds its 500 price to the 40 charges, while a prepaid parcel comes to the
        // charges only.
        assertEquals(540f, order("ecommerceReq", parcel("COD"), 40).calculateTotalAmount(), 0);
        assertEquals(40f, order("ecommerceReq", parcel("Prepaid"), 40).calculateTotalAmount(), 0);
    }

    @Test
    public void myOrdersOfANewCustomerShowsTheEmptyMessage() throws Exception {
        HomeActivity home = customerAtHome("Pune", "Kothrud");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.my_order, 0);
        Activity orders = Robolectric.buildActivity(MyOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // A new customer sees the empty layout and no refreshable list.
        assertEquals(View.VISIBLE, orders.findViewById(R.id.emptyOrderLayout).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.swipeRefreshOrders).getVisibility());
    }

    // ---- helpers ----

    private static OrderSummary order(String type, ArrayList<OrderedItem> items, float charges) {
        // A summary that sets only what the totals depend on: type, items and charges.
        return new OrderSummary(1, "uid", null, items, "Cash", null, type, "", "123", "success", charges);
    }

    private static ArrayList<OrderedItem> parcel(String payMode) {
        // A 500 parcel with the given pay mode.
        return new ArrayList<>(Arrays.asList(new OrderedItem(500, "Shoes", "R1", "Shopkart", "BlueDart", payMode, "s.png", "")));
    }

    /** Moves the default time zone so that the local hour is the one given (AppTest puts it back). */
    private static void setLocalHour(int hour) {
        // Offset from the current UTC hour, wrapped into -12..+14; for example, wanting 22 at 03
        // UTC gives 19, which wraps to -5.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        // %+03d gives a sign and two digits, so -5 becomes GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private static void toggleVendor(SelectVendorActivity food, String vendor) throws Exception {
        // Opens the vendor filter, flips the vendor's check by clicking its row and applies it
        // with the positive button.
        food.findViewById(R.id.filterVendors).performClick();
        idle();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        withText(filter.getCustomView(), vendor).findViewById(R.id.itemContainer).performClick();
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void preOrderAt(MyCartActivity cart, int hour, int minute) throws Exception {
        // Opens the pre-order time picker, sets the time and accepts it; idle lets the refusal
        // dialog or the payment intent appear.
        cart.findViewById(R.id.pre_order).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
