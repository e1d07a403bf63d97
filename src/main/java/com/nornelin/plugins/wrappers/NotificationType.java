/*
 * Tells the two wrapper kinds apart: SIMPLE is a plain notification, RICH uses a custom layout.
 */
package com.nornelin.plugins.wrappers;

public enum NotificationType {
    SIMPLE,
    RICH
}
