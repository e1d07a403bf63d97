package com.nornelin.plugins;

import static com.nornelin.plugins.AndroidNotificationsCenterTest.LARGE_ICON;
import static com.nornelin.plugins.AndroidNotificationsCenterTest.SMALL_ICON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.nornelin.plugins.wrappers.SimpleNotificationWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationsReceiversTest {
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
    public void theFiredAlarmPostsInTheBackgroundAndRemovesTheEntry() throws Exception {
        fireScheduledAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        assertEquals("t", shadowOf(notificationManager).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AndroidNotificationsStorage.getAllNotifications(activity).isEmpty());
    }

    @Test
    public void theFiredAlarmPostsNothingInTheForegroundButRemovesTheEntry() throws Exception {
        fireScheduledAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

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

    private void fireScheduledAlarm(int importance) throws Exception {
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 5, "t", "x", "p", SMALL_ICON, LARGE_ICON,
                System.currentTimeMillis() + 60_000, "");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRestoredBy(String action) {
        AndroidNotificationsCenter.createNotificationsChannel("game", "Game", "Turns", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.deleteNotificationChannel("game");
        long now = System.currentTimeMillis();
        AndroidNotificationsStorage.addOrReplaceNotification(activity, stored(1, now + 60_000));
        AndroidNotificationsStorage.addOrReplaceNotification(activity, stored(2, now - 60_000));

        activity.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(notificationManager.getNotificationChannel("game"));
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(now + 60_000, alarms.get(0).getTriggerAtMs());
        assertEquals(1, AndroidNotificationsStorage.getAllNotifications(activity).size());
        assertEquals(1, AndroidNotificationsStorage.getAllNotifications(activity).iterator().next().getId());
    }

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
}
