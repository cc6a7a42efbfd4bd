/*
 * Robolectric tests that drive the customer's profile, address, notification, feedback, event
 * booking, parcel, printing and calling screens the way a user would, then check toasts, dialog
 * titles, view texts and the records kept under Users, Feedback, Bookings and Orders. Most tests
 * start from home(), which signs up a customer and opens HomeActivity, and move between screens
 * through next() and started(), which take the next intent the current screen started and launch
 * or inspect it. Uploads go through attach(), which pairs the Documents provider with an input
 * stream registered for a content Uri. The tests share the User singleton, the signed-in
 * FirebaseAuth user, the FirebaseDatabase instance and the latest toast and dialog, so assertions
 * must follow the clicks that produce them.
 */
package in.torvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.payu.payuui.Activity.PayUBaseActivity;

import in.torvivik.models.Feedback;
import in.torvivik.models.OrderSummary;
import in.torvivik.models.OrderedItem;
import in.torvivik.models.RegistrationData;
import in.torvivik.models.ShippingDetails;
import in.torvivik.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The customer's account screens (profile, addresses, notifications, feedback) and other services. */
public class CustomerServicesTest extends AppTest {

    /**
     * Authority under which Documents is registered; attach() builds every picked file's content
     * Uri on it, so queries for those Uris reach that provider.
     */
    private static final String DOCUMENTS = "in.torvivik.test.documents";

