/*
 * Extends the simple notification with a custom RemoteViews layout that carries background images,
 * a background colour and text colours. Its JSON adds five keys to the parent's object. From API
 * 24 it builds rich_collapsed and uses it for both the collapsed and expanded views, while older
 * versions fall back to the parent's plain notification. Either way the result is null when an
 * icon name cannot be resolved.
 */
package com.nornelin.plugins.wrappers;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.nornelin.plugins.AndroidNotificationsUtils;
import com.nornelin.plugins.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RichNotificationWrapper extends SimpleNotificationWrapper {
    public String backgroundFillImage;
    public String backgroundRightImage;
    public int backgroundColor;
    /**
     * These defaults hold only for the no-arg constructor, because the JSON constructor overwrites
     * both colours.
     */
    public int primaryTextColor = Color.BLACK;
    public int secondaryTextColor = Color.DKGRAY;

    public RichNotificationWrapper() {

    }

    public RichNotificationWrapper(JSONObject json) {
        super(json);
        // optString returns an empty string, not null, for a missing key. So the null check in
        // createNotification passes, and the fill image is then simply not found.
        backgroundFillImage = json.optString(BACKGROUND_FILL_IMAGE_JSON_KEY);
        backgroundRightImage = json.optString(BACKGROUND_RIGHT_IMAGE_JSON_KEY);
        // A missing colour reads as 0, which as ARGB is fully transparent. The same applies to
        // both text colours below.
        backgroundColor = json.optInt(BACKGROUND_COLOR_JSON_KEY);
        primaryTextColor = json.optInt(PRIMARY_TEXT_COLOR_JSON_KEY);
        secondaryTextColor = json.optInt(SECONDARY_TEXT_COLOR_JSON_KEY);
    }

    @Override
    public NotificationType getNotificationType() {
        return NotificationType.RICH;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        result.putOpt(BACKGROUND_FILL_IMAGE_JSON_KEY, backgroundFillImage);
        result.putOpt(BACKGROUND_RIGHT_IMAGE_JSON_KEY, backgroundRightImage);
        result.putOpt(BACKGROUND_COLOR_JSON_KEY, backgroundColor);
        result.putOpt(PRIMARY_TEXT_COLOR_JSON_KEY, primaryTextColor);
        result.putOpt(SECONDARY_TEXT_COLOR_JSON_KEY, secondaryTextColor);
        return result;
    }

    @Override
    public Notification createNotification(Context context) {
        // setCustomContentView and setCustomBigContentView need API 24 (N).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Use simple notification before N
            return super.createNotification(context);
        }

        Notification.Builder builder = AndroidNotificationsUtils.createNotificationBuilder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(AndroidNotificationsUtils.createOpenAppIntent(context, this))
                .setAutoCancel(true);

        int smallIconId = AndroidNotificationsUtils.getDrawableResId(context, smallIcon, resourcesPackage);
        // Here the small icon is checked before the large one, and a missing one of either means
        // the caller gets null.
        if (smallIconId == 0)
            return null;

        builder.setSmallIcon(smallIconId);

        int largeIconId = AndroidNotificationsUtils.getDrawableResId(context, largeIcon, resourcesPackage);
        if (largeIconId == 0)
            return null;

        Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        builder.setLargeIcon(largeIconBmp);

        // Build custom view for rich notifications
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.rich_collapsed);
        // The large icon also appears inside the custom view, using the same resource id.
        contentView.setImageViewResource(RichNotificationIds.LARGE_ICON, largeIconId);

        int backgroundRightId = AndroidNotificationsUtils.getDrawableResId(context, backgroundRightImage, resourcesPackage);
        // The right background is optional: an unresolved name leaves the layout's own image in
        // place.
        if (backgroundRightId != 0)
            contentView.setImageViewResource(RichNotificationIds.BACKGROUND_RIGHT, backgroundRightId);

        contentView.setTextViewText(RichNotificationIds.TITLE_TEXT, title);
        contentView.setTextViewText(RichNotificationIds.DESCRIPTION_TEXT, text);

        // setInt calls View.setBackgroundColor on the root view with the stored ARGB value.
        contentView.setInt(RichNotificationIds.LAYOUT_ROOT, "setBackgroundColor", backgroundColor);
        contentView.setTextColor(RichNotificationIds.TITLE_TEXT, primaryTextColor);
        contentView.setTextColor(RichNotificationIds.DESCRIPTION_TEXT, secondaryTextColor);

        // Null occurs only when the field was left unset by the no-arg constructor, and in that
        // case the fill view is hidden.
        if (backgroundFillImage != null) {
            int backgroundFillId = AndroidNotificationsUtils.getDrawableResId(context, backgroundFillImage, resourcesPackage);
            if (backgroundFillId != 0)
                contentView.setImageViewResource(RichNotificationIds.BACKGROUND_FILL, backgroundFillId);
        } else {
            contentView.setViewVisibility(RichNotificationIds.BACKGROUND_FILL, View.INVISIBLE);
        }

        // One view serves both the collapsed and the expanded state.
        builder.setCustomContentView(contentView);
        builder.setCustomBigContentView(contentView);

        return builder.build();
    }

    // Serialization constants
    private static final String BACKGROUND_FILL_IMAGE_JSON_KEY = "backgroundFill";
    private static final String BACKGROUND_RIGHT_IMAGE_JSON_KEY = "backgroundRight";
    private static final String BACKGROUND_COLOR_JSON_KEY = "backgroundColor";
    private static final String PRIMARY_TEXT_COLOR_JSON_KEY = "primaryTextColor";
    private static final String SECONDARY_TEXT_COLOR_JSON_KEY = "secondaryTextColor";
}
