/*
 * Refreshes Google UMP consent for the current Unity activity, shows the consent form when the SDK
 * requires it, and records in an atomic flag whether ads may be requested. CanRequestAds stays
 * false until RequestConsentInfoUpdate has run. The flag is only ever set to true, either right
 * after the request call from consent already stored or when the form callback finishes.
 */
package com.nornelin.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

class AhoyGoogleUMP
{
    private static String TAG = "UnityAhoyGoogleUMP";
    private static volatile ConsentInformation consentInformation;  //The unified ConsentInformation instance for the current activity.
    private static volatile AtomicBoolean canRequestAds = new AtomicBoolean(false); //True once the UMP SDK reports that ads may be requested.

    /**
     * Returns false until some consent check has reported that ads may be requested, and true from
     * then on.
     */
    public static boolean CanRequestAds()
    {
        return AhoyGoogleUMP.canRequestAds.get();
    }

    public static void RequestConsentInfoUpdate()
    {
        try
        {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

            final Activity currentActivity = UnityPlayer.currentActivity;

            // Kept in a static field because the form-dismissal callback reads it later.
            consentInformation = UserMessagingPlatform.getConsentInformation(currentActivity); //UMP SDK method that returns the instance of ConsentInformation.
            consentInformation.requestConsentInfoUpdate(
                currentActivity,
                params,
                () -> {
                    try
                    {
                        //Once the consent info is updated, show the consent form if it is required.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            currentActivity,
                            formError -> {
                                if (formError != null)
                                {
                                    Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                }
                                Log.w(TAG, "Consent dismissed.");

                                // Rechecks after the user's choice, because consent given in the
                                // form may now allow ads.
                                if (consentInformation.canRequestAds())
                                {
                                    AhoyGoogleUMP.canRequestAds.set(true);
                                }
                            }
                        );
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, String.format("Error: %s", e.getMessage()));
                    }
                },
                formError -> {
                    // A failed update is only logged, and the flag keeps its current value.
                    Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                }
            );

            // Checked right away using consent from an earlier session, so ads can start before
            // the asynchronous update completes.
            if (consentInformation.canRequestAds())
            {
                AhoyGoogleUMP.canRequestAds.set(true);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("Error: %s", e.getMessage()));
        }
    }
}
