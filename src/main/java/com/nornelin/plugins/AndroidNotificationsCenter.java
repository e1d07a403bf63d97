/*
 * Static entry points that Unity code calls to manage local notifications. Each show or schedule
 * method copies its arguments into a simple or rich notification wrapper. It then hands the
 * wrapper, with UnityPlayer's current activity as context, to AndroidNotificationsManager, which
 * builds, posts or schedules it and persists it. Channel and clear methods forward the same way.
 * The two startup getters read the launching activity's intent for the id and payload extras,
 * under the key names the publisher defines.
 */
package com.nornelin.plugins;

import android.app.Activity;
import android.content.Intent;

import com.nornelin.plugins.wrappers.NotificationChannelWrapper;
import com.nornelin.plugins.wrappers.RichNotificationWrapper;
import com.nornelin.plugins.wrappers.SimpleNotificationWrapper;
import com.unity3d.player.UnityPlayer;

/**
 * The {@code AndroidNotificationsCenter} class provides static methods for manipulating
 * push notifications and getting data from notifications when app runs by launching from a
 * notifications. Delegates to {@link com.nornelin.plugins.AndroidNotificationsManager} executing.
 */
public final class AndroidNotificationsCenter {
	/**
	 * The mode argument becomes the channel importance given to NotificationChannel on Android O
	 * and newer; the channel is stored even on older versions.
	 */
	public static void createNotificationsChannel(String id, String name, String description, int mode) {
		NotificationChannelWrapper channel = new NotificationChannelWrapper();
		channel.id = id;
		channel.name = name;
		channel.description = description;
		channel.importance = mode;

        AndroidNotificationsManager.createNotificationsChannel(channel, UnityPlayer.currentActivity);
	}

    /**
     * Posts immediately under the given id; a later notification with the same id replaces it in
     * the notification manager.
     */
    public static void showSimpleNotification(String channelId, int id, String title, String text, String payload,
                                                String smallIcon, String largeIcon, String resourcesPackage) {

		final SimpleNotificationWrapper notification = new SimpleNotificationWrapper();
		notification.channelId = channelId;
		notification.id = id;
		notification.title = title;
		notification.text = text;
		notification.payload = payload;
		notification.smallIcon = smallIcon;
		notification.largeIcon = largeIcon;
        notification.resourcesPackage = resourcesPackage;

        AndroidNotificationsManager.showNotification(notification, UnityPlayer.currentActivity);
	}

    /**
     * fireTime goes to AlarmManager with RTC_WAKEUP, so it is wall-clock time in milliseconds
     * since the epoch; a wrapper that reports itself expired is dropped without scheduling.
     */
    public static void scheduleSimpleNotification(String channelId, int id, String title, String text, String payload,
                                          String smallIcon, String largeIcon, long fireTime, String resourcesPackage) {

		final SimpleNotificationWrapper notification = new SimpleNotificationWrapper();
        notification.channelId = channelId;
        notification.id = id;
        notification.title = title;
        notification.text = text;
        notification.payload = payload;
        notification.smallIcon = smallIcon;
        notification.largeIcon = largeIcon;
        notification.fireTime = fireTime;
        notification.resourcesPackage = resourcesPackage;

        AndroidNotificationsManager.scheduleNotification(notification, UnityPlayer.currentActivity);
	}

    /**
     * Same as the simple variant plus background images and three int colors, which the wrapper
     * turns into the built notification.
     */
    public static void showRichNotification(String channelId, int id, String title, String text, String payload,
                                         String smallIcon, String largeIcon, String backgroundFillImage, String backgroundRightImage,
                                         int backgroundColor, int primaryTextColor, int secondaryTextColor, String resourcesPackage) {

        final RichNotificationWrapper notification = new RichNotificationWrapper();
        notification.channelId = channelId;
        notification.id = id;
        notification.title = title;
        notification.text = text;
        notification.payload = payload;
        notification.smallIcon = smallIcon;
        notification.largeIcon = largeIcon;
        notification.backgroundFillImage = backgroundFillImage;
        notification.backgroundRightImage = backgroundRightImage;
        notification.backgroundColor = backgroundColor;
        notification.primaryTextColor = primaryTextColor;
        notification.secondaryTextColor = secondaryTextColor;
        notification.resourcesPackage = resourcesPackage;

        AndroidNotificationsManager.showNotification(notification, UnityPlayer.currentActivity);
    }

    /**
     * Scheduling an id that is already scheduled replaces that alarm, because the manager uses the
     * id as the PendingIntent request code.
     */
    public static void scheduleRichNotification(String channelId, int id, String title, String text, String payload,
                                              String smallIcon, String largeIcon, String backgroundFillImage, String backgroundRightImage,
                                              int backgroundColor, int primaryTextColor, int secondaryTextColor, long fireTime, String resourcesPackage) {

        final RichNotificationWrapper notification = new RichNotificationWrapper();
        notification.channelId = channelId;
        notification.id = id;
        notification.title = title;
        notification.text = text;
        notification.payload = payload;
        notification.smallIcon = smallIcon;
        notification.largeIcon = largeIcon;
        notification.backgroundFillImage = backgroundFillImage;
        notification.backgroundRightImage = backgroundRightImage;
        notification.backgroundColor = backgroundColor;
        notification.primaryTextColor = primaryTextColor;
        notification.secondaryTextColor = secondaryTextColor;
		notification.fireTime = fireTime;
        notification.resourcesPackage = resourcesPackage;

        AndroidNotificationsManager.scheduleNotification(notification, UnityPlayer.currentActivity);
    }

	/**
	 * Cancels alarms only for notifications recorded in storage, then empties the stores.
	 */
	public static void clearNotifications() {
        AndroidNotificationsManager.cancelNotifications(UnityPlayer.currentActivity);
    }

	/**
	 * Cancels the alarm for this id and removes its stored record from every notification type.
	 */
	public static void clearNotification(int id) {
        AndroidNotificationsManager.cancelNotification(id, UnityPlayer.currentActivity);
	}

	/**
	 * Null when there is no current activity or when the launch intent lacks a notification id, so
	 * an app opened normally yields no payload.
	 */
	public static String getStartupNotificationPayload() {
	    Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        	return null;

		Intent intent = activity.getIntent();
        final int notificationId = intent.getIntExtra(AndroidNotificationsPublisher.NOTIFICATION_ID, -1);

		// -1 marks a missing id, so a real notification id of -1 cannot be told apart from none.
		if (notificationId == -1) {
			return null;
		}

		return intent.getStringExtra(AndroidNotificationsPublisher.NOTIFICATION_PAYLOAD);
	}

	/**
	 * Returns -1 both when there is no activity and when the id extra is absent.
	 */
	public static int getStartupNotificationId() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return -1;

		Intent intent = activity.getIntent();

		return intent.getIntExtra(AndroidNotificationsPublisher.NOTIFICATION_ID, -1);
	}

	private AndroidNotificationsCenter() {
		// Prevent instantiation
	}
}
