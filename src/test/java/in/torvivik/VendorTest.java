/*
 * Robolectric tests that seed orders, sign a vendor up, build VendorActivity and check what its
 * tabs, the order screen and the profile show, then read the database back to check what was
 * written. Most tests follow the same order: seed with putOrder, open the home screen through
 * vendorHome, then wait with idleUntil for a known text in frame_layout before asserting, because
 * orders reach the screen only after the event loop runs. The static helpers take the screen or
 * the activity classes as arguments; useProfile accepts other history classes, so it can serve a
 * delivery user's profile too.
 */
package in.torvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.stubs.OrdersServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The vendor's screens: home tabs, viewing and completing an order, profile; and the rules under them. */
public class VendorTest extends AppTest {

    /** Signs a new vendor in, makes it the sample data's vendor 1 and opens the screen the login opened. */
    static Activity vendorHome() throws Exception {
        Intent home = signUp("vendor");
        // The sign-up with role "vendor" must route the login to VendorActivity; any other target
        // fails here before the vendor link is written.
        assertEquals(VendorActivity.class.getName(), home.getComponent().getClassName());
        // Written before the activity is built, so the screen starts with this user already linked
        // to the record at index 0 of Vendors.
        FirebaseDatabase.getInstance().getReference().child("Vendors/0/vendorUserID").setValue(FirebaseAuth.getInstance().getUid());
        return Robolectric.buildActivity(VendorActivity.class, home).setup().get();
    }

    /**
     * Collects the texts of the whole window, not just frame_layout, so it also sees headers and
     * buttons.
     */
    static List<String> shown(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Robolectric records a started intent instead of launching it; this takes the one the screen
     * started, checks its target class and builds that activity with the same intent so its extras
     * arrive.
     */
    static Activity openNext(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void homeTabsShowTheVendorsOrdersPaymentsHistoryAndNotifications() throws Exception {
        // Items 1, 2 and 4 belong to this vendor and items 6 and 7 do not, as the order screen and
        // the totals below show; 101 still has the vendor's item 1 open.
        putOrder(101, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, null), new OrderedItem(6, 1, 600, null));
        // In 102 the vendor's item 2 is completed, so 102 counts as finished for this vendor even
        // though the order is still processed.
        putOrder(102, "food", "processed", "Cash", date(0), new OrderedItem(2, 1, 180, "completed"), new OrderedItem(7, 1, 40, null));
        putOrder(103, "food", "delivered", "Cash", date(0), new OrderedItem(4, 1, 450, "completed"));
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("101"));

        List<String> current = visibleTexts(home.findViewById(R.id.frame_layout));
        // Shows 240.0, the vendor's share of 101 (item 1 only), not the 840 of the whole order.
        assertTrue(current.contains("240.0"));
        assertFalse(current.contains("102") || current.contains("103"));
        List<String> payments = visibleTexts(tab(home, R.id.paymentBottomMenu));
        // Payments list completed shares, newest order first; worked: 450 from 103 plus 180 from
        // 102 gives 630, and item 7's 40 in 102 is left out.
        assertEquals(Arrays.asList("Order: 103", "₹ 450.0", "Order: 102", "₹ 180.0", "Total Orders: 2", "Total Payment:", "₹ 630.0"), payments);
        List<String> history = visibleTexts(tab(home, R.id.historyBottomMenu));
        // 101 stays out of history because the vendor's item 1 in it is still open.
        assertTrue(history.containsAll(Arrays.asList("103", "102")));
        assertFalse(history.contains("101"));
        // The notification tab shows these two texts with no seeded data behind them.
        assertEquals(Arrays.asList("Welcome to Torvivik!", "Keep your product list up to date."),
                visibleTexts(tab(home, R.id.notificationBottomMenu)));
    }

