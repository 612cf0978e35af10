/*
 * Removes every notification this app has posted, through the system NotificationManager.
 */
package com.aran.common.utility;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
