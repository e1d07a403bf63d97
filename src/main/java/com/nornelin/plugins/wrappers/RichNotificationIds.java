/*
 * Copies view ids from the library's R class into static fields that RichNotificationWrapper
 * targets in its RemoteViews.
 */
package com.nornelin.plugins.wrappers;

import com.nornelin.plugins.R;

public class RichNotificationIds {
    private RichNotificationIds() {
    }

    public static int BACKGROUND_FILL = R.id.backgroundFill;
    public static int BACKGROUND_RIGHT = R.id.backgroundRight;
    public static int LARGE_ICON = R.id.largeIcon;
    public static int TITLE_TEXT = R.id.titleText;
    public static int DESCRIPTION_TEXT = R.id.descriptionText;
    public static int LAYOUT_ROOT = R.id.layoutRoot;
}
