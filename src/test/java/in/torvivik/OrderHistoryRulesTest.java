/*
 * Seeds the local SQLDatabase with summaries from putOrder, then reaches the vendor and delivery
 * history screens through their profiles and moves them to yesterday with pickYesterday. Orders
 * are dated date(-1), so those screens, which open on today, show them only after the date is
 * picked. The remaining tests use SQLDatabase alone on the application context: inserting,
 * updating statuses, reading back by date or ID, and looking up vendor names.
 */
package in.torvivik;

import static in.torvivik.VendorTest.openNext;
import static in.torvivik.VendorTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;

import in.torvivik.database.SQLDatabase;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The order and payment history screens by picked date, and the local order store (SQLDatabase) they read. */
public class OrderHistoryRulesTest extends AppTest {

    /** Picks yesterday in the history screen's date picker (it opens on today) and returns what the screen then shows. */
    private static List<String> pickYesterday(Activity history) throws Exception {
        // Fails unless the screen opened on today, so picking yesterday is a real change.
        assertTrue(shown(history).contains(date(0)));
        history.findViewById(R.id.calendarButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Derived through Calendar so month and year roll back on the first of a month; DatePicker
        // months are zero-based like Calendar's.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // Only the positive button applies the date; idle lets the list reload before it is read.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shown(history);
    }

    @Test
    public void vendorHistoriesShowThePickedDaysOrdersTheVendorFinished() throws Exception {
        Activity home = VendorTest.vendorHome();
        // The home's first load finishes before rows are inserted.
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        // insertSummary puts putOrder's summaries into the local store that the history screens
        // read.
        SQLDatabase store = new SQLDatabase(home);
        // Orders 401 and 403 each have one completed item and 402 has none.
        store.insertSummary(putOrder(401, "food", "delivered", "Cash", date(-1), new OrderedItem(1, 2, 240, "completed"), new OrderedItem(6, 1, 600, null)));
        store.insertSummary(putOrder(402, "food", "processed", "Cash", date(-1), new OrderedItem(2, 1, 180, null)));
        store.insertSummary(putOrder(403, "food", "processed", "Cash", date(-1), new OrderedItem(4, 1, 450, "completed"), new OrderedItem(7, 1, 40, null)));
        home.findViewById(R.id.viewProfile).performClick();
        Activity profile = openNext(home, VendorProfileActivity.class);

        profile.findViewById(R.id.viewOrders).performClick();
        List<String> orders = pickYesterday(openNext(profile, VendorOrderHistoryActivity.class));
        // Each order is listed at its completed items alone: 401 at 240.0 and 403 at 450.0, while
        // 402 is left out.
        assertTrue(orders.containsAll(Arrays.asList(date(-1), "401", "240.0", "403", "450.0")));
        assertFalse(orders.contains("402"));
        profile.findViewById(R.id.viewPaymentHistory).performClick();
        List<String> payments = pickYesterday(openNext(profile, VendorPaymentHistoryActivity.class));
        // 240 + 450 = 690 across the two orders.
        assertTrue(payments.containsAll(Arrays.asList("Total Orders: 2", "Total Payment: ₹ 690.0")));
    }

    @Test
    public void deliveryHistoriesShowThePickedDaysDeliveredOrdersAndTheMoneyCollected() throws Exception {
        Activity home = Robolectric.buildActivity(DeliveryActivity.class, signUp("delivery")).setup().get();
        idleUntil(() -> visibleTexts(home.findViewById(R.id.frame_layout)).contains("No new orders!"));
        SQLDatabase store = new SQLDatabase(home);
        // 501 is a cash parcel (499.5 + 30), 502 a card-paid food order (120 + 30) and 503 not yet
        // delivered.
        store.insertSummary(putOrder(501, "ecommerceReq", "delivered", "Cash", date(-1),
                new OrderedItem(499.5f, "Shoes", "R1", "Amazon", "BlueDart", "COD", "s.png", "")));
        store.insertSummary(putOrder(502, "food", "delivered", "Card", date(-1), new OrderedItem(1, 1, 120, "completed")));
        store.insertSummary(putOrder(503, "food", "processed", "Cash", date(-1), new OrderedItem(2, 1, 180, null)));
        home.findViewById(R.id.viewProfile).performClick();
        Activity profile = openNext(home, DeliveryProfileActivity.class);

        profile.findViewById(R.id.viewOrders).performClick();
        List<String> orders = pickYesterday(openNext(profile, DeliveryOrderHistoryActivity.class));
        // Delivered orders only, each at its full total.
        assertTrue(orders.containsAll(Arrays.asList(date(-1), "501", "529.5", "502", "150.0")));
        assertFalse(orders.contains("503"));
        profile.findViewById(R.id.viewPaymentHistory).performClick();
        List<String> payments = pickYesterday(openNext(profile, DeliveryPaymentHistoryActivity.class));
        // Both count as orders, but the payment total is only 529.5, the cash parcel; the card
        // order adds nothing.
        assertTrue(payments.containsAll(Arrays.asList("Total Orders: 2", "Total Payment: ₹ 529.5")));
    }

    @Test
    public void anOrderIsStoredOnceAndOnlyItsStatusesAreUpdated() {
        // Built on the application context, so no screen is needed.
        SQLDatabase store = new SQLDatabase(RuntimeEnvironment.getApplication());
        OrderSummary order = putOrder(601, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, null), new OrderedItem(6, 1, 600, null));
        store.insertSummary(order);
        store.insertSummary(putOrder(602, "food", "processed", "Cash", date(0), new OrderedItem(1, 1, 120, null)));
        order.setOrderStatus("delivered");
        order.getOrderedItems().get(0).setItemStatus("completed");
        // Inserting 601 again with changed statuses neither adds a row nor changes what was
        // stored.
        store.insertSummary(order);
        assertEquals(2, store.getSummariesByDate(date(0)).size());
        assertEquals("processed", store.getSummary(601).getOrderStatus());

        // These update calls change only 601's order status and its first item's status; the
        // second item and order 602 keep theirs.
        store.updateOrderStatus(order);
        store.updateFoodOrderItemStatus(601, order.getOrderedItems().get(0));
        OrderSummary stored = store.getSummary(601);
        assertEquals("delivered", stored.getOrderStatus());
        assertEquals(2, stored.getOrderedItems().size());
        assertEquals("completed", stored.getOrderedItems().get(0).getItemStatus());
        assertNull(stored.getOrderedItems().get(1).getItemStatus());
        assertEquals("processed", store.getSummary(602).getOrderStatus());
        assertNull(store.getSummary(602).getOrderedItems().get(0).getItemStatus());
    }

