/*
 * Static helpers that the notification wrappers call while building an Android Notification. They
 * build the tap intent that reopens the app with a notification's id and payload, and pick the
 * Notification.Builder constructor that suits the OS level. They also turn drawable names into
 * resource ids, and a result of 0 is how callers spot a missing icon.
 */
package com.nornelin.plugins;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.nornelin.plugins.wrappers.NotificationWrapper;

public class AndroidNotificationsUtils {
    private AndroidNotificationsUtils() {
    }

    public static PendingIntent createOpenAppIntent(Context context, NotificationWrapper notificationWrapper) {
        PackageManager packageManager = context.getPackageManager();
        // If the package has no launch activity, the intent falls back to the context's own class
        // as its component.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(context, context.getClass());
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AndroidNotificationsPublisher.NOTIFICATION_ID, notificationWrapper.getId());
        intent.putExtra(AndroidNotificationsPublisher.NOTIFICATION_PAYLOAD, notificationWrapper.getPayload());

        // The notification id is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a reused id, for example 3 rescheduled, overwrite the earlier
        // extras.
        return PendingIntent.getActivity(context, notificationWrapper.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // The channel-id constructor exists only from API 26 (O). Below that the channel is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        return new Notification.Builder(context, channelId);
    }

    /**
     * Returns 0 for a null or empty name, and getIdentifier also returns 0 when no drawable has
     * that name. An empty package means this app's own package.
     */
    public static int getDrawableResId(Context context, String resourceName, String resourcesPackage) {
        if (resourceName == null || resourceName.isEmpty()) {
            return 0;
        }

        if (TextUtils.isEmpty(resourcesPackage)) {
            resourcesPackage = context.getPackageName();
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            Resources packageResources = packageManager.getResourcesForApplication(resourcesPackage);
            // Resources must be the ones coming from the package
            // the caller is trying to access from, as opposed to
            // this package's
            return packageResources.getIdentifier(resourceName, "drawable", resourcesPackage);

        } catch (Exception e) {
            // A package lookup failure, such as an unknown package name, is logged before the
            // fallback search.
            Log.e("UnityNotifications", "Failed to find resource: " + resourceName +
                    " in package " + resourcesPackage, e);

            // Fall back to searching the current package
            return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        }
    }

    /**
     * True only on API 28 or newer.
     */
    public static boolean isPhoneValidForNotifications() {
        // Requires Android 9 (API 28) or newer
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }

        return true;
    }
}
