/*
 * Receiver that calls restoreNotifications to recreate saved channels and reset alarms for saved,
 * unexpired notifications, printing any exception so onReceive returns normally.
 */
package com.nornelin.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidNotificationsRebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AndroidNotificationsManager.restoreNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
