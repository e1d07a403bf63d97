/*
 * Broadcast receiver that reruns AndroidNotificationsManager.restoreNotifications, recreating
 * stored channels and rescheduling stored alarms; exceptions are printed rather than thrown.
 */
package com.nornelin.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidNotificationsPackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AndroidNotificationsManager.restoreNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
