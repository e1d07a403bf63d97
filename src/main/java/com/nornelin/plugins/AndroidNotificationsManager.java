/*
 * Does the plugin's notification work through Android system services and
 * AndroidNotificationsStorage. Shown notifications are posted at once. Scheduled ones are wrapped
 * in a broadcast PendingIntent to AndroidNotificationsPublisher and set as an AlarmManager alarm
 * keyed by notification id. The wrapper is then saved, so restoreNotifications can later recreate
 * channels and reschedule alarms from storage alone.
 */
package com.nornelin.plugins;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nornelin.plugins.wrappers.NotificationChannelWrapper;
import com.nornelin.plugins.wrappers.NotificationWrapper;

import java.util.Collection;

public class AndroidNotificationsManager {

    public static void createNotificationsChannel(NotificationChannelWrapper wrapper, Context context) {
        // NotificationChannel exists only from API 26, so older devices skip creating it, but the
        // channel is still saved for restoration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel notificationChannel =
                    new android.app.NotificationChannel(wrapper.id, wrapper.name, wrapper.importance);
            notificationChannel.setDescription(wrapper.description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        AndroidNotificationsStorage.addOrReplaceNotificationChannel(context, wrapper);
    }

    public static void showNotification(NotificationWrapper notificationWrapper, Context context) {
        if (!AndroidNotificationsUtils.isPhoneValidForNotifications()) {
            return;
        }

        // A null result from the wrapper means nothing is posted and, when scheduling, nothing is
        // stored.
        Notification notification = notificationWrapper.createNotification(context);

        if (notification != null) {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationWrapper.getId(), notification);
        }
    }

    public static void scheduleNotification(NotificationWrapper notificationWrapper, Context context) {
        // Expired notifications are neither scheduled nor saved.
        if (notificationWrapper.isExpired()) {
            return;
        }

        if (!AndroidNotificationsUtils.isPhoneValidForNotifications()) {
            return;
        }

        Notification notification = notificationWrapper.createNotification(context);

        if (notification != null) {
            scheduleNotification(notification, notificationWrapper.getId(), notificationWrapper.getFireTime(),
                    context);
            // Saved on each successful schedule, replacing any earlier record with the same id and
            // type, so restoreNotifications can reschedule it.
            AndroidNotificationsStorage.addOrReplaceNotification(context, notificationWrapper);
        }
    }

    private static void scheduleNotification(Notification notification, int id, long fireTime, Context context) {
        Intent notificationIntent = new Intent(context, AndroidNotificationsPublisher.class);
        notificationIntent.putExtra(AndroidNotificationsPublisher.NOTIFICATION_ID, id);
        notificationIntent.putExtra(AndroidNotificationsPublisher.NOTIFICATION, notification);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so rescheduling an id swaps in the new notification; FLAG_IMMUTABLE is
        // required for PendingIntents when targeting Android 12 and newer.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, flags);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP reads fireTime as epoch milliseconds and wakes the device; set may deliver
        // inexactly on newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
    }

    public static void cancelNotifications(Context context) {
        Collection<NotificationWrapper> notifications = AndroidNotificationsStorage.getAllNotifications(context);

        for (NotificationWrapper notification: notifications) {
            cancelNotification(notification.getId(), context);
        }

        // Clears whole preference files, so records left by any path are removed too.
        AndroidNotificationsStorage.clearNotifications(context);
    }

    public static void cancelNotification(int id, Context context) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Intent matching ignores extras, so this bare intent to the same receiver with request
        // code id finds the PendingIntent created when scheduling, and the cancel reaches that
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                new Intent(context, AndroidNotificationsPublisher.class), flags);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        AndroidNotificationsStorage.removeNotification(context, id);
    }

    /**
     * Channels are recreated first so that rescheduled notifications have their channels; expired
     * records are deleted instead of scheduled.
     */
    public static void restoreNotifications(Context context) {
        Collection<NotificationChannelWrapper> notificationChannels = AndroidNotificationsStorage.getNotificationChannels(context);

        for (NotificationChannelWrapper channel: notificationChannels) {
            createNotificationsChannel(channel, context);
        }

        Collection<NotificationWrapper> notifications = AndroidNotificationsStorage.getAllNotifications(context);

        for (NotificationWrapper notification: notifications) {
            if (notification.isExpired()) {
                AndroidNotificationsStorage.removeNotification(context, notification.getId());
                continue;
            }

            scheduleNotification(notification, context);
        }
    }

    private AndroidNotificationsManager() {
    }
}