    @Test
    public void theReadersGiveBackTheOrdersOfTheDateAsStored() {
        SQLDatabase store = new SQLDatabase(RuntimeEnvironment.getApplication());
        store.insertSummary(putOrder(701, "food", "processed", "Cash", date(0), new OrderedItem(1, 2, 240, null)));
        store.insertSummary(putOrder(702, "printing", "delivered", "Paytm", date(-1), new OrderedItem("12", "40", true, "notes.pdf", "Staple it")));
        store.insertSummary(putOrder(703, "ecommerceReq", "delivered", "Cash", date(-1),
                new OrderedItem(499.5f, "Shoes", "R1", "Amazon", "BlueDart", "COD", "s.png", "Fragile")));

        // Copied into a list so it can be indexed; the test expects 702 before 703, the order they
        // were inserted in.
        List<OrderSummary> yesterday = new ArrayList<>(store.getSummariesByDate(date(-1)));
        assertEquals(2, yesterday.size());
        OrderSummary print = yesterday.get(0);
        // Every summary field comes back as written, including the 123 OTP, the 12:30 time,
        // charges of 30 and the shipping name and phone.
        assertEquals(Arrays.asList(702, "printing", "Paytm", "delivered", "123", date(-1) + " / 12:30", 30f, "Asha Patil", "9822000000"),
                Arrays.asList(print.getOrderID(), print.getOrderType(), print.getPaymentMode(), print.getOrderStatus(), print.getOrderOTP(),
                        print.getOrderTimeStamp(), print.getOrderCharges(), print.getShippingDetails().getCustomerName(),
                        print.getShippingDetails().getContactNumber()));
        OrderedItem pages = print.getOrderedItems().get(0);
        assertEquals(Arrays.asList("12", "40", true, "notes.pdf", "Staple it"),
                Arrays.asList(pages.getColorPages(), pages.getBlackPages(), pages.getSpiralBind(), pages.getUploadedFileName(), pages.getComments()));
        OrderedItem parcel = yesterday.get(1).getOrderedItems().get(0);
        assertEquals(Arrays.asList(499.5f, "Shoes", "R1", "Amazon", "BlueDart", "COD", "s.png", "Fragile"),
                Arrays.asList(parcel.getTotalPrice(), parcel.getParcelName(), parcel.getRegNo(), parcel.getEcommerceName(),
                        parcel.getLogisticName(), parcel.getParcelPayMode(), parcel.getUploadedFileName(), parcel.getComments()));

        // getSummaryByDate matches both ID and date, so 701 is found under today but not under
        // yesterday, and an unknown ID gives null.
        OrderedItem food = store.getSummaryByDate(701, date(0)).getOrderedItems().get(0);
        assertEquals(Arrays.asList(1, 2, 240f), Arrays.asList(food.getProductID(), food.getQuantity(), food.getTotalPrice()));
        assertNull(store.getSummaryByDate(701, date(-1)));
        assertNull(store.getSummary(799));
    }

    @Test
    public void vendorNamesAreLookedUpByTheVendorsId() {
        SQLDatabase store = new SQLDatabase(RuntimeEnvironment.getApplication());
        store.insertVendor(new in.torvivik.models.Vendor(7, 1, 1, "Campus Bakery", "vendor-uid", false));
        assertEquals("Campus Bakery", store.getVendorNameByID(7));
        // An unknown vendor ID gives NA rather than null.
        assertEquals("NA", store.getVendorNameByID(8));
    }
}
