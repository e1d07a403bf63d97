/*
 * Tests the ANR watchdog, which runs on its own thread, judging it only by the lines it logs under
 * the AhoyANR tag that ShadowLog records. Every test enables the shield with chances of 0, so a
 * detected stall is logged and ignored. tearDown disables the shield and waits for the thread to
 * end, so no watchdog outlives its test. Whether the main thread looks stuck depends on whether
 * the test idles the main looper while it waits.
 */
package com.nornelin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The reacting branch (chances of 1) ends the process with System.exit, so it stays untested. */
@RunWith(RobolectricTestRunner.class)
public class AhoyAnrShieldTest {
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AhoyAnrShield.SetANRShieldChances(0);
        AhoyAnrShield.EnableANRShield();
    }

    @After
    public void tearDown() throws InterruptedException {
        // After disabling, the watchdog thread is found by name and joined for up to 5 s, so its
        // work and log lines do not leak into the next test.
        AhoyAnrShield.DisableANRShield();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("|AhoyANR|")) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void aMainThreadStuckPastTheThresholdIsDetectedAndIgnoredWithZeroChances() throws InterruptedException {
        // Passing false leaves the main looper unidled, so the main thread looks stuck past the
        // threshold.
        assertTrue(awaitLog("Ignoring the ANR.", false));
        assertTrue(logged("ANR was detected. In ms: "));
        assertFalse(logged("Reacting to the ANR."));
    }

    @Test
    public void aRunningMainLooperIsNotAnAnrAndTheShieldStopsAfterTheDelay() throws InterruptedException {
        assertTrue(awaitLog("Active", true));
        // Idling the looper every 10 ms for five seconds, longer than the detection threshold,
        // must produce no detection.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(logged("ANR was detected"));

        AhoyAnrShield.DisableANRShieldAfterTime(300);
        assertTrue(awaitLog("Disabling after delay: 300", true));
        assertTrue(awaitLog("Exiting the thread", true));
    }

    @Test
    public void disableANRShieldEndsTheThread() throws InterruptedException {
        assertTrue(awaitLog("Active", true));

        AhoyAnrShield.DisableANRShield();

        assertTrue(awaitLog("Exiting the thread", true));
    }

    /**
     * Polls every 10 ms, for up to 10 s, until a line starting with message is logged.
     * runMainLooper decides whether the main looper's tasks run in the meantime, and that decides
     * whether the main thread looks stuck.
     */
    private static boolean awaitLog(String message, boolean runMainLooper) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!logged(message) && System.currentTimeMillis() < deadline) {
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        return logged(message);
    }

    private static boolean logged(String message) {
        // A prefix match is used because some messages end with a number, such as a duration.
        return ShadowLog.getLogsForTag("AhoyANR").stream().anyMatch(log -> log.msg.startsWith(message));
    }
}
