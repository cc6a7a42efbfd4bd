package in.torvivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import in.torvivik.adapter.ProductListAdapter;
import in.torvivik.models.User;
import in.torvivik.stubs.OrdersServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the sample data, a fresh storage folder, the orders server stand-in,
 * a local time inside the service hours, and no one signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private TimeZone timeZone;

    @Before
    public void startApp() throws Exception {
        timeZone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 15 - utcHour;
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        FirebaseDatabase.load(System.getProperty("torvivik.data"));
        System.setProperty("torvivik.storage", Files.createTempDirectory("storage").toString());
        System.setProperty("torvivik.server", OrdersServer.start());
        FirebaseAuth.getInstance().signOut();
        User.destroyInstance();
        ProductListAdapter.getOrderedItems().clear();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** Runs the main looper, and lets the app's own threads and the orders server answer, until done is true. */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    protected static void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an account (a staff member's record named Ravi Kale, as the operator writes it) through the login screen and returns the screen it opens. */
    protected static Intent signUp(String userType) throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (!"user".equals(userType)) {
            FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/userType").setValue(userType);
            FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/userName").setValue("Ravi Kale");
        }
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.emailInput)).setText(email);
        ((TextView) login.findViewById(R.id.passwordInput)).setText("secret1");
        login.findViewById(R.id.signIn).performClick();
        idleUntil(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    /** The texts a person sees on the screen, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static File sampleFile(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** The app's date text ("Month D, YYYY") of today plus the given number of days. */
    protected static String date(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new java.text.SimpleDateFormat("MMMM d, yyyy", java.util.Locale.ENGLISH).format(calendar.getTime());
    }

    /** Puts an order into Orders/<id> as the app writes it: made at 12:30 of the date, OTP 123, charges 30, for Asha Patil, 9822000000. */
    protected static in.torvivik.models.OrderSummary putOrder(int id, String type, String status, String paymentMode, String date,
                                                              in.torvivik.models.OrderedItem... items) {
        in.torvivik.models.OrderSummary order = new in.torvivik.models.OrderSummary(id, "customer-uid",
                new in.torvivik.models.ShippingDetails(1, "Asha Patil", "12 FC Road", "Shivajinagar", "9822000000"),
                new ArrayList<>(java.util.Arrays.asList(items)), paymentMode, null, type, date + " / 12:30", "123", status, 30);
        FirebaseDatabase.getInstance().getReference().child("Orders/" + id).setValue(order);
        return order;
    }

    /** Selects an item of the screen's bottom navigation bar and returns the frame the tab fills. */
    protected static View tab(Activity home, int item) throws Exception {
        ((android.support.design.widget.BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
        return home.findViewById(R.id.frame_layout);
    }

    /** Types the input (unless null) into the latest dialog and presses its positive button. */
    protected static void confirm(String input) throws Exception {
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (input != null) dialog.getInputEditText().setText(input);
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        idle();
    }
}
