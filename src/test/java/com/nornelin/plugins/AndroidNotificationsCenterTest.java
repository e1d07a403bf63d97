/*
 * Tests AndroidNotificationsCenter as the game calls it, reading results back from shadows of the
 * notification manager and alarm manager and from AndroidNotificationsStorage. Immediate
 * notifications are checked on what was posted. Scheduled ones are checked on their RTC_WAKEUP
 * alarm aimed at AndroidNotificationsPublisher and on the stored entry that describes them. Later
 * tests follow a notification past the call: its alarm firing with the app in the foreground or
 * background, a relaunch from its tap intent, and the boot and package-replaced broadcasts that
 * rebuild channels and alarms from storage. setUp makes a fresh activity current before each test,
 * because the plug-in calls take no context argument.
 */
package com.nornelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nornelin.plugins.wrappers.NotificationWrapper;
import com.nornelin.plugins.wrappers.RichNotificationWrapper;
import com.nornelin.plugins.wrappers.SimpleNotificationWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsCenterTest {
    /**
     * These are drawable names the app's resources must contain; aMissingIconPostsNothing shows
     * that an unknown name stops the post.
     */
    private static final String SMALL_ICON = "icon_ginrummy_white_96";
    private static final String LARGE_ICON = "icon_ginrummy_256";

    private Activity activity;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        notificationManager = activity.getSystemService(NotificationManager.class);
        alarmManager = activity.getSystemService(AlarmManager.class);
    }

    @Test
    public void createNotificationsChannelCreatesAndStoresTheChannel() {
        AndroidNotificationsCenter.createNotificationsChannel("game", "Game", "Turns", NotificationManager.IMPORTANCE_HIGH);

        NotificationChannel channel = notificationManager.getNotificationChannel("game");
        assertEquals("Game", channel.getName());
        assertEquals("Turns", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Storage keeps the channel as well, and the boot restore test recreates the channel from
        // it.
        assertEquals("Turns", AndroidNotificationsStorage.getNotificationChannels(activity).iterator().next().description);
    }

    @Test
    public void showSimpleNotificationPostsWithATapIntentCarryingIdAndPayload() {
        AndroidNotificationsCenter.showSimpleNotification("game", 7, "Your turn", "Draw a card", "p7", SMALL_ICON, LARGE_ICON, "");

        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Draw a card", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped in the tap's PendingIntent, so its extras are
        // what the app receives when it is opened from the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The default of -1 makes a missing extra fail the check rather than read as 0.
        assertEquals(7, tap.getIntExtra(AndroidNotificationsPublisher.NOTIFICATION_ID, -1));
        assertEquals("p7", tap.getStringExtra(AndroidNotificationsPublisher.NOTIFICATION_PAYLOAD));
    }

    @Test
    public void aMissingIconPostsNothing() {
        // Each of these calls has exactly one bad icon name (small, then large, then large in the
        // rich form), and any one of them is enough to post nothing.
        AndroidNotificationsCenter.showSimpleNotification("game", 1, "t", "x", "p", "no_such_icon", LARGE_ICON, null);
        AndroidNotificationsCenter.showSimpleNotification("game", 2, "t", "x", "p", SMALL_ICON, "no_such_icon", null);
        AndroidNotificationsCenter.showRichNotification("game", 3, "t", "x", "p", SMALL_ICON, "no_such_icon",
                null, null, 0, 0, 0, null);

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void anUnknownResourcesPackageFallsBackToTheAppsOwnIcons() {
        // A package that is not installed does not block the post; the icons are then found in the
        // app itself.
        AndroidNotificationsCenter.showSimpleNotification("game", 4, "t", "x", "p", SMALL_ICON, LARGE_ICON, "com.example.absent");

        assertNotNull(shadowOf(notificationManager).getNotification(4));
    }

    @Test
    public void scheduleSimpleNotificationSetsAnAlarmForThePublisherAndStoresIt() {
        long fireTime = System.currentTimeMillis() + 60_000;
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 5, "t", "x", "p", SMALL_ICON, LARGE_ICON, fireTime, "");

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // RTC_WAKEUP together with the exact fire time shows the wall-clock milliseconds are used
        // as given, with no offset.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(fireTime, alarms.get(0).getTriggerAtMs());
        // The alarm's PendingIntent targets AndroidNotificationsPublisher, which posts the
        // notification when the alarm goes off.
        assertEquals(AndroidNotificationsPublisher.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals(5, AndroidNotificationsStorage.getAllNotifications(activity).iterator().next().getId());
    }

    @Test
    public void aPastFireTimeIsDropped() {
        // The fire time is one second in the past, so the call leaves no alarm and no stored
        // entry, and nothing fires later or is restored on boot.
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 5, "t", "x", "p", SMALL_ICON, LARGE_ICON,
                System.currentTimeMillis() - 1000, "");

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(AndroidNotificationsStorage.getAllNotifications(activity).isEmpty());
    }

    @Test
    public void showRichNotificationPostsTheCustomView() {
        AndroidNotificationsCenter.showRichNotification("game", 9, "Gin!", "You won", "p9", SMALL_ICON, LARGE_ICON,
                "gradient", "right_edge_image", Color.YELLOW, Color.RED, Color.BLUE, "");

        Notification notification = shadowOf(notificationManager).getNotification(9);
        // apply inflates the RemoteViews into a real view tree, so its texts and colors can be
        // read through the plug-in's own R ids.
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        TextView title = view.findViewById(R.id.titleText);
        TextView text = view.findViewById(R.id.descriptionText);
        assertEquals("Gin!", title.getText().toString());
        assertEquals("You won", text.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, text.getCurrentTextColor());
        // The background color is set on layoutRoot as a ColorDrawable, which is why the cast
        // works.
        assertEquals(Color.YELLOW, ((ColorDrawable) view.findViewById(R.id.layoutRoot).getBackground()).getColor());
    }

    @Test
    public void scheduleRichNotificationStoresEveryFieldAndReplacesTheSameId() {
        long fireTime = System.currentTimeMillis() + 60_000;
        AndroidNotificationsCenter.scheduleRichNotification("game", 3, "old", "x", "p", SMALL_ICON, LARGE_ICON,
                "gradient", "right_edge_image", Color.GRAY, Color.BLACK, Color.BLACK, fireTime, "");
        // This second call reuses id 3 with different fields, a fire time 1 ms later and an
        // explicit package, so the checks below can tell which call's values won.
        AndroidNotificationsCenter.scheduleRichNotification("game", 3, "new", "x", "p", SMALL_ICON, LARGE_ICON,
                "gradient", "right_edge_image", Color.YELLOW, Color.RED, Color.BLUE, fireTime + 1, activity.getPackageName());

        // A single alarm at the later time shows that scheduling the same id replaces the earlier
        // alarm instead of adding a second one.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(fireTime + 1, shadowOf(alarmManager).getScheduledAlarms().get(0).getTriggerAtMs());
        List<NotificationWrapper> stored = new ArrayList<>(AndroidNotificationsStorage.getAllNotifications(activity));
        assertEquals(1, stored.size());
        // The cast succeeds only if storage keeps the rich type, not just the common
        // NotificationWrapper fields.
        RichNotificationWrapper rich = (RichNotificationWrapper) stored.get(0);
        assertEquals("new", rich.title);
        assertEquals("gradient", rich.backgroundFillImage);
        assertEquals("right_edge_image", rich.backgroundRightImage);
        assertEquals(Color.YELLOW, rich.backgroundColor);
        assertEquals(Color.RED, rich.primaryTextColor);
        assertEquals(Color.BLUE, rich.secondaryTextColor);
        assertEquals(activity.getPackageName(), rich.resourcesPackage);
    }

    @Test
    public void clearNotificationCancelsOnlyThatAlarmAndEntry() {
        scheduleTwo();

        AndroidNotificationsCenter.clearNotification(1);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The remaining alarm's request code equals its notification id, so finding 2 here shows
        // that only id 1 was cancelled.
        assertEquals(2, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(2, AndroidNotificationsStorage.getAllNotifications(activity).iterator().next().getId());
    }

    @Test
    public void clearNotificationsCancelsEveryAlarmAndWipesStorage() {
        scheduleTwo();

        AndroidNotificationsCenter.clearNotifications();

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(AndroidNotificationsStorage.getAllNotifications(activity).isEmpty());
    }

    @Test
    public void startupNotificationComesFromTheTapIntent() {
        AndroidNotificationsCenter.showSimpleNotification("game", 7, "t", "x", "p7", SMALL_ICON, LARGE_ICON, "");
        // This is the intent that opens the game when the notification is tapped.
        Intent tap = shadowOf(shadowOf(notificationManager).getNotification(7).contentIntent).getSavedIntent();

        // Launching an activity with that intent and making it current is how a start from the
        // notification looks to the plug-in.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, tap).setup().get();

        assertEquals(7, AndroidNotificationsCenter.getStartupNotificationId());
        assertEquals("p7", AndroidNotificationsCenter.getStartupNotificationPayload());
    }

    @Test
    public void noStartupNotificationOnAPlainLaunchOrWithoutAnActivity() {
        // A plain launch has no id extra, which gives -1 and a null payload.
        assertEquals(-1, AndroidNotificationsCenter.getStartupNotificationId());
        assertNull(AndroidNotificationsCenter.getStartupNotificationPayload());

        // With no current activity, the getters return the same no-notification values instead of
        // failing.
        UnityPlayer.currentActivity = null;
        assertEquals(-1, AndroidNotificationsCenter.getStartupNotificationId());
        assertNull(AndroidNotificationsCenter.getStartupNotificationPayload());
    }

    @Test
    public void theFiredAlarmPostsInTheBackgroundAndRemovesTheEntry() throws Exception {
        // IMPORTANCE_CACHED reports the app's process as not in the foreground.
        fireScheduledAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        assertEquals("t", shadowOf(notificationManager).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AndroidNotificationsStorage.getAllNotifications(activity).isEmpty());
    }

    @Test
    public void theFiredAlarmPostsNothingInTheForegroundButRemovesTheEntry() throws Exception {
        fireScheduledAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // In the foreground nothing is posted, yet the entry is still removed, so a later boot
        // restore has nothing to reschedule.
        assertNull(shadowOf(notificationManager).getNotification(5));
        assertTrue(AndroidNotificationsStorage.getAllNotifications(activity).isEmpty());
    }

    @Test
    public void bootCompletedRestoresChannelsAndPendingNotifications() {
        assertRestoredBy(Intent.ACTION_BOOT_COMPLETED);
    }

    @Test
    public void myPackageReplacedRestoresChannelsAndPendingNotifications() {
        assertRestoredBy(Intent.ACTION_MY_PACKAGE_REPLACED);
    }

    /**
     * Schedules id 5 and sets the importance ActivityManager reports for the app's process. It
     * then fires the alarm by sending its PendingIntent, which delivers the broadcast to
     * AndroidNotificationsPublisher.
     */
    private void fireScheduledAlarm(int importance) throws Exception {
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 5, "t", "x", "p", SMALL_ICON, LARGE_ICON,
                System.currentTimeMillis() + 60_000, "");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The process is named after the package, as the app's own process is.
        process.processName = activity.getPackageName();
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        // The broadcast is handled on the main looper, so idling the looper runs the receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRestoredBy(String action) {
        // The channel is created through the plug-in, so it is stored, and then deleted from the
        // system only; a channel found afterwards can only have come from storage.
        AndroidNotificationsCenter.createNotificationsChannel("game", "Game", "Turns", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.deleteNotificationChannel("game");
        long now = System.currentTimeMillis();
        // Both entries go straight into storage, so no alarm exists before the broadcast; id 1
        // fires a minute ahead and id 2 a minute ago.
        AndroidNotificationsStorage.addOrReplaceNotification(activity, stored(1, now + 60_000));
        AndroidNotificationsStorage.addOrReplaceNotification(activity, stored(2, now - 60_000));

        // The receiver registered for this action handles the broadcast once the main looper is
        // idled.
        activity.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(notificationManager.getNotificationChannel("game"));
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Only id 1 gets an alarm and stays stored, because the past entry is neither rescheduled
        // nor kept.
        assertEquals(1, alarms.size());
        assertEquals(now + 60_000, alarms.get(0).getTriggerAtMs());
        assertEquals(1, AndroidNotificationsStorage.getAllNotifications(activity).size());
        assertEquals(1, AndroidNotificationsStorage.getAllNotifications(activity).iterator().next().getId());
    }

    /**
     * Builds a stored entry with only the id, channel, title, icons and fire time set, leaving the
     * other fields at their defaults.
     */
    private static SimpleNotificationWrapper stored(int id, long fireTime) {
        SimpleNotificationWrapper notification = new SimpleNotificationWrapper();
        notification.id = id;
        notification.channelId = "game";
        notification.title = "t";
        notification.smallIcon = SMALL_ICON;
        notification.largeIcon = LARGE_ICON;
        notification.fireTime = fireTime;
        return notification;
    }

    /**
     * Schedules one simple and one rich notification for the same time so the clear tests cover
     * both kinds; the rich one passes null images and zero colors.
     */
    private void scheduleTwo() {
        long fireTime = System.currentTimeMillis() + 60_000;
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 1, "t", "x", "p", SMALL_ICON, LARGE_ICON, fireTime, "");
        AndroidNotificationsCenter.scheduleRichNotification("game", 2, "t", "x", "p", SMALL_ICON, LARGE_ICON,
                null, null, 0, 0, 0, fireTime, "");
    }
}
