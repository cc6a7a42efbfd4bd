/*
 * Checks that the app's launcher intent resolves first to LoginActivity, and that the login
 * screen, once built and idle, shows the sign-in string; on the way it prints the screen's texts
 * to standard output.
 */
package in.torvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starting the app: the manifest's launcher opens the login screen. Prints what the screen shows. */
public class LauncherTest extends AppTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        // Restricting the query to this package keeps other apps' launchers out of the results.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(LoginActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // idle before reading, so posted work has drawn its views.
        idle();
        List<String> texts = visibleTexts(login.getWindow().getDecorView());
        System.out.println("Screen: " + login.getClass().getSimpleName());
        for (String text : texts) System.out.println("  " + text);
        assertTrue(texts.contains(login.getString(R.string.login_sign_in)));
    }
}
