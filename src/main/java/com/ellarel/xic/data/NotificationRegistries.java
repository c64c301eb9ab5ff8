package com.ellarel.xic.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of notifications.xml: the list served by the notification server, and the same shape for
 * the local notification history with its read and dismissed flags.
 */
@XmlRootElement(name = "notificationRegistries")
@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationRegistries {

	@XmlElement(name = "notification")
	private List<Notification> notifications = new ArrayList<Notification>();

	/**
	 * The live list, never null.
	 */
	public List<Notification> getNotifications() {
		return notifications;
	}

	/**
	 * Adds the notification unless an equal one (same content) is already stored.
	 *
	 * @return true if it was added
	 */
	public boolean add(Notification notification) {
		if (notifications.contains(notification)) {
			return false;
		}
		return notifications.add(notification);
	}

	/**
	 * @return true if an equal notification was stored and is now removed
	 */
	public boolean remove(Notification notification) {
		return notifications.remove(notification);
	}
}
