package in.torvivik.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Helpers for the notifications the app shows in the status bar
 */
public class NotificationUtils {

    // Removes every notification of the app from the notification area
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