    @Test
    public void anOrderPlacedLaterAppearsAndAFailedRefreshKeepsIt() throws Exception {
        Activity home = vendorHome();
        // Waits for the empty state first, so order 101 is put in only after the first load and
        // can reach the screen only through the timed refresh.
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        putOrder(101, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, null));
        laterOrderAndFailedRefresh(home);
    }

    /** The refresh timer's first run (15 s) shows the order put in meanwhile; its next run (20 s later) fails and keeps it. */
    static void laterOrderAndFailedRefresh(Activity home) throws Exception {
        // Real sleeps, because the refresh timer runs on wall-clock time; this helper alone makes
        // a test last at least 36 s.
        Thread.sleep(15000);
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("101"));
        // Stopping the orders server makes the next refresh fail.
        OrdersServer.stop();
        // 21 s covers the 20 s interval with a second of margin before the posted work is run.
        Thread.sleep(21000);
        idle();
        // The failed run must leave the list as it was, not clear it.
        assertTrue(visibleTexts(tab(home, R.id.orderBottomMenu)).contains("101"));
    }

    @Test
    public void aVendorWhoseRecordHasNotArrivedSeesNoOrders() throws Exception {
        // vendor is a static field, so a value set by an earlier screen would otherwise still be
        // there.
        java.lang.reflect.Field vendor = VendorActivity.class.getDeclaredField("vendor");
        vendor.setAccessible(true);
        vendor.set(null, null); // as at a fresh start of the app
        // Unlike vendorHome, no Vendors record is linked to this user, so no vendor record is
        // found and the screen must still reach the empty state.
        Activity home = Robolectric.buildActivity(VendorActivity.class, signUp("vendor")).setup().get();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
    }

    @Test
    public void viewingAnOrderAndCompletingTheVendorsItems() throws Exception {
        putOrder(101, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, null), new OrderedItem(6, 1, 600, null));
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("101"));
        ((ExpandableListView) home.findViewById(R.id.expandableListView)).getChildAt(0).performClick();
        // Clicking the first row of the list opens the order screen with that order.
        Activity order = openNext(home, ViewOrderActivity.class);
        // "Multi-Vendor" because 101 also holds item 6 of another vendor, which is left out of the
        // list; "2" is item 1's quantity.
        assertTrue(shown(order).containsAll(Arrays.asList("101", "Multi-Vendor", "Veg Thali", "2", "₹ 240.0")));
        assertFalse(shown(order).contains("Alphonso Mangoes"));

        order.findViewById(R.id.completeOrder).performClick();
        // confirm(null) accepts the confirmation dialog without typing anything; the order screen
        // then closes itself.
        confirm(null);
        idleUntil(order::isFinishing);
        List<OrderedItem> items = FirebaseDatabase.snapshot("Orders/101").getValue(OrderSummary.class).getOrderedItems();
        // Only the vendor's own item, at index 0, is marked; item 6 at index 1 keeps a null
        // status.
        assertEquals("completed", items.get(0).getItemStatus());
        assertNull(items.get(1).getItemStatus());
        // Back on home, 101 leaves the current tab and moves to history.
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        assertTrue(visibleTexts(tab(home, R.id.historyBottomMenu)).contains("101"));
    }

    @Test
    public void profileHistoriesMobilePasswordAndSignOut() throws Exception {
        // 101 is delivered with the vendor's item 1 completed, so the profile's histories show the
        // 240 share, not 840.
        putOrder(101, "food", "delivered", "Cash", date(0), new OrderedItem(1, 2, 240, "completed"), new OrderedItem(6, 1, 600, null));
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        home.findViewById(R.id.viewProfile).performClick();
        useProfile(openNext(home, VendorProfileActivity.class), VendorOrderHistoryActivity.class, Arrays.asList(date(0), "101", "240.0"),
                VendorPaymentHistoryActivity.class, Arrays.asList("Order: 101", "Total Orders: 1", "Total Payment: ₹ 240.0"));
        // Runs after useProfile has signed out and cleared the local orders.
        homeClosedAtSignOutWritesNoOrders(home);
    }

    /** Signing out closes the home screen; a later change of order 101 no longer reaches the cleared local history. */
    static void homeClosedAtSignOutWritesNoOrders(Activity home) throws Exception {
        // Destroys the home screen as the cleared task would; from then on it must not write to
        // the local store.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        // A change to an order this vendor had; if the home screen still reacted, summaries would
        // reappear in the local store.
        FirebaseDatabase.getInstance().getReference().child("Orders/101/deliveryID").setValue("delivery-uid-1");
        idle();
        assertTrue(new SQLDatabase(home).getSummariesByDate(date(0)).isEmpty());
    }

    /**
     * The profile of a vendor or a delivery user: the name from the Users record, today's order history and payment history show the
     * texts given, the mobile number and the password change, signing out clears the orders and opens the login.
     */
    static void useProfile(Activity profile, Class<? extends Activity> orderHistory, List<String> orderTexts,
                           Class<? extends Activity> paymentHistory, List<String> paymentTexts) throws Exception {
        // Kept before sign-out so the changed password can be checked by signing in again at the
        // end.
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        idle();
        // The name must match both on screen and in the Users record of the signed-in user.
        assertEquals("Ravi Kale", ((TextView) profile.findViewById(R.id.userName)).getText().toString());
        assertEquals("Ravi Kale", FirebaseDatabase.snapshot("Users/" + FirebaseAuth.getInstance().getUid() + "/userName").getValue());
        profile.findViewById(R.id.viewOrders).performClick();
        assertTrue(shown(openNext(profile, orderHistory)).containsAll(orderTexts));
        profile.findViewById(R.id.viewPaymentHistory).performClick();
        assertTrue(shown(openNext(profile, paymentHistory)).containsAll(paymentTexts));

        profile.findViewById(R.id.editProfile).performClick();
        // Ten digits are accepted; the screen updates at once while the database write is awaited
        // below.
        confirm("9876543210");
        assertEquals("9876543210", ((TextView) profile.findViewById(R.id.userMobile)).getText().toString());
        idleUntil(() -> "9876543210".equals(FirebaseDatabase.snapshot("Users/" + FirebaseAuth.getInstance().getUid() + "/phoneNumber").getValue()));

        profile.findViewById(R.id.changePassword).performClick();
        // "secret1" is the sign-up password, as the sign-in at the end of refuseBadProfileInput
        // confirms.
        changePassword("secret1", "secret2");
        assertEquals("Password Successfully Updated ☻!", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.logOut).performClick();
        confirm(null);
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means Back from login cannot return to the signed-in screens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(new SQLDatabase(profile).getSummariesByDate(date(0)).isEmpty());
        // Succeeds only if the password in the auth store became "secret2".
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret2").isSuccessful());
    }

    @Test
    public void tabsKeepOnlyTodaysOpenOrdersOfThisVendorAndCountOnlyItsFinishedShare() throws Exception {
        // Only "success", "processed" and "shipped" count as open; "pending" 202, yesterday's 205
        // and 206, which has only another vendor's item, stay out.
        putOrder(201, "food", "success", "Cash", date(0), new OrderedItem(1, 1, 120, null));
        putOrder(202, "food", "pending", "Card", date(0), new OrderedItem(2, 1, 180, null));
        // 203 has the vendor's item 4 open and item 5 completed, so it stays current and out of
        // history.
        putOrder(203, "food", "shipped", "Cash", date(0), new OrderedItem(4, 1, 450, null), new OrderedItem(5, 1, 400, "completed"));
        // 204 has the vendor's item 5 completed and only item 8, another vendor's, open, so it
        // moves to history.
        putOrder(204, "food", "shipped", "Cash", date(0), new OrderedItem(5, 1, 400, "completed"), new OrderedItem(8, 1, 350, null));
        putOrder(205, "food", "delivered", "Cash", date(-1), new OrderedItem(1, 1, 120, "completed"));
        putOrder(206, "food", "processed", "Cash", date(0), new OrderedItem(6, 1, 600, null));
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("201"));

        List<String> current = visibleTexts(home.findViewById(R.id.frame_layout));
        assertTrue(current.contains("203"));
        assertFalse(current.contains("202") || current.contains("204") || current.contains("205") || current.contains("206"));
        List<String> history = visibleTexts(tab(home, R.id.historyBottomMenu));
        assertTrue(history.contains("204"));
        assertFalse(history.contains("203") || history.contains("205"));
        // Only 204's 400 is counted; the completed 400 of item 5 in 203 is not, because 203 still
        // has the vendor's item 4 open.
        assertEquals(Arrays.asList("Order: 204", "₹ 400.0", "Total Orders: 1", "Total Payment:", "₹ 400.0"),
                visibleTexts(tab(home, R.id.paymentBottomMenu)));
    }

    @Test
    public void completingIsOfferedOnlyWhileTheVendorHasOpenItems() throws Exception {
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        // Seeded after the home screen loaded; each order screen below is built directly from its
        // summary, without the list.
        OrderSummary done = putOrder(301, "food", "processed", "Cash", date(0), new OrderedItem(1, 1, 120, "completed"), new OrderedItem(6, 1, 600, null));
        OrderSummary delivered = putOrder(302, "food", "delivered", "Cash", date(0), new OrderedItem(1, 1, 120, null));
        OrderSummary placed = putOrder(303, "food", "success", "Cash", date(0), new OrderedItem(1, 1, 120, null), new OrderedItem(2, 1, 180, null));
        // 301 has the vendor's item already completed and 302 is delivered, so neither offers
        // "Complete order".
        for (OrderSummary closed : Arrays.asList(done, delivered)) {
            Activity order = Robolectric.buildActivity(ViewOrderActivity.class, new Intent().putExtra("orderSummary", closed)).setup().get();
            assertFalse(shown(order).contains("Complete order"));
        }

        Activity order = Robolectric.buildActivity(ViewOrderActivity.class, new Intent().putExtra("orderSummary", placed)).setup().get();
        // Both items are this vendor's, giving "Single Vendor" and 120 + 180 = 300.
        assertTrue(shown(order).containsAll(Arrays.asList("Single Vendor", "₹ 300.0")));
        order.findViewById(R.id.completeOrder).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancelling must leave the items unchanged in the database.
        idle();
        assertNull(FirebaseDatabase.snapshot("Orders/303").getValue(OrderSummary.class).getOrderedItems().get(0).getItemStatus());
        order.findViewById(R.id.completeOrder).performClick();
        confirm(null);
        idleUntil(order::isFinishing);
        // Confirming marks every item of this vendor; here that is both items.
        for (OrderedItem item : FirebaseDatabase.snapshot("Orders/303").getValue(OrderSummary.class).getOrderedItems())
            assertEquals("completed", item.getItemStatus());
    }

    @Test
    public void profileRefusesAMobileNumberWithLettersOrTooShortAndAWrongPassword() throws Exception {
        Activity home = vendorHome();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        home.findViewById(R.id.viewProfile).performClick();
        refuseBadProfileInput(openNext(home, VendorProfileActivity.class));
    }

    /** A mobile number with letters or too short, an empty field and a wrong current password are refused. */
    static void refuseBadProfileInput(Activity profile) throws Exception {
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // Ten characters with letters and five digits are both refused with the same toast.
        for (String mobile : Arrays.asList("98765abcde", "98765")) {
            profile.findViewById(R.id.editProfile).performClick();
            confirm(mobile);
            assertEquals("Incorrect Phone Number!", ShadowToast.getTextOfLatestToast());
        }
        idle();
        // No number is stored for either input, so phoneNumber stays null.
        assertNull(FirebaseDatabase.snapshot("Users/" + FirebaseAuth.getInstance().getUid() + "/phoneNumber").getValue());

        profile.findViewById(R.id.changePassword).performClick();
        // An empty current password is refused before any check against the auth store.
        changePassword("", "secret2");
        assertEquals("Please fill each field!", ShadowToast.getTextOfLatestToast());
        changePassword("wrong1", "secret2");
        assertEquals("Incorrect Password!", ShadowToast.getTextOfLatestToast());
        // Signing in again with "secret1" shows that neither refused attempt changed the password.
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful());
    }

    /** Fills the profile's change password dialog and presses its button. */
    static void changePassword(String current, String next) throws Exception {
        // The latest dialog is the one opened by the change password click; the helper can be
        // called again while that dialog stays open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.currentPassword)).setText(current);
        ((TextView) dialog.findViewById(R.id.newPassword)).setText(next);
        dialog.findViewById(R.id.updatePassword).performClick();
        // Runs the posted work so the toast and any password update finish before the caller
        // asserts.
        idle();
    }
}
