/*
 * A plain scheduled notification holding a title, text, two icons, a payload and a fire time,
 * stored as JSON. The JSON constructor and toJson use the same key constants, so an object
 * survives a round trip. createNotification looks up both icons by drawable name in
 * resourcesPackage and returns null if either is missing. The rich subclass reuses these fields
 * and falls back to this method on older OS versions.
 */
package com.nornelin.plugins.wrappers;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nornelin.plugins.AndroidNotificationsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleNotificationWrapper implements NotificationWrapper {

    public int id;
    public String channelId;
    public String title;
    public String text;
    public long fireTime;
    public String payload;
    public String smallIcon;
    public String largeIcon;
    public String resourcesPackage;

    public SimpleNotificationWrapper() {
    }

    /**
     * Missing keys give 0 for numbers and empty strings for text, so a fireTime of 0 makes the
     * object count as already expired.
     */
    public SimpleNotificationWrapper(JSONObject json) {
        id = json.optInt(ID_JSON_KEY);
        channelId = json.optString(CHANNEL_JSON_KEY);
        title = json.optString(TITLE_JSON_KEY);
        text = json.optString(TEXT_JSON_KEY);
        fireTime = json.optLong(FIRE_TIME_JSON_KEY);
        payload = json.optString(PAYLOAD_JSON_KEY);
        smallIcon = json.optString(SMALL_ICON_JSON_KEY);
        largeIcon = json.optString(LARGE_ICON_JSON_KEY);
        resourcesPackage = json.optString(RESOURCES_PACKAGE_JSON_KEY);
    }

    @Override
    public NotificationType getNotificationType() {
        return NotificationType.SIMPLE;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getFireTime() {
        return fireTime;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(ID_JSON_KEY, id);
        result.put(CHANNEL_JSON_KEY, channelId);
        result.putOpt(TITLE_JSON_KEY, title);
        result.putOpt(TEXT_JSON_KEY, text);
        result.put(FIRE_TIME_JSON_KEY, fireTime);
        result.putOpt(PAYLOAD_JSON_KEY, payload);
        result.put(SMALL_ICON_JSON_KEY, smallIcon);
        result.putOpt(LARGE_ICON_JSON_KEY, largeIcon);
        result.putOpt(RESOURCES_PACKAGE_JSON_KEY, resourcesPackage);
        return result;
    }

    @Override
    public boolean isExpired() {
        // fireTime is epoch milliseconds. For example, a fireTime 1000 ms in the past returns
        // true, while one equal to the current time does not.
        return fireTime < System.currentTimeMillis();
    }

    @Override
    public Notification createNotification(Context context) {
        // channelId takes effect only on API 26 and above.
        Notification.Builder builder = AndroidNotificationsUtils.createNotificationBuilder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(AndroidNotificationsUtils.createOpenAppIntent(context, this))
                .setAutoCancel(true);

        // The large icon is required and is checked first, so a missing large icon returns null
        // even when the small icon exists.
        int largeIconId = AndroidNotificationsUtils.getDrawableResId(context, largeIcon, resourcesPackage);
        if (largeIconId == 0)
            return null;

        // The bitmap is decoded from this app's resources using the id resolved above.
        Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        builder.setLargeIcon(largeIconBmp);

        // Without a small icon the builder cannot produce a postable notification, so null is
        // returned instead.
        int smallIconId = AndroidNotificationsUtils.getDrawableResId(context, smallIcon, resourcesPackage);
        if (smallIconId == 0)
            return null;

        builder.setSmallIcon(smallIconId);

        return builder.build();
    }

    // Serialization constants
    private static final String ID_JSON_KEY = "id";
    private static final String CHANNEL_JSON_KEY = "channel";
    private static final String TITLE_JSON_KEY = "title";
    private static final String TEXT_JSON_KEY = "text";
    private static final String FIRE_TIME_JSON_KEY = "fireTime";
    private static final String PAYLOAD_JSON_KEY = "payload";
    private static final String SMALL_ICON_JSON_KEY = "smallIcon";
    private static final String LARGE_ICON_JSON_KEY = "largeIcon";
    /**
     * Unlike the other keys this one is capitalised, and JSON keys are case-sensitive, so it must
     * be written exactly this way.
     */
    private static final String RESOURCES_PACKAGE_JSON_KEY = "ResourcesPackage";
}
