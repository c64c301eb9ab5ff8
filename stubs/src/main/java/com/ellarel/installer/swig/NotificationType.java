package com.ellarel.installer.swig;

/**
 * Stand-in for the native library's notification types: a plain enum.
 */
public enum NotificationType {
    ALERT_NOTIFICATION_E, INFO_NOTIFICATION_E, UPDATE_NOTIFICATION_E, NEW_SW_NOTIFICATION_E, INTERNAL_NEW_SW_NOTIFICATION_E
}
