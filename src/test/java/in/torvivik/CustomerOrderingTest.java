/*
 * Drives the customer side of the app end to end under Robolectric. Each test signs up a fresh
 * customer through the login screen, then builds every following screen from the intent the
 * previous one recorded as started. The helpers at the end chain together: customerAtHome feeds
 * openCategory, cartWith, payment and pay, and each assumes the screen state the one before it
 * left. Assertions check both the visible texts and the database snapshot the app wrote. Products,
 * vendors and the cart are held in static fields, so the base setup and startWithoutBuffers empty
 * them before every test to keep the tests independent.
 */
package in.torvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andremion.counterfab.CounterFab;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.payu.india.Model.PaymentParams;
import com.payu.payuui.Activity.PayUBaseActivity;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.Product;
import in.torvivik.models.User;
import in.torvivik.models.Vendor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Ordering as a customer, each test from sign-in as a new customer. */
public class CustomerOrderingTest extends AppTest {

    @Before
    public void startWithoutBuffers() {
        forgetBufferedProductsAndVendors();
    }

    /** Drops the products and vendors the last test's screens buffered, so each test sees its own data. */
    static void forgetBufferedProductsAndVendors() {
        // The lists are empty, not null: customerAtHome calls isEmpty on the products without a
        // null check, and it waits for both lists to fill again.
        Product.setProducts(new ArrayList<Product>());
        Vendor.setVendors(new ArrayList<Vendor>());
    }