    /**
     * Writes a new phone number straight into the database behind the open profile, so only the
     * sync button can bring it onto the screen.
     */
    @Test
    public void syncRereadsTheUsersRecordAndRefreshesTheProfile() throws Exception {
        Activity profile = profile();
        db("Users/" + uid() + "/phoneNumber").setValue("9123456780");
        profile.findViewById(R.id.syncProfile).performClick();
        idle();
        assertEquals("9123456780", text(profile, R.id.userMobile));
        assertEquals("Profile Updated!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen's text is checked at once, but the stored number is polled with idleUntil rather
     * than read a single time.
     */
    @Test
    public void mobileNumberIsStoredInTheUsersRecord() throws Exception {
        Activity profile = profile();
        enterMobile(profile, "9876543210");
        assertEquals("Updated Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("9876543210", text(profile, R.id.userMobile));
        idleUntil(() -> "9876543210".equals(FirebaseDatabase.snapshot("Users/" + uid() + "/phoneNumber").getValue()));
    }

    /**
     * One number holds a space and the other has nine digits; each case is passed as the assertion
     * message so a failure names it.
     */
    @Test
    public void mobileNumberWithOtherThanDigitsOrUnderTenDigitsIsRefused() throws Exception {
        Activity profile = profile();
        for (String wrong : new String[]{"98765 43210", "987654321"}) {
            enterMobile(profile, wrong);
            assertEquals(wrong, "Incorrect Phone Number!", ShadowToast.getTextOfLatestToast());
        }
        // Neither the User singleton nor the Users record may hold a number after both refusals.
        idle();
        assertNull(User.getInstance().getPhoneNumber());
        assertFalse(FirebaseDatabase.snapshot("Users/" + uid() + "/phoneNumber").exists());
    }

    /**
     * signsIn() tries both passwords against the signed-in account's email, so the old one must
     * fail and the new one succeed.
     */
    @Test
    public void changedPasswordIsTheOneThatSignsIn() throws Exception {
        Activity profile = profile();
        changePassword(profile, "secret1", "secret2");
        assertEquals("Password Successfully Updated \u263b!", ShadowToast.getTextOfLatestToast());
        assertFalse(signsIn("secret1"));
        assertTrue(signsIn("secret2"));
    }

    /**
     * The first call leaves the current password empty and the second gives a wrong one;
     * afterwards the original password must still sign in.
     */
    @Test
    public void passwordChangeNeedsBothFieldsAndTheRightCurrentPassword() throws Exception {
        Activity profile = profile();
        changePassword(profile, "", "secret2");
        assertEquals("Please fill each field!", ShadowToast.getTextOfLatestToast());
        changePassword(profile, "wrong1", "secret2");
        assertEquals("Incorrect Password!", ShadowToast.getTextOfLatestToast());
        assertTrue(signsIn("secret1"));
    }

    /**
     * confirm(null) accepts the sign-out question; the screen must then start LoginActivity, drop
     * the auth user and finish.
     */
    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        Activity profile = profile();
        profile.findViewById(R.id.logOut).performClick();
        confirm(null);
        next(profile, LoginActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(profile.isFinishing());
    }

    /**
     * City index 2 and location index 1 are picked; the stored ids asserted afterwards are 2 for
     * locationID and 3 for subLocation, compared as Long values.
     */
    @Test
    public void changedLocationIsStoredInTheUsersRecord() throws Exception {
        Activity profile = profile();
        profile.findViewById(R.id.changeLocation).performClick();
        Activity location = next(profile, SelectLocationActivity.class);
        idle();
        ((Spinner) location.findViewById(R.id.citySpinner)).setSelection(2);
        // Idles between the two choices, since the location spinner is chosen from only after the
        // city has been picked.
        idle();
        ((Spinner) location.findViewById(R.id.locationSpinner)).setSelection(1);
        location.findViewById(R.id.saveLocation).performClick();
        assertEquals("Location Set Successfully!", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> Long.valueOf(3).equals(FirebaseDatabase.snapshot("Users/" + uid() + "/subLocation").getValue()));
        assertEquals(2L, FirebaseDatabase.snapshot("Users/" + uid() + "/locationID").getValue());
    }

    /**
     * Two addresses are added through the cart's checkout flow before the profile lists them, so
     * the list starts with Asha then Ravi.
     */
    @Test
    public void removedAddressLeavesTheUsersRecord() throws Exception {
        HomeActivity home = CustomerOrderingTest.customerAtHome("Pune", "Kothrud");
        MyCartActivity cart = CustomerOrderingTest.cartWith(home, R.id.food, "Veg Thali");
        cart.findViewById(R.id.proceed).performClick();
        CustomerOrderingTest.addAddress(cart, "Asha", "12 MG Road", "9876543210");
        CustomerOrderingTest.addAddress(cart, "Ravi", "4 FC Road", "9876501234");
        Activity profile = drawer(home, R.id.my_account, ProfileActivity.class);
        profile.findViewById(R.id.viewAddress).performClick();
        Activity addresses = next(profile, ShippingAddressActivity.class);
        idle();
        ListView list = addresses.findViewById(R.id.addressList);
        assertEquals("[Asha, 12 MG Road, 9876543210, Edit, Remove, Ravi, 4 FC Road, 9876501234, Edit, Remove]",
                visibleTexts(list).toString());
        list.getChildAt(0).findViewById(R.id.removeAddress).performClick();
        confirm(null);
        assertEquals("[Ravi, 4 FC Road, 9876501234, Edit, Remove]", visibleTexts(list).toString());
        idleUntil(() -> FirebaseDatabase.snapshot("Users/" + uid() + "/shippingDetails").getChildrenCount() == 1);
        // After the removal the remaining address sits at index 0 of shippingDetails.
        assertEquals("Ravi", FirebaseDatabase.snapshot("Users/" + uid() + "/shippingDetails/0/customerName").getValue());

        // an address added after the removal gets an id of its own, so removing the other leaves it
        MyCartActivity again = drawer(home, R.id.my_cart, MyCartActivity.class);
        again.findViewById(R.id.proceed).performClick();
        CustomerOrderingTest.addAddress(again, "Meera", "7 JM Road", "9876500000");
        profile.findViewById(R.id.viewAddress).performClick();
        // The address screen is opened anew so the list shows the address added from the cart.
        list = next(profile, ShippingAddressActivity.class).findViewById(R.id.addressList);
        idle();
        // Removes the first row, which is now Ravi; Meera must survive both on screen and as the
        // only stored address.
        list.getChildAt(0).findViewById(R.id.removeAddress).performClick();
        confirm(null);
        assertEquals("[Meera, 7 JM Road, 9876500000, Edit, Remove]", visibleTexts(list).toString());
        idleUntil(() -> FirebaseDatabase.snapshot("Users/" + uid() + "/shippingDetails").getChildrenCount() == 1);
        assertEquals("Meera", FirebaseDatabase.snapshot("Users/" + uid() + "/shippingDetails/0/customerName").getValue());
    }

    @Test
    public void notificationsShowTheGlobalAndUserMessages() throws Exception {
        // Reads every visible text on the screen: the heading, then one message per notification.
        Activity notifications = drawer(home(), R.id.notification, NotificationActivity.class);
        idle();
        assertEquals("[Notifications, Welcome to Torvivik!, Free delivery on orders above 500 this week.]",
                visibleTexts(notifications.getWindow().getDecorView()).toString());
    }

    @Test
    public void withoutNotificationsTheEmptyMessageShows() throws Exception {
        Activity home = home();
        // Deletes the whole Notifications node before the screen opens, so only the empty-state
        // message may show.
        db("Notifications").setValue(null);
        Activity notifications = drawer(home, R.id.notification, NotificationActivity.class);
        idle();
        assertEquals("[Notifications, No notifications yet!]",
                visibleTexts(notifications.getWindow().getDecorView()).toString());
    }

    /**
     * Type index 1 is expected to be saved as "Complaint", and the text's surrounding spaces must
     * be trimmed.
     */
    @Test
    public void feedbackIsSavedUnderItsPushKey() throws Exception {
        Activity profile = profile();
        profile.findViewById(R.id.feedback).performClick();
        Activity feedback = next(profile, FeedbackActivity.class);
        ((Spinner) feedback.findViewById(R.id.feedbackType)).setSelection(1);
        type(feedback, R.id.feedbackText, " The parcel came late. ");
        feedback.findViewById(R.id.submitFeedback).performClick();
        idle();
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        assertEquals(1, FirebaseDatabase.snapshot("Feedback").getChildrenCount());
        DataSnapshot saved = FirebaseDatabase.snapshot("Feedback").getChildren().iterator().next();
        Feedback stored = saved.getValue(Feedback.class);
        // The record's own id must equal the push key it was written under.
        assertEquals(saved.getKey(), stored.getId());
        assertEquals(uid(), stored.getUserID());
        assertEquals("Complaint", stored.getType());
        assertEquals("The parcel came late.", stored.getFeedback());
        // The pattern accepts a capitalised month name, a day of one or two digits, a four-digit
        // year, a slash and a two-digit hour and minute.
        assertTrue(stored.getTimeStamp(), stored.getTimeStamp().matches("[A-Z][a-z]+ \\d{1,2}, \\d{4} / \\d\\d:\\d\\d"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        Activity profile = profile();
        profile.findViewById(R.id.feedback).performClick();
        Activity feedback = next(profile, FeedbackActivity.class);
        // Text of only spaces counts as empty, so the screen must stay open and nothing may be
        // written.
        type(feedback, R.id.feedbackText, "   ");
        feedback.findViewById(R.id.submitFeedback).performClick();
        idle();
        assertEquals("Please write your feedback!", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertFalse(FirebaseDatabase.snapshot("Feedback").exists());
    }

    /**
     * pay() with a null answer lets the real PayU screen return its own result, which must be
     * reported as failed.
     */
    @Test
    public void unpaidEventBookingShowsAFailedSummaryAndBooksNothing() throws Exception {
        Activity registration = eventRegistration(home());
        Intent summary = pay(registration, "12345678", "9876543210", null);
        assertEquals("failed", summary.getStringExtra("status"));
        Activity screen = Robolectric.buildActivity(RegistrationSummaryActivity.class, summary).setup().get();
        assertEquals("Payment Unsuccessful", text(screen, R.id.message));
        assertEquals("12345678", text(screen, R.id.registrationNumber));
        // A failed payment writes no Bookings node at all.
        assertFalse(FirebaseDatabase.snapshot("Bookings").exists());
    }

    @Test
    public void paidEventBookingIsStoredAndCannotBeRepeated() throws Exception {
        Activity home = home();
        Intent summary = pay(eventRegistration(home), "12345678", "9876543210", "{\"status\":\"success\"}");
        assertEquals("success", summary.getStringExtra("status"));
        // The booking is kept under the event at index 0, one child per registration.
        DataSnapshot bookings = FirebaseDatabase.snapshot("Bookings/Events/0");
        assertEquals(1, bookings.getChildrenCount());
        RegistrationData booking = bookings.getChildren().iterator().next().getValue(RegistrationData.class);
        assertEquals("success", booking.getPaymentStatus());
        assertEquals(uid(), booking.getUserID());
        assertEquals("12345678", booking.getRegistrationNo());
        assertEquals("9876543210", booking.getPhoneNumber());

        // Opening the events screen again and booking must show the Already Registered dialog
        // instead of starting registration.
        Activity events = openEvents(home);
        events.findViewById(R.id.bookBtn).performClick();
        idle();
        assertEquals("Already Registered!", title(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(events).getNextStartedActivity());
    }

    /**
     * Runs the events screen through stop and restart, then deletes event 0; exactly one toast
     * proves the screen reacts to that change once and not once per start.
     */
    @Test
    public void eventsScreenReturnedToFollowsTheEventOnce() throws Exception {
        Activity home = home();
        home.findViewById(R.id.events).performClick();
        // A controller is kept here, unlike next(), so the lifecycle can be driven step by step.
        ActivityController<EventsActivity> events = Robolectric.buildActivity(EventsActivity.class, started(home, EventsActivity.class)).setup();
        events.pause().stop().start().resume();
        // Clears toasts from setup so the count covers only the deletion.
        ShadowToast.reset();
        db("Events/0").setValue(null);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void eventDetailsMustBeFilledWithAnEightCharacterNumberAndTenDigitContact() throws Exception {
        Activity registration = eventRegistration(home());
        // Each row holds a registration number, a contact number and the toast expected: blank
        // fields first, then seven and nine characters, then a nine-digit contact.
        String[][] cases = {{"", "9876543210", "Please fill each field!"}, {"12345678", "", "Please fill each field!"},
                {"1234567", "9876543210", "Invalid Details!"}, {"123456789", "9876543210", "Invalid Details!"},
                {"12345678", "987654321", "Invalid Details!"}};
        for (String[] details : cases) {
            type(registration, R.id.registrationNumber, details[0]);
            type(registration, R.id.contactNo, details[1]);
            registration.findViewById(R.id.payNow).performClick();
            assertEquals(details[0] + "/" + details[1], details[2], ShadowToast.getTextOfLatestToast());
            // No case may start the payment screen.
            assertNull(shadowOf(registration).getNextStartedActivity());
        }
    }

    @Test
    public void parcelRequestIsPaidInCashAndStoredWithItsScreenshot() throws Exception {
        Activity home = home();
        home.findViewById(R.id.ecommerce).performClick();
        Activity request = next(home, EcommerceRequestActivity.class);
        fillParcel(request, "COD");
        attach(request, sampleFile("screenshot.png", "png bytes"));
        Activity payment = submitWithNewAddress(request);
        // The order value "499.50" is shown as 499.5; adding the 40 delivery charge gives the
        // 539.5 total.
        assertEquals("Parcel Charge : ₹ 499.5\nDelivery Charges : ₹ 40\nTotal Amount : ₹ 539.5", text(payment, R.id.payingAmount));
        OrderSummary order = payCash(payment);
        OrderedItem item = order.getOrderedItems().get(0);
        assertEquals("ecommerceReq", order.getOrderType());
        assertEquals(40f, order.getOrderCharges(), 0);
        assertEquals("[Headphones, AMZ-4471, Amazon, BlueDart, COD, 499.5]", Arrays.asList(item.getParcelName(),
                item.getRegNo(), item.getEcommerceName(), item.getLogisticName(), item.getParcelPayMode(), item.getTotalPrice()).toString());
        // The screenshot must be stored under Ecommerce Screenshots with its .png extension and
        // its bytes unchanged.
        assertStored("Ecommerce Screenshots", item.getUploadedFileName(), ".png", "png bytes");
    }

    /**
     * Each refusal is checked by refused(), which also requires that no dialog or screen appears.
     */
    @Test
    public void parcelRequestNeedsEveryFieldAScreenshotAndAPaymentMode() throws Exception {
        Activity home = home();
        home.findViewById(R.id.ecommerce).performClick();
        Activity request = next(home, EcommerceRequestActivity.class);
        fillParcel(request, "COD");
        refused(request, "Please fill each field!");                 // no screenshot
        attach(request, sampleFile("screenshot.png", "png bytes"));
        // A single space in the logistics field must count as blank.
        type(request, R.id.logisticName, " ");
        refused(request, "Please fill each field!");                 // a blank field
        fillParcel(request, "Select payment mode");
        refused(request, "Please fill each field!");                 // no payment mode
        fillParcel(request, "COD");
        type(request, R.id.orderValue, ".");
        refused(request, "Please fill each field!");                 // an order value that is no number
        fillParcel(request, "COD");
        request.findViewById(R.id.submitRequest).performClick();
        idle();
        // With a valid form and no address yet, submitting opens the address form; name and mobile
        // are filled but the first address line is left empty.
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((EditText) form.findViewById(R.id.customerNameInput)).setText("Asha");
        ((EditText) form.findViewById(R.id.mobileNumber)).setText("9876543210");
        confirm(null);                              // an address without its first line
        assertEquals("Red Alert!", title(ShadowDialog.getLatestDialog()));
        // The incomplete address must not reach the User singleton.
        assertTrue(User.getInstance().getShippingDetails().isEmpty());
    }

    @Test
    public void parcelAndPrintingRequestsOutsideServiceHoursAreRefused() throws Exception {
        Activity home = home();
        home.findViewById(R.id.ecommerce).performClick();
        Activity request = next(home, EcommerceRequestActivity.class);
        fillParcel(request, "COD");
        attach(request, sampleFile("screenshot.png", "png bytes"));
        // Both forms are complete before the clock is moved, so only the hour can refuse them.
        home.findViewById(R.id.onlinePrint).performClick();
        Activity printing = next(home, PrintingActivity.class);
        type(printing, R.id.colorPages, "1-3");
        attach(printing, sampleFile("notes.pdf", "pdf bytes"));
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts the default zone so local time is 23:mm; for a UTC hour of 10, (35 - 10) % 24 -
        // 12 gives -11, so GMT-11:00 and local hour 23; for UTC hour 23 it gives 0, GMT+00:00.
        // Offsets stay within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (35 - utcHour) % 24 - 12)));  // 23:00
        for (Activity screen : new Activity[]{request, printing}) {
            screen.findViewById(R.id.submitRequest).performClick();
            idle();
            assertEquals("Message", title(ShadowDialog.getLatestDialog()));
            // The refusal is a dialog titled Message, with no toast.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Picks both colour and black-and-white pages with spiral binding; only the 25.0 delivery
     * charge is billed.
     */
    @Test
    public void printingOrderIsStoredWithItsPagesBindingAndFile() throws Exception {
        Activity home = home();
        home.findViewById(R.id.onlinePrint).performClick();
        Activity printing = next(home, PrintingActivity.class);
        printing.findViewById(R.id.both).performClick();
        type(printing, R.id.colorPages, "1-3");
        type(printing, R.id.blackPages, "4-20");
        printing.findViewById(R.id.spiralBind).performClick();
        attach(printing, sampleFile("notes.pdf", "pdf bytes"));
        Activity payment = submitWithNewAddress(printing);
        assertEquals("Delivery Charges : ₹ 25.0\nTotal Amount : ₹ 25.0", text(payment, R.id.payingAmount));
        OrderSummary order = payCash(payment);
        OrderedItem item = order.getOrderedItems().get(0);
        assertEquals("printing", order.getOrderType());
        assertEquals(25f, order.getOrderCharges(), 0);
        assertEquals("[1-3, 4-20, true]", Arrays.asList(item.getColorPages(), item.getBlackPages(), item.getSpiralBind()).toString());
        // The PDF must be stored under Printing Files with its .pdf extension and the same bytes.
        assertStored("Printing Files", item.getUploadedFileName(), ".pdf", "pdf bytes");
    }

    /**
     * The file is named without an extension; an empty extension matches any stored name, so only
     * the content is really checked.
     */
    @Test
    public void printingFileWithoutAnExtensionIsStored() throws Exception {
        Activity home = home();
        home.findViewById(R.id.onlinePrint).performClick();
        Activity printing = next(home, PrintingActivity.class);
        type(printing, R.id.colorPages, "1-3");
        attach(printing, sampleFile("notes", "pdf bytes"));
        OrderSummary order = payCash(submitWithNewAddress(printing));
        assertStored("Printing Files", order.getOrderedItems().get(0).getUploadedFileName(), "", "pdf bytes");
    }

    @Test
    public void printingNeedsThePagesOfTheChosenTypeAndAFile() throws Exception {
        Activity home = home();
        home.findViewById(R.id.onlinePrint).performClick();
        Activity printing = next(home, PrintingActivity.class);
        printing.findViewById(R.id.uploadImage).performClick();
        // The upload button starts a chooser, and the actual pick request travels inside it as
        // EXTRA_INTENT.
        Intent pick = shadowOf(printing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        IntentFilter pdfApp = new IntentFilter(Intent.ACTION_GET_CONTENT, "application/pdf");   // a documents app serving PDFs
        pdfApp.addCategory(Intent.CATEGORY_OPENABLE);
        // IntentFilter.match returns a negative code when the request does not match, so the check
        // requires that an openable GET_CONTENT handler for PDFs could serve it.
        assertTrue(pdfApp.match(printing.getContentResolver(), pick, false, "picker") >= 0);
        type(printing, R.id.colorPages, "1-3");
        refused(printing, "Please fill each field!");                // no file
        attach(printing, sampleFile("notes.pdf", "pdf bytes"));
        // Each print type is switched in turn while its page field is missing, so the page check
        // must follow the chosen type.
        printing.findViewById(R.id.blackWhite).performClick();
        refused(printing, "Please fill each field!");                // black and white without its pages
        printing.findViewById(R.id.both).performClick();
        refused(printing, "Please fill each field!");                // both without the black and white pages
        type(printing, R.id.blackPages, "4-20");
        printing.findViewById(R.id.color).performClick();
        type(printing, R.id.colorPages, "");
        refused(printing, "Please fill each field!");                // colour without its pages
    }

    @Test
    public void customerCareIsCalled() throws Exception {
        Activity home = home();
        // Grants the call permission first, so the press can start the call at once.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Intent[] call = new Intent[1];
        idleUntil(() -> {   // the number is read on the app's own thread: a press before it arrives calls nobody
            home.findViewById(R.id.call).performClick();
            call[0] = shadowOf(home).getNextStartedActivity();
            return call[0] != null;
        });
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        // The call must go straight to the customer care number as a tel: Uri.
        assertEquals(Uri.parse("tel:+912012345678"), call[0].getData());
    }

    /**
     * Without a granted permission the press must ask for exactly CALL_PHONE.
     */
    @Test
    public void callAsksForThePermissionAndADenialCallsNobody() throws Exception {
        Activity home = home();
        home.findViewById(R.id.call).performClick();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals("[" + android.Manifest.permission.CALL_PHONE + "]", Arrays.toString(asked));
        shadowOf(home).getNextStartedActivity();                      // the system's permission dialog
        // Hands the denial back through the screen's result callback with request code 1; the
        // screen must show a toast and start nothing.
        home.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You Denied!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // --- helpers ---

    private static Activity home() throws Exception {
        Intent intent = signUp("user");
        idleUntil(() -> FirebaseDatabase.snapshot("Users/" + uid()).exists());
        User.getInstance().setLocationID(1);
        User.getInstance().setSubLocation(1);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /**
     * Opens the profile from the drawer of a freshly signed-up customer's home screen.
     */
    private static Activity profile() throws Exception {
        return drawer(home(), R.id.my_account, ProfileActivity.class);
    }

    /**
     * Opens the edit dialog and confirms it with the number given as its input.
     */
    private static void enterMobile(Activity profile, String number) throws Exception {
        profile.findViewById(R.id.editProfile).performClick();
        confirm(number);
    }

    /**
     * Fills the password dialog's custom view and presses its own update button, then idles so the
     * outcome toast is shown.
     */
    private static void changePassword(Activity profile, String current, String newPassword) throws Exception {
        profile.findViewById(R.id.changePassword).performClick();
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((EditText) form.findViewById(R.id.currentPassword)).setText(current);
        ((EditText) form.findViewById(R.id.newPassword)).setText(newPassword);
        form.findViewById(R.id.updatePassword).performClick();
        idle();
    }

    /**
     * Reads the sign-in task's result at once, without waiting on it, and reports whether it
     * succeeded.
     */
    private static boolean signsIn(String password) {
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).isSuccessful();
    }

    private static Activity openEvents(Activity home) throws Exception {
        home.findViewById(R.id.events).performClick();
        Activity events = next(home, EventsActivity.class);
        idle();
        return events;
    }

    /**
     * Opens the events screen and presses book; the screen must then start
     * EventRegistrationActivity.
     */
    private static Activity eventRegistration(Activity home) throws Exception {
        Activity events = openEvents(home);
        events.findViewById(R.id.bookBtn).performClick();
        idle();
        return next(events, EventRegistrationActivity.class);
    }

    /** Pays through PayU, which answers unpaid unless the test gives a paid answer; returns the summary opened. */
    private static Intent pay(Activity registration, String regNo, String contact, String paidAnswer) throws Exception {
        type(registration, R.id.registrationNumber, regNo);
        type(registration, R.id.contactNo, contact);
        registration.findViewById(R.id.payNow).performClick();
        Intent payU = started(registration, PayUBaseActivity.class);
        if (paidAnswer == null) {
            Activity billing = Robolectric.buildActivity(PayUBaseActivity.class, payU).setup().get();
            shadowOf(registration).receiveResult(payU, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        } else {
            shadowOf(registration).receiveResult(payU, Activity.RESULT_OK, new Intent().putExtra("payu_response", paidAnswer));
        }
        idle();
        // The registration screen must finish whatever the payment outcome.
        assertTrue(registration.isFinishing());
        return started(registration, RegistrationSummaryActivity.class);
    }

    /**
     * Selects the payment mode by its displayed text, so passing the placeholder text selects the
     * placeholder; the other fields get fixed valid values.
     */
    private static void fillParcel(Activity request, String payMode) {
        Spinner mode = request.findViewById(R.id.spinner);
        for (int i = 0; i < mode.getCount(); i++) if (mode.getItemAtPosition(i).equals(payMode)) mode.setSelection(i);
        type(request, R.id.parcelName, "Headphones");
        type(request, R.id.reg_id, "AMZ-4471");
        type(request, R.id.websiteName, "Amazon");
        type(request, R.id.logisticName, "BlueDart");
        type(request, R.id.orderValue, "499.50");
    }

    /** Submits a request as a customer with no address yet: adds one, submits again, picks it. */
    private static Activity submitWithNewAddress(Activity request) throws Exception {
        request.findViewById(R.id.submitRequest).performClick();
        idle();
        View form = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((EditText) form.findViewById(R.id.customerNameInput)).setText("Asha");
        ((EditText) form.findViewById(R.id.shippingLine1Input)).setText("12 MG Road");
        ((EditText) form.findViewById(R.id.mobileNumber)).setText("9876543210");
        confirm(null);
        request.findViewById(R.id.submitRequest).performClick();
        idle();
        confirm(null);
        Activity payment = next(request, PaymentActivity.class);
        idle();
        return payment;
    }

    /** Pays cash on delivery and returns the order stored (the first order is 101). */
    private static OrderSummary payCash(Activity payment) throws Exception {
        payment.findViewById(R.id.onDeliveryPay).performClick();
        payment.findViewById(R.id.cashPay).performClick();
        confirm(null);
        idleUntil(() -> FirebaseDatabase.snapshot("Orders/101").exists());
        next(payment, OrderSummaryActivity.class);
        OrderSummary order = FirebaseDatabase.snapshot("Orders/101").getValue(OrderSummary.class);
        assertEquals("Cash", order.getPaymentMode());
        assertEquals("success", order.getOrderStatus());
        assertEquals(uid(), order.getUserID());
        assertEquals("Asha", order.getShippingDetails().getCustomerName());
        return order;
    }

    /**
     * The stored file is looked up under the directory named by the torvivik.storage system
     * property, then the folder, then the name.
     */
    private static void assertStored(String folder, String name, String extension, String content) throws Exception {
        assertTrue(name, name.endsWith(extension));
        File stored = new File(new File(System.getProperty("torvivik.storage"), folder), name);
        assertEquals(content, new String(Files.readAllBytes(stored.toPath())));
    }

    /** Submits the form and checks it is refused with the message, before any address or payment step. */
    private static void refused(Activity request, String message) throws Exception {
        ShadowToast.reset();
        Dialog shown = ShadowDialog.getLatestDialog();
        request.findViewById(R.id.submitRequest).performClick();
        idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    /**
     * Triggers the navigation menu item as a tap would and opens the screen it must start.
     */
    private static <T extends Activity> T drawer(Activity home, int item, Class<T> screen) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return next(home, screen);
    }

    /** Opens the screen the activity started next, which must be the given one. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Runs the full create, start and resume setup on the intent the previous screen started.
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /**
     * Takes the next started intent, so each call consumes one, and requires its target to be the
     * given class.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks the file in the chooser the screen's upload button opens, as a documents app hands it over. */
    private static void attach(Activity screen, File file) {
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        screen.findViewById(R.id.uploadImage).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Keeps the file's path while switching to the content scheme and the DOCUMENTS authority,
        // so the provider can read the name from the last segment and the size from the path.
        Uri document = Uri.fromFile(file).buildUpon().scheme("content").authority(DOCUMENTS).build();
        // Opens a new stream on each read; the IOException is wrapped because the supplier cannot
        // throw a checked exception.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
    }

    /**
     * A documents app's content Uris for files, with their display names, as a chooser returns them (the
     * ContentResolver has no display name for a file Uri). Their content is registered in attach(), since
     * file descriptors can't be handed over under Robolectric on Java 17.
     */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), new File(uri.getPath()).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The dialog must be a MaterialDialog; its title view's text is returned.
     */
    private static String title(Dialog dialog) {
        return ((MaterialDialog) dialog).getTitleView().getText().toString();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Id of the user currently signed in, used to build every Users path.
     */
    private static String uid() {
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Reference to the given slash-separated path below the database root, used to write data
     * behind a screen's back.
     */
    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }
}
