/*
 * Drives the delivery user's screens under Robolectric. Each test seeds orders with putOrder,
 * signs up a delivery user and builds DeliveryActivity from the sign-up's intent. It then waits
 * with idleUntil until the frame shows the expected order or the empty message. OTP entry and
 * downloads go through dialogs answered with confirm, and results are read back from the database
 * with FirebaseDatabase.snapshot. The static helpers open the home screen, read the frame's texts
 * and place files where a download reads them, while VendorTest supplies the shared profile,
 * refresh and sign-out checks.
 */
package in.torvivik;

import static in.torvivik.VendorTest.openNext;
import static in.torvivik.VendorTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The delivery user's screens: home tabs with the customer's OTP, viewing an order, profile; and the rules under them. */
public class DeliveryTest extends AppTest {

    /**
     * Opens the delivery home from the intent login started.
     */
    private static Activity deliveryHome(Intent login) {
        // Checks that signUp routed the new user to DeliveryActivity before that same intent is
        // handed to the activity.
        assertEquals(DeliveryActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(DeliveryActivity.class, login).setup().get();
    }

    private static List<String> frame(Activity home) {
        // Texts inside frame_layout only, the area holding the current tab, so text outside it
        // does not disturb the list assertions.
        return visibleTexts(home.findViewById(R.id.frame_layout));
    }

    /** A file in the storage stand-in's folder, as the customer's upload left it. */
    private static void stored(String path, String content) throws Exception {
        // The folder comes from the torvivik.storage system property; a path such as Printing
        // Files/notes.pdf becomes a subfolder and a file under it.
        File file = new File(System.getProperty("torvivik.storage"), path);
        // Creates the missing parent folders so nested paths work in a fresh folder.
        file.getParentFile().mkdirs();
        // Writes the content's bytes, which the tests compare back as strings after a download.
        Files.write(file.toPath(), content.getBytes());
    }

    private static File downloads() {
        // The public Downloads folder, where the order screen saves attachments and where the
        // tests read them back.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void homeTabsAndTheCustomersOtp() throws Exception {
        // Order 101 is listed as 870.0: items of 240 and 600 plus the 30 charges that putOrder
        // records, as the reader test in OrderHistoryRulesTest shows. Order 102 is 180 + 30 = 210.
        putOrder(101, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, "completed"), new OrderedItem(6, 1, 600, null));
        putOrder(102, "food", "delivered", "Paytm", date(0), new OrderedItem(2, 1, 180, "completed"));
        Activity home = deliveryHome(signUp("delivery"));
        idleUntil(() -> frame(home).contains("101"));
        // The whole frame in order: only 101, which is still processed; 102 is already delivered
        // and stays off the current tab.
        assertEquals(Arrays.asList("Order ID:", "101", "Amount: ₹", "870.0", date(0) + " / 12:30", "Payment mode:", "Cash", "Enter OTP"), frame(home));

        home.findViewById(R.id.enterOTP).performClick();
        // confirm types into the OTP dialog. The wrong code 999 gives a toast and leaves the order
        // processed, while 123, the OTP putOrder stores, marks it delivered.
        confirm("999");
        assertEquals("Invalid OTP!", ShadowToast.getTextOfLatestToast());
        assertEquals("processed", FirebaseDatabase.snapshot("Orders/101/orderStatus").getValue());
        home.findViewById(R.id.enterOTP).performClick();
        confirm("123");
        assertEquals("delivered", FirebaseDatabase.snapshot("Orders/101/orderStatus").getValue());
        // With its only current order delivered, the tab falls back to the empty message.
        idleUntil(() -> frame(home).contains("No new orders!"));

        List<String> history = visibleTexts(tab(home, R.id.historyBottomMenu));
        assertTrue(history.containsAll(Arrays.asList("101", "102")));
        // The payments tab lists 102 before 101 and sums them: 210 + 870 = 1080.
        assertEquals(Arrays.asList("Order: 102", "Payment Mode: Paytm", "₹ 210.0", "Order: 101", "Payment Mode: Cash", "₹ 870.0",
                "Total Orders: 2", "Total Payment:", "₹ 1080.0"), visibleTexts(tab(home, R.id.paymentBottomMenu)));
        // The notifications tab shows fixed texts that do not depend on the orders.
        assertEquals(Arrays.asList("Welcome to Torvivik!", "Collect the customer's OTP before handing over an order."),
                visibleTexts(tab(home, R.id.notificationBottomMenu)));
    }

