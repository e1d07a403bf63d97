/*
 * Runs the plug-ins under Robolectric the way the game would, printing the results instead of
 * asserting them. It first points UnityPlayer.currentActivity at a built Activity. It then drives
 * the notification, camera, ANR watchdog and consent calls in turn. Results are read back through
 * shadows of the notification manager, the alarm manager and the started activities. The order
 * matters: the channel is created before anything posts to it, and the camera activity is built
 * from the intent that createRequest started. The main looper is also idled so that posted
 * callbacks run before their results are read.
 */
package com.nornelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.nornelin.androidcamera.AndroidCamera;
import com.nornelin.plugins.AndroidNotificationsCenter;
import com.nornelin.plugins.AndroidNotificationsStorage;
import com.nornelin.plugins.wrappers.NotificationWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The project's start: does Unity's part (sets the current activity, calls the plug-ins as the game's C# does)
 * and prints what comes back. Run with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it behaves like the
        // running game's activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before the first plug-in call, because the plug-in methods take no context
        // argument of their own.
        UnityPlayer.currentActivity = activity;
        // These two managers are kept only so their shadows can report what the plug-ins posted
        // and scheduled.
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);

        // Every notification below names the channel id "game", so the channel is created first.
        AndroidNotificationsCenter.createNotificationsChannel("game", "Gin Rummy", "Turn reminders", NotificationManager.IMPORTANCE_DEFAULT);
        System.out.println("channel: " + notificationManager.getNotificationChannel("game").getName());

        AndroidNotificationsCenter.showSimpleNotification("game", 1, "Your turn", "Draw a card", "turn",
                "icon_ginrummy_white_96", "icon_ginrummy_256", "");
        // The three colors are the background, title text and description text, in that order, as
        // the rich-notification test checks against the custom view.
        AndroidNotificationsCenter.showRichNotification("game", 2, "Gin!", "You won the hand", "won",
                "icon_ginrummy_white_96", "icon_ginrummy_256", "gradient", "right_edge_image",
                Color.WHITE, Color.BLACK, Color.DKGRAY, "");
        // The shadow records each posted notification, so ids 1 and 2 print their titles here.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("posted: " + notification.extras.getString(Notification.EXTRA_TITLE));
        }

        // The fire time is a minute ahead because the notification tests show a past time leaves
        // no alarm and no stored entry, and get(0) below would then fail.
        AndroidNotificationsCenter.scheduleSimpleNotification("game", 3, "Come back", "A game is waiting", "later",
                "icon_ginrummy_white_96", "icon_ginrummy_256", System.currentTimeMillis() + 60_000, "");
        // Only one alarm exists at this point, so index 0 is the one just scheduled.
        System.out.println("alarm at: " + new Date(shadowOf(alarmManager).getScheduledAlarms().get(0).getTriggerAtMs()));
        // The ids are printed before and after clearing to show id 3 leaving storage, and the
        // alarm count after that shows its alarm was cancelled too.
        printStoredIds(activity);
        AndroidNotificationsCenter.clearNotification(3);
        printStoredIds(activity);
        System.out.println("alarms left: " + shadowOf(alarmManager).getScheduledAlarms().size());

        // The callback receives the saved picture's absolute path. Robolectric only records the
        // activity that createRequest starts, so the next line builds AndroidCamera from that
        // recorded intent.
        AndroidCamera.createRequest(path -> System.out.println("picture: " + path + ", " + new File(path).length() + " bytes"));
        AndroidCamera camera = Robolectric.buildActivity(AndroidCamera.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Bitmap thumbnail = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.GREEN);
        // This plays the camera app: RESULT_OK with a 32x24 green bitmap under "data", which the
        // camera test shows is saved as a PNG with its path passed to the callback.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

        // Chances are set before enabling. With 0, a detected stall is logged and ignored; a
        // chance of 1 would end the JVM through System.exit.
        callUtils("AhoyAnrShield", "SetANRShieldChances", new Class<?>[] {float.class}, 0f);
        callUtils("AhoyAnrShield", "EnableANRShield", new Class<?>[0]);
        Thread.sleep(6500); // the main thread is held past the 2 s grace and the 4 s threshold
        // ShadowLog keeps every line logged under the watchdog's tag, so the lines can be printed
        // after the sleep.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AhoyANR")) {
            System.out.println("watchdog: " + log.msg);
        }
        // Disabling lets the watchdog thread exit before the consent step.
        callUtils("AhoyAnrShield", "DisableANRShield", new Class<?>[0]);

        // The consent update's success listener is posted to the main looper, so idling it runs
        // that listener before CanRequestAds is read.
        callUtils("AhoyGoogleUMP", "RequestConsentInfoUpdate", new Class<?>[0]);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("can request ads: " + callUtils("AhoyGoogleUMP", "CanRequestAds", new Class<?>[0]));
    }

    /**
     * Lists the ids held in AndroidNotificationsStorage in its iteration order; the tests show a
     * scheduled notification is added there and a cleared or fired one is removed.
     */
    private static void printStoredIds(Activity activity) {
        StringBuilder ids = new StringBuilder("stored ids:");
        for (NotificationWrapper notification : AndroidNotificationsStorage.getAllNotifications(activity)) {
            ids.append(' ').append(notification.getId());
        }
        System.out.println(ids);
    }

    /** As Unity reaches the package-private utilities: by class and method name. */
    private static Object callUtils(String className, String methodName, Class<?>[] types, Object... args) throws Exception {
        // Parameter types must match the declaration exactly, so a float parameter needs
        // float.class, not Float.class.
        Method method = Class.forName("com.nornelin.utils." + className).getDeclaredMethod(methodName, types);
        method.setAccessible(true);
        // The receiver is null because these methods are static, and the boxed result is returned
        // as is for printing.
        return method.invoke(null, args);
    }
}
