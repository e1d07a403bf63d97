/*
 * Broadcast receiver fired by the alarms AndroidNotificationsManager sets. It reads the prebuilt
 * Notification and its id from the intent extras and posts it unless this app has a foreground
 * process. It then removes the stored record so a later restore does not reschedule it.
 */
package com.nornelin.plugins;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AndroidNotificationsPublisher extends BroadcastReceiver {
    /**
     * Extra key names shared with the manager and the notifications center.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_PAYLOAD = "notification-payload";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AndroidNotificationsUtils.isPhoneValidForNotifications()) {
            return;
        }

        try {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // 0 is used if the id extra is absent.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);

            if (!isAppInForeground(context, intent)) {
                notificationManager.notify(id, notification);
            }

            // Runs whether or not the notification was posted, so a notification suppressed while
            // the app is open is dropped for good.
            AndroidNotificationsStorage.removeNotification(context, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isAppInForeground(Context context, Intent intent) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo: runningAppProcesses) {
                boolean isForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                // Matches process names against the package of the intent's target component,
                // which works for processes named after the package.
                boolean isSamePackage = processInfo.processName.equals(intent.getComponent().getPackageName());

                if (isForeground && isSamePackage) {
                    return true;
                }
            }
        }

        return false;
    }
}
