/*
 * Watches the main thread for stalls and, on a configurable probability, kills the app when one is
 * found. A single background thread posts a tiny task to the main looper, then polls every 10 ms
 * until that task runs or more than 4000 ms pass. Static methods start that shared thread, stop it
 * now or through a one-shot timer, set the reaction probability, and can deliberately block the
 * main thread. Monitoring begins after a 2000 ms grace period, and healthy rounds are spaced 300
 * ms apart. After a stall is found the thread returns, whether or not it reacted.
 */
package com.nornelin.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class AhoyAnrShield extends Thread
{
    private final Activity _activity;
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private Object _lock = new Object();
    private volatile boolean _processed = false;

    private static volatile AhoyAnrShield _shieldThread;
    private static volatile float _shieldReactivenessChances;
    private static volatile Timer _shieldDisablerTimer;

    public AhoyAnrShield(Activity activity)
    {
        this._activity = activity;
    }

    public static void EnableANRShield()
    {
        // Starting again cancels any pending delayed disable, so a shield that is re-enabled
        // before the timer fires stays on.
        CancelShieldDisablingTimer();

        // A call while a watchdog exists starts no second thread; it only cancels the timer.
        if (_shieldThread == null)
        {
            _shieldThread = new AhoyAnrShield(UnityPlayer.currentActivity);
            _shieldThread.start();
        }
    }

    public static void DisableANRShield()
    {
        if (_shieldThread != null)
        {
            // The interrupt ends the thread at its next sleep or loop check, and clearing the
            // field lets EnableANRShield start a fresh one.
            _shieldThread.interrupt();
            _shieldThread = null;
        }
    }

    private static void CancelShieldDisablingTimer()
    {
        if (AhoyAnrShield._shieldDisablerTimer != null)
        {
            AhoyAnrShield._shieldDisablerTimer.cancel();
            AhoyAnrShield._shieldDisablerTimer = null;
        }
    }

    public static void DisableANRShieldAfterTime(long delay)
    {
        CancelShieldDisablingTimer();

        // With no running shield there is nothing to disable, so no timer is created.
        if (_shieldThread == null)
        {
            return;
        }

        _shieldDisablerTimer = new Timer();
        _shieldDisablerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i("AhoyANR", "Disabling after delay: " + delay);
                CancelShieldDisablingTimer(); // its one task is running: end the timer's thread
                DisableANRShield();
            }
        }, delay);
    }

    public static void SetANRShieldChances(float chances)
    {
        // The value is compared with Random.nextFloat(), which lies in [0,1). At 0 or below the
        // shield never reacts, at 1 or above it always does, and 0.25 reacts about a quarter of
        // the time.
        _shieldReactivenessChances = chances;
    }

    public static void TriggerANR()
    {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Holds the main thread for 100 s, far past the 4000 ms threshold, so an
                    // active shield reports a stall.
                    Thread.sleep(100000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread, so setting the flag shows that the UI looper processed the posted
     * message.
     */
    private final Runnable _ticker = new Runnable() {
        public void run() {
            synchronized (_lock) {
                _processed = true;
            }
        }
    };

    private boolean IsAnrShieldReactive()
    {
        float chancesToReact = _shieldReactivenessChances;
        // Non-positive chances never react and skip drawing a random number.
        if (chancesToReact > 0) {
            Random rand = new Random();
            return rand.nextFloat() <= _shieldReactivenessChances;
        }

        return false;
    }

    public void run() {
        setName("|AhoyANR|");
        Log.i("AhoyANR", "Started thread");

        try {
            // During the grace period an interrupt exits before any monitoring.
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {
            return;
        }

        Log.i("AhoyANR", "Active");

        while (!isInterrupted()) {
            long time = System.currentTimeMillis();

            // Reset before posting so the previous round's flag can't count as this round's
            // response.
            _processed = false;
            _uiHandler.post(_ticker);

            // Poll until the UI thread runs the ticker or the wait exceeds the ANR threshold
            while (!isInterrupted()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    interrupt(); // the catch cleared the flag; keep it so the outer loop ends too
                    break;
                }

                long delta = System.currentTimeMillis() - time;
                boolean processed;
                synchronized (_lock) {
                    processed = _processed;
                }

                if (processed) {
                    break;
                }

                // Example: the ticker is posted at t=0 and the UI is still blocked at t=4010, so
                // delta 4010 > 4000 and the stall is reported.
                if (delta > 4000) {
                    Log.e("AhoyANR", "ANR was detected. In ms: " + delta);

                    if (IsAnrShieldReactive())
                    {
                        Log.w("AhoyANR", "Reacting to the ANR.");

                        // finishAffinity closes the task's activities, then the process is killed;
                        // System.exit follows in case execution continues.
                        _activity.finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                    else
                    {
                        Log.w("AhoyANR", "Ignoring the ANR.");
                    }

                    // After a detected stall, _shieldThread keeps pointing at this finished
                    // thread, so EnableANRShield won't start another until DisableANRShield clears
                    // it.
                    return;
                }
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                break;
            }
        }

        Log.i("AhoyANR", "Exiting the thread");
    }
}
