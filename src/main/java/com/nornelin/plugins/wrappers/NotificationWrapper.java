/*
 * Contract for a scheduled notification: its id, fire time and payload, a JSON round trip, an
 * expiry check, and building the Notification to post.
 */
package com.nornelin.plugins.wrappers;

import android.app.Notification;
import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface NotificationWrapper extends Serializable {
    NotificationType getNotificationType();
    int getId();
    long getFireTime();
    String getPayload();
    JSONObject toJson() throws JSONException;
    boolean isExpired();
    Notification createNotification(Context context);
}