    @Test
    public void viewingAPrintingOrderCallingDownloadingAndTheOtp() throws Exception {
        // A printing order with 12 colour pages, 40 black-and-white pages, spiral binding and
        // notes.pdf; the file is then put where the download reads it.
        putOrder(101, "printing", "processed", "Cash", date(0), new OrderedItem("12", "40", true, "notes.pdf", "Staple it"));
        stored("Printing Files/notes.pdf", "PDF");
        Activity home = deliveryHome(signUp("delivery"));
        idleUntil(() -> frame(home).contains("101"));
        ((ExpandableListView) home.findViewById(R.id.expandableListView)).getChildAt(0).performClick();
        // Clicking the list's first child row must start ViewOrderActivity for that order.
        Activity order = openNext(home, ViewOrderActivity.class);
        // Shows the print options with the shipping name, phone and address lines that putOrder
        // gives the order.
        assertTrue(shown(order).containsAll(Arrays.asList("Color Pages", "Black and White Pages", "Spiral Bind", "12", "40", "Yes",
                "Staple it", "Asha Patil", "9822000000", "12 FC Road", "Shivajinagar")));

        // Both permissions are granted first; without them the screen asks for a permission
        // instead of acting, as the parcel test shows for the call.
        shadowOf(order.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        order.findViewById(R.id.callCustomer).performClick();
        Intent call = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the customer's number as a tel: URI.
        assertEquals(Uri.parse("tel:9822000000"), call.getData());

        // As on a device, the Downloads folder lies in the external storage that the FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        // The download copies the stored file into Downloads under the name SS_101.pdf for order
        // 101.
        order.findViewById(R.id.downloadAttachment).performClick();
        // idle runs the pending work so the toast and the file exist before they are checked.
        idle();
        assertEquals("File SS_101.pdf Download Complete!", ShadowToast.getTextOfLatestToast());
        // The copy holds exactly the bytes stored above.
        assertEquals("PDF", new String(Files.readAllBytes(new File(downloads(), "SS_101.pdf").toPath())));
        // Accepting the dialog that follows opens the downloaded file.
        confirm(null);
        Intent open = shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is handed on through a content URI from the app's provider authority rather
        // than as a file path.
        assertEquals("in.torvivik.provider", open.getData().getAuthority());

        // Completing from the order screen takes the same OTP and closes the screen once the order
        // is delivered.
        order.findViewById(R.id.completeOrder).performClick();
        confirm("123");
        assertTrue(order.isFinishing());
        assertEquals("delivered", FirebaseDatabase.snapshot("Orders/101/orderStatus").getValue());
    }

    @Test
    public void profileHistoriesMobilePasswordAndSignOut() throws Exception {
        // A delivered order only, so the home shows the empty message, while the histories list it
        // at 240 + 30 = 270.
        putOrder(101, "food", "delivered", "Cash", date(0), new OrderedItem(1, 2, 240, "completed"));
        Activity home = deliveryHome(signUp("delivery"));
        idleUntil(() -> frame(home).contains("No new orders!"));
        home.findViewById(R.id.viewProfile).performClick();
        // useProfile walks the profile's order-history and payment-history screens and checks each
        // for the given texts.
        VendorTest.useProfile(openNext(home, DeliveryProfileActivity.class), DeliveryOrderHistoryActivity.class,
                Arrays.asList(date(0), "101", "270.0"), DeliveryPaymentHistoryActivity.class,
                Arrays.asList("Order: 101", "Total Orders: 1", "Total Payment: ₹ 270.0"));
        // Reuses VendorTest's sign-out check on this home.
        VendorTest.homeClosedAtSignOutWritesNoOrders(home);
    }

    @Test
    public void anOrderAssignedLaterAppearsAndAFailedRefreshKeepsIt() throws Exception {
        Activity home = deliveryHome(signUp("delivery"));
        idleUntil(() -> frame(home).contains("No new orders!"));
        // The order is written after the home has already shown its empty tab, so it has to reach
        // the screen after start-up.
        putOrder(101, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, "completed"));
        VendorTest.laterOrderAndFailedRefresh(home);
    }