    @Test
    public void createAccountOpensHomeAndWritesTheUsersRecord() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.emailInput)).setText(UUID.randomUUID() + "@example.com");
        ((TextView) login.findViewById(R.id.passwordInput)).setText("secret1");
        // Create account is used here instead of sign in, so this test covers the path that writes
        // a new Users record.
        login.findViewById(R.id.createAccount).performClick();
        // The uid is read straight after the click, before any idling, so the current user must
        // already be set when the click returns; otherwise the wait would poll Users/null.
        String uid = FirebaseAuth.getInstance().getUid();
        idleUntil(() -> FirebaseDatabase.snapshot("Users/" + uid).exists());

        // The screen the login starts is checked only after the wait, once the record exists.
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("user", FirebaseDatabase.snapshot("Users/" + uid + "/userType").getValue());
        assertEquals(uid, User.getInstance().getUserID());
    }

    @Test
    public void newCustomerIsSentToChooseALocationWhichIsStored() throws Exception {
        // signUp writes no extra fields for a plain customer. The first activity home starts for
        // such a customer is the location screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signUp("user")).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectLocationActivity.class.getName(), next.getComponent().getClassName());

        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, next).setup().get();
        chooseLocation(select, "Pune", "Baner");

        assertEquals("Location Set Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
        // In the sample data Pune is location 1 and Baner is sub-location 2. The singleton is
        // updated at once, while the database write is awaited below.
        assertEquals(1, (int) User.getInstance().getLocationID());
        assertEquals(2, (int) User.getInstance().getSubLocation());
        String uid = FirebaseAuth.getInstance().getUid();
        // The database returns whole numbers as Long, so the expected values are Long.valueOf(2)
        // and 1L; an Integer would never be equal.
        idleUntil(() -> Long.valueOf(2).equals(FirebaseDatabase.snapshot("Users/" + uid + "/subLocation").getValue()));
        assertEquals(1L, FirebaseDatabase.snapshot("Users/" + uid + "/locationID").getValue());
    }

    @Test
    public void homeOpensTheCategoriesAndItsFeaturedProductsGoToTheCart() throws Exception {
        HomeActivity home = customerAtHome("Pune", "Kothrud");
        // The tiles are in category order: food gives extra 1, cake gives 2 and fruit_vegi gives
        // 3. Each getNextStartedActivity call consumes the intent its click recorded.
        int[] tiles = {R.id.food, R.id.cake, R.id.fruit_vegi};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(SelectVendorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i + 1, intent.getIntExtra("category", 0));
        }
        assertOpens(home, R.id.events, EventsActivity.class);
        assertOpens(home, R.id.ecommerce, EcommerceRequestActivity.class);
        assertOpens(home, R.id.onlinePrint, PrintingActivity.class);

        // withText picks the featured page whose texts include the product name; the vendor name
        // must show on that same page.
        View thali = withText(home.findViewById(R.id.featuredViewPager), "Veg Thali");
        assertTrue(visibleTexts(thali).contains("Annapurna Kitchen"));
        thali.findViewById(R.id.addToCart).performClick();
        assertEquals("Added to Cart!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ProductListAdapter.getOrderedItems().size());
        // Product 1 is the thali in the sample data, and the cart button's counter follows the
        // static cart size.
        assertEquals(1, ProductListAdapter.getOrderedItems().get(0).getProductID());
        assertEquals(1, ((CounterFab) home.findViewById(R.id.cartFab)).getCount());
    }

    @Test
    public void homeDrawerOpensItsPagesAndBannersLoad() throws Exception {
        // Two images are written into the fresh storage folder under Banners/ before home opens,
        // so the slider has exactly two to load. mkdirs is needed because the folder starts empty.
        for (String banner : new String[]{"banner_offers.jpg", "banner_cakes.jpg"}) {
            File file = new File(System.getProperty("torvivik.storage"), "Banners/" + banner);
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signUp("user")).setup();
        HomeActivity home = controller.get();
        // The location screen's intent is consumed here so the later getNextStartedActivity calls
        // see only banner and drawer launches.
        shadowOf(home).getNextStartedActivity();                      // the location screen
        ViewFlipper banners = home.findViewById(R.id.img_slider);
        idleUntil(() -> banners.getChildCount() == 2);
        assertTrue(banners.isFlipping());
        // Both banners are clicked, but exactly one activity start may result: the first read
        // finds the view intent, and the null after it shows the other click started nothing.
        for (int i = 0; i < 2; i++) banners.getChildAt(i).performClick();
        assertEquals("https://shop.example/offers", shadowOf(home).getNextStartedActivity().getDataString());
        assertNull(shadowOf(home).getNextStartedActivity());

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // items and screens are parallel arrays: index i pairs a drawer entry with the screen it
        // must start.
        int[] items = {R.id.Food, R.id.cakes, R.id.fruit_vegetable, R.id.grocery, R.id.ecommerce, R.id.online_print,
                R.id.my_cart, R.id.my_order, R.id.notification, R.id.my_account};
        Class<?>[] screens = {SelectVendorActivity.class, SelectVendorActivity.class, SelectVendorActivity.class,
                SelectVendorActivity.class, EcommerceRequestActivity.class, PrintingActivity.class, MyCartActivity.class,
                MyOrdersActivity.class, NotificationActivity.class, ProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The first four entries are categories, so entry i carries category i + 1, from 1 to
            // 4.
            if (i < 4) assertEquals(i + 1, intent.getIntExtra("category", 0));
            // The default passed is true, so this passes only if the extra is present and set to
            // false.
            if (screens[i] == MyOrdersActivity.class) assertFalse(intent.getBooleanExtra("backWay", true));
        }

        // Home is destroyed before the banners are removed from the database. The unchanged count
        // afterwards shows that the slider no longer listens.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference().child("Banners").setValue(null);
        idle();
        assertEquals(2, banners.getChildCount());                    // a closed home follows the banners no more
    }

    @Test
    public void cakeFromItsCategoryGoesToTheCartWithTheNameOnIt() throws Exception {
        SelectVendorActivity cakes = openCategory(customerAtHome("Pune", "Kothrud"), R.id.cake);
        ListView list = cakes.findViewById(R.id.productList);
        // The cake category lists exactly two products in the sample data.
        assertEquals(2, list.getChildCount());
        View truffle = withText(list, "Chocolate Truffle Cake");
        assertTrue(visibleTexts(truffle).containsAll(Arrays.asList("Annapurna Kitchen", "₹ 450.0")));

        truffle.findViewById(R.id.addToCart).performClick();
        // Adding a cake opens a name dialog; confirm types the name into it and presses its
        // positive button.
        confirm("Asha");

        OrderedItem item = ProductListAdapter.getOrderedItems().get(0);
        // Product 4 is the truffle cake. A new cart item starts as pending and carries the typed
        // name.
        assertEquals(4, item.getProductID());
        assertEquals("pending", item.getItemStatus());
        assertEquals("Asha", item.getNameOnCake());
        assertEquals(1, ((CounterFab) cakes.findViewById(R.id.cartFab)).getCount());
        assertOpens(cakes, R.id.cartFab, MyCartActivity.class);
    }

    @Test
    public void cartChangesQuantitiesTakesAnAddressAndGoesToPayment() throws Exception {
        MyCartActivity cart = cartWith(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        View row = withText(cart.findViewById(R.id.cartListView), "Veg Thali");
        TextView total = cart.findViewById(R.id.totalPrice);
        // One thali costs 120. Add, add and remove leave a quantity of 2, so the total becomes 2 ×
        // 120 = 240.
        assertEquals("₹ 120.0", total.getText().toString());
        row.findViewById(R.id.addItem).performClick();
        row.findViewById(R.id.addItem).performClick();
        row.findViewById(R.id.removeItem).performClick();
        assertEquals("2", ((TextView) row.findViewById(R.id.itemQuantity)).getText().toString());
        assertEquals("₹ 240.0", total.getText().toString());
        // The static cart item's own total is updated too, not just the label.
        assertEquals(240f, ProductListAdapter.getOrderedItems().get(0).getTotalPrice(), 0);

        // This follows the same order as the payment helper: proceed, add an address, then proceed
        // again.
        cart.findViewById(R.id.proceed).performClick();
        idle();
        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        assertTrue(visibleTexts(cart.findViewById(R.id.cartListView)).contains("12 Karve Road"));
        String uid = FirebaseAuth.getInstance().getUid();
        // The first saved address is element 0 of the user's shippingDetails list.
        assertEquals("12 Karve Road", FirebaseDatabase.snapshot("Users/" + uid + "/shippingDetails/0/shippingLine1").getValue());
        // The edit button sits on the address row found by its text. The database write is awaited
        // because it lands after the dialog closes.
        withText(cart.findViewById(R.id.cartListView), "12 Karve Road").findViewById(R.id.editAddress).performClick();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.getCustomView().findViewById(R.id.shippingLine1Input)).setText("14 Karve Road");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> "14 Karve Road".equals(FirebaseDatabase.snapshot("Users/" + uid + "/shippingDetails/0/shippingLine1").getValue()));

        cart.findViewById(R.id.proceed).performClick();
        Intent payment = shadowOf(cart).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The order type comes from the food tile the cart was filled from.
        assertEquals("food", payment.getStringExtra("orderType"));
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderWithTheLocationsDeliveryCharges() throws Exception {
        PaymentActivity payment = payment(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        // 120 for the thali plus 30 delivery for Kothrud gives 150.
        assertEquals("Delivery Charges : ₹ 30.0\nTotal Amount : ₹ 150.0", ((TextView) payment.findViewById(R.id.payingAmount)).getText().toString());
        payment.findViewById(R.id.onDeliveryPay).performClick();
        // Choosing pay on delivery shows its sub-options before cash is picked.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.onDeliveryPayOptions).getVisibility());
        Intent summary = pay(payment, R.id.cashPay);

        assertEquals(OrderSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The first order in the sample data gets id 101, and the counter under
        // Xtras/currentOrderID ends at that same id.
        assertEquals(101, ((OrderSummary) summary.getSerializableExtra("Summary")).getOrderID());
        OrderSummary order = FirebaseDatabase.snapshot("Orders/101").getValue(OrderSummary.class);
        assertEquals("success", order.getOrderStatus());
        assertEquals("Cash", order.getPaymentMode());
        assertEquals(30f, order.getOrderCharges(), 0);
        assertEquals("12 Karve Road", order.getShippingDetails().getShippingLine1());
        assertEquals(1, order.getOrderedItems().get(0).getProductID());
        assertEquals(101L, FirebaseDatabase.snapshot("Xtras/currentOrderID").getValue());
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals(uid, order.getUserID());
        // The order id is appended to the user's orders list later, so the test waits for element
        // 0 to read 101.
        idleUntil(() -> Long.valueOf(101).equals(FirebaseDatabase.snapshot("Users/" + uid + "/orders/0").getValue()));
    }

    @Test
    public void cardPaymentGoesThroughPayUAndUnpaidIsRecordedAsFailed() throws Exception {
        PaymentActivity payment = payment(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali");
        payment.findViewById(R.id.onlinePay).performClick();
        // Card payment starts the PayU screen instead of finishing, and the amount is passed as
        // the string 150.0.
        Intent payU = pay(payment, R.id.cardPay);
        assertEquals(PayUBaseActivity.class.getName(), payU.getComponent().getClassName());
        assertEquals("150.0", ((PaymentParams) payU.getSerializableExtra("payment_params")).getAmount());

        // The PayU screen is only created and never completed. The result handed back reports no
        // payment, so the order is stored as failed with mode Card.
        Intent summary = payUAnswers(payment, payU);
        assertEquals("failed", FirebaseDatabase.snapshot("Orders/101/orderStatus").getValue());
        assertEquals("Card", FirebaseDatabase.snapshot("Orders/101/paymentMode").getValue());

        Activity screen = Robolectric.buildActivity(OrderSummaryActivity.class, summary).setup().get();
        assertEquals("was Unsuccessful", ((TextView) screen.findViewById(R.id.orderStatusMessage)).getText().toString());
    }

    @Test
    public void orderSummaryShowsThePlacedOrder() throws Exception {
        // Two products give 120 + 180 = 300 before delivery and 330 with the 30 charge.
        Intent summary = pay(payment(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali", "Paneer Tikka"), R.id.paytmPay);
        Activity screen = Robolectric.buildActivity(OrderSummaryActivity.class, summary).setup().get();
        idle();

        List<String> items = visibleTexts(screen.findViewById(R.id.orderLinearLayout));
        assertTrue(items.containsAll(Arrays.asList("Veg Thali", "₹ 120.0", "Paneer Tikka", "₹ 180.0")));
        assertEquals("Your Order #101", text(screen, R.id.orderID));
        assertEquals("Paytm", text(screen, R.id.orderPaymentMode));
        assertEquals("₹ 300.0", text(screen, R.id.orderSubTotal));
        assertEquals("₹ 30.0", text(screen, R.id.orderShippingAmount));
        assertEquals("₹ 330.0", text(screen, R.id.orderTotalAmount));
        // The OTP is generated by the app, so the screen is compared with the value stored on the
        // order.
        assertEquals(FirebaseDatabase.snapshot("Orders/101/orderOTP").getValue(), text(screen, R.id.orderOTP));
        assertEquals("12 Karve Road", text(screen, R.id.shippingLine1));
        assertEquals("is placed", text(screen, R.id.orderStatusMessage));
    }

    @Test
    public void myOrdersListsTheCustomersOrdersWithTheirStatuses() throws Exception {
        // Order 101 is paid in cash. Home is then rebuilt from the summary's home button, and
        // order 102 fails through net banking.
        Intent paid = pay(payment(customerAtHome("Pune", "Kothrud"), R.id.food, "Veg Thali"), R.id.cashPay);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, backHome(paid)).setup().get();
        PaymentActivity payment = payment(home, R.id.food, "Paneer Tikka");
        payment.findViewById(R.id.onlinePay).performClick();
        Intent failed = payUAnswers(payment, pay(payment, R.id.netBankingPay));
        home = Robolectric.buildActivity(HomeActivity.class, backHome(failed)).setup().get();

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.my_order, 0);
        Activity orders = Robolectric.buildActivity(MyOrdersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = orders.findViewById(R.id.orderList);
        // The list fills asynchronously, so the test waits for the later order; 102 at 180 + 30
        // gives a total of 210.
        idleUntil(() -> visibleTexts(list).contains("Order Number : 102"));
        assertTrue(visibleTexts(withText(list, "Order Number : 101")).containsAll(Arrays.asList("Order Successful", "Total : ₹ 150.0")));
        assertTrue(visibleTexts(withText(list, "Order Number : 102")).containsAll(Arrays.asList("Order Failed", "Total : ₹ 210.0")));
    }

    // ---- steps shared by the tests ----

    /** A new customer signed in through the login screen, his location chosen where home sends him. */
    static HomeActivity customerAtHome(String place, String location) throws Exception {
        // signUp returns the intent the login screen started, which opens home for the new
        // customer.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signUp("user")).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        chooseLocation(Robolectric.buildActivity(SelectLocationActivity.class, next).setup().get(), place, location);
        // This waits until the vendor and product buffers cleared before the test have been loaded
        // again; only the vendors are checked for null.
        idleUntil(() -> Vendor.getVendors() != null && !Vendor.getVendors().isEmpty() && !Product.getProducts().isEmpty());
        return home;
    }

    /** Taps a category tile on home and opens the product list it starts. */
    static SelectVendorActivity openCategory(HomeActivity home, int tile) throws Exception {
        // The tile's intent carries the category, and idling lets the product list load before it
        // is returned.
        home.findViewById(tile).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SelectVendorActivity products = Robolectric.buildActivity(SelectVendorActivity.class, intent).setup().get();
        idle();
        return products;
    }

    /** Adds the named products of a category to the cart and opens the cart from the product list. */
    static MyCartActivity cartWith(HomeActivity home, int tile, String... products) throws Exception {
        SelectVendorActivity list = openCategory(home, tile);
        // Each product must be visible in the list, or withText fails. Only the add button is
        // pressed, so a product that opens a dialog leaves it unconfirmed.
        for (String product : products) withText(list.findViewById(R.id.productList), product).findViewById(R.id.addToCart).performClick();
        list.findViewById(R.id.cartFab).performClick();
        // The cart is built from the intent the cart button recorded on the product list.
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        return cart;
    }

    /** Fills and saves the cart's new-address dialog. */
    static void addAddress(MyCartActivity cart, String name, String line1, String mobile) throws Exception {
        // The three fields are typed into the dialog's custom view before saving; the idle lets
        // the save reach the list and the database.
        cart.findViewById(R.id.addAddress).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.getCustomView().findViewById(R.id.customerNameInput)).setText(name);
        ((TextView) dialog.getCustomView().findViewById(R.id.shippingLine1Input)).setText(line1);
        ((TextView) dialog.getCustomView().findViewById(R.id.mobileNumber)).setText(mobile);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Fills the cart, adds an address, places the order and opens the payment screen, its charges shown. */
    static PaymentActivity payment(HomeActivity home, int tile, String... products) throws Exception {
        MyCartActivity cart = cartWith(home, tile, products);
        cart.findViewById(R.id.proceed).performClick();
        addAddress(cart, "Asha Patil", "12 Karve Road", "9876543210");
        // The second proceed, now with an address, starts the payment screen.
        cart.findViewById(R.id.proceed).performClick();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        TextView amount = payment.findViewById(R.id.payingAmount);
        // The amount label is filled only once the delivery charges have loaded, so the test waits
        // for its prefix.
        idleUntil(() -> amount.getText().toString().startsWith("Delivery Charges"));
        return payment;
    }

    /** Picks a payment option, confirms it and returns the screen the payment screen opens. */
    static Intent pay(PaymentActivity payment, int option) throws Exception {
        // confirm(null) presses the confirmation dialog's positive button without typing anything.
        payment.findViewById(option).performClick();
        confirm(null);
        // The payment screen either finishes or starts another screen. peek leaves the intent in
        // place so the next line can return it.
        idleUntil(() -> payment.isFinishing() || shadowOf(payment).peekNextStartedActivity() != null);
        return shadowOf(payment).getNextStartedActivity();
    }

    /** Runs the PayU screen the payment screen started and hands its answer back; returns the screen opened then. */
    static Intent payUAnswers(PaymentActivity payment, Intent payU) throws Exception {
        Activity answer = Robolectric.buildActivity(PayUBaseActivity.class, payU).setup().get();
        // The gateway screen's result code and intent are delivered to the payment screen as its
        // activity result.
        shadowOf(payment).receiveResult(payU, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
        return shadowOf(payment).getNextStartedActivity();
    }

    /** Opens the order summary and taps its home button; returns the screen it opens. */
    static Intent backHome(Intent summary) {
        Activity screen = Robolectric.buildActivity(OrderSummaryActivity.class, summary).setup().get();
        // The summary's home button starts a new home, whose intent is returned for the next
        // build.
        screen.findViewById(R.id.home).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertOpens(Activity activity, int viewId, Class<?> screen) {
        activity.findViewById(viewId).performClick();
        // This consumes the intent the click started, so a later read sees only what comes after.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The direct child of parent whose texts (its own or its children's) include text. */
    static View withText(View parent, String text) {
        // Only direct children are searched, and the first match is returned. visibleTexts skips
        // views that are not visible, so hidden rows never match.
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View child = ((ViewGroup) parent).getChildAt(i);
                if (visibleTexts(child).contains(text)) return child;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** Picks a place and a location on the location screen and saves them. */
    static void chooseLocation(SelectLocationActivity select, String place, String location) throws Exception {
        // Idling first lets the spinners receive their options before they are searched.
        idle();
        // select idles after each choice, so any change the city choice makes to the location
        // spinner has happened before the location is searched.
        select(select.findViewById(R.id.citySpinner), place);
        select(select.findViewById(R.id.locationSpinner), location);
        select.findViewById(R.id.saveLocation).performClick();
        idle();
    }

    static void select(Spinner spinner, String item) throws Exception {
        // Items are compared with equals against the given string in a linear search; a name not
        // offered fails with an AssertionError.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }
}
