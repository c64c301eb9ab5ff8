/*
 * Callback contract for notification observers: list changes, a single dismissal with its read
 * flag, checking state, and a flag change.
 */
package app.notify;

import com.ellarel.xic.data.Notification;

import java.util.List;

public interface NotificationListener {

    void onNotificationsChanged(List<Notification> notifications);

    void onNotificationDismissed(Notification notification, boolean read);

    void onStateChanged(boolean checking);

    void onFlagChanged(boolean flagset);
}