    @Test
    @Config(qualifiers = "h1200dp") // tall enough to show every listed order
    public void tabsKeepTodaysOrdersOfNoOneElseAndCountWhatWasCollected() throws Exception {
        // Signing up first gives the uid that order 203 is assigned to below.
        Intent login = signUp("delivery");
        // One order for each rule: 201 unassigned and processed, 202 assigned to another uid, 203
        // shipped and assigned to this user, 204 pending, 205 delivered yesterday, and 206 to 209
        // delivered today with card, cash, Paytm and Paytm.
        putOrder(201, "food", "processed", "Cash", date(0), new OrderedItem(1, 1, 120, null));
        putOrder(202, "food", "processed", "Cash", date(0), new OrderedItem(2, 1, 180, null));
        FirebaseDatabase.getInstance().getReference().child("Orders/202/deliveryID").setValue("delivery-uid-1");
        putOrder(203, "food", "shipped", "Cash", date(0), new OrderedItem(4, 1, 450, null));
        FirebaseDatabase.getInstance().getReference().child("Orders/203/deliveryID").setValue(FirebaseAuth.getInstance().getUid());
        putOrder(204, "food", "pending", "Cash", date(0), new OrderedItem(5, 1, 400, null));
        putOrder(205, "food", "delivered", "Cash", date(-1), new OrderedItem(5, 1, 400, null));
        putOrder(206, "food", "delivered", "Card", date(0), new OrderedItem(1, 1, 120, null));
        putOrder(207, "ecommerceReq", "delivered", "Cash", date(0), new OrderedItem(499.5f, "Shoes", "R1", "Amazon", "BlueDart", "COD", "s.png", ""));
        putOrder(208, "ecommerceReq", "delivered", "Paytm", date(0), new OrderedItem(899, "Watch", "R2", "Flipkart", "Ekart", "Prepaid", "w.png", ""));
        putOrder(209, "printing", "delivered", "Paytm", date(0), new OrderedItem("2", "10", false, "cv.pdf", ""));
        Activity home = deliveryHome(login);
        idleUntil(() -> frame(home).contains("201"));

        List<String> current = frame(home);
        assertTrue(current.contains("203"));
        // The current tab keeps unassigned or own orders that are processed or shipped, and drops
        // another's order, a pending one and delivered ones.
        assertFalse(current.contains("202") || current.contains("204") || current.contains("205") || current.contains("206"));
        List<String> history = visibleTexts(tab(home, R.id.historyBottomMenu));
        assertTrue(history.containsAll(Arrays.asList("206", "207", "208", "209")));
        // History keeps today's delivered orders only, so 201 (not delivered) and 205 (yesterday)
        // are out.
        assertFalse(history.contains("201") || history.contains("205"));
        List<String> payments = visibleTexts(tab(home, R.id.paymentBottomMenu));
        // The cash-on-delivery parcel counts 499.5 + 30 = 529.5, and four orders are counted.
        assertTrue(payments.containsAll(Arrays.asList("₹ 529.5", "Total Orders: 4")));
        // The last text is the total, 589.5, which is 60 more than that parcel.
        assertEquals("₹ 589.5", payments.get(payments.size() - 1));
    }

    @Test
    public void viewingAParcelOrderAndWhatIsRefused() throws Exception {
        signUp("delivery");
        // putOrder returns the summary it wrote, which is passed straight to the order screen as
        // the orderSummary extra without going through the home.
        OrderSummary parcel = putOrder(301, "ecommerceReq", "processed", "Cash", date(0),
                new OrderedItem(499.5f, "Shoes", "R1", "Amazon", "BlueDart", "COD", "shot.png", ""));
        Activity order = Robolectric.buildActivity(ViewOrderActivity.class, new Intent().putExtra("orderSummary", parcel)).setup().get();
        // A COD parcel shows its price plus the 30 charges, 529.5, and No Comments for the empty
        // comment.
        assertTrue(shown(order).containsAll(Arrays.asList("Parcel Name", "Ecommerce Name", "Parcel Price", "Shoes", "Amazon", "₹ 499.5",
                "Logistic Name : BlueDart", "No Comments", "₹ 529.5")));

        order.findViewById(R.id.callCustomer).performClick();
        // Without CALL_PHONE granted, the click starts no call and asks for that permission
        // instead.
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(order).getNextStartedActivity().getAction()));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(order).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(order.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        order.findViewById(R.id.downloadAttachment).performClick();
        idle();
        // The screenshot is not yet in storage, so the download fails with a toast.
        assertEquals("File Download Failed!", ShadowToast.getTextOfLatestToast());
        stored("Ecommerce Screenshots/shot.png", "PNG");
        order.findViewById(R.id.downloadAttachment).performClick();
        idle();
        // After a successful download the same file is already in Downloads, so a second click
        // shows a dialog instead of copying.
        order.findViewById(R.id.downloadAttachment).performClick();
        assertEquals("File already exist!", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // The same summary, now delivered and without a phone number, is shown on a fresh screen.
        parcel.getShippingDetails().setContactNumber("");
        parcel.setOrderStatus("delivered");
        order = Robolectric.buildActivity(ViewOrderActivity.class, new Intent().putExtra("orderSummary", parcel)).setup().get();
        // A delivered order offers no OTP entry.
        assertFalse(shown(order).contains("Enter OTP"));
        shadowOf(order.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        order.findViewById(R.id.callCustomer).performClick();
        // An empty number stops the call with a toast even though the permission is granted.
        assertEquals("Contact number not available or invalid!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void profileRefusesAMobileNumberWithLettersOrTooShortAndAWrongPassword() throws Exception {
        Activity home = deliveryHome(signUp("delivery"));
        idleUntil(() -> frame(home).contains("No new orders!"));
        home.findViewById(R.id.viewProfile).performClick();
        // VendorTest's checks on bad mobile numbers and a wrong password run unchanged on the
        // delivery profile.
        VendorTest.refuseBadProfileInput(openNext(home, DeliveryProfileActivity.class));
    }
}
