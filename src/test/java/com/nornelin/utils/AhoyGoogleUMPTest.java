/*
 * Checks that AhoyGoogleUMP allows ads only once a consent update has finished and the consent
 * state allows them. The update's result arrives on the main looper, so each step idles the looper
 * before CanRequestAds is read.
 */
package com.nornelin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AhoyGoogleUMPTest {
    @Test
    public void adsMayBeRequestedOnlyOnceConsentAllowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        AhoyGoogleUMP.RequestConsentInfoUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing has allowed ads yet, so the finished update still reports false.
        assertFalse(AhoyGoogleUMP.CanRequestAds());

        // Consent given while the form is up counts once the form is dismissed.
        AhoyGoogleUMP.RequestConsentInfoUpdate();
        UserMessagingPlatform.getConsentInformation(activity).setCanRequestAds(true);
        // Still false here, because the update's callback has not run yet, so the new consent has
        // not been read.
        assertFalse(AhoyGoogleUMP.CanRequestAds());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AhoyGoogleUMP.CanRequestAds());
    }
}
