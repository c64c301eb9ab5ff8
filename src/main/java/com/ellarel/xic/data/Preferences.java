/*
 * Holds user preferences for notification fetching, mapped to XML by JAXB: the interval, the
 * selected notification types, auto start and the time of the last check. The interval enum stores
 * seconds, which getNotificationIntervalMillis converts to milliseconds.
 * useLocalNotificationServer combines a local cache ping with the selected types.
 */
package com.ellarel.xic.data;

import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "preferences")
public class Preferences {
	public static enum NotificationFetchInterval {
		/**
		 * Seconds per interval are Manual 0, Hourly 3600, Daily 86400 and Weekly 604800; each
		 * later constant reads one declared before it.
		 */
		Manual(0), Hourly(3600), Daily(Hourly.getHowmuch() * 24), Weekly(Daily.getHowmuch() * 7);
		final long howmuch;

		NotificationFetchInterval(long howmuch) {
			this.howmuch = howmuch;
		}

		public long getHowmuch() {
			return howmuch;
		}
	}

	private NotificationFetchInterval selectedInterval;
	private List<NotificationType> selectedNotificationTypes;
	private boolean autoStart;
	private Date lastCheckedForNotification;

	/**
	 * Leaves every field unset, so getNotificationIntervalMillis and useLocalNotificationServer
	 * need the interval and the type list set first.
	 */
	public Preferences() {
		super();
	}

	public Preferences(boolean loadDefaults) {
		super();
		if (loadDefaults) {
			loadDefaults();
		}
	}

	public void loadDefaults() {
		selectedInterval = NotificationFetchInterval.Hourly;
		selectedNotificationTypes = new ArrayList<>();
		for (NotificationType nt : NotificationType.values()) {
			// The internal new-software type is left out, so useLocalNotificationServer returns
			// false with default settings until that type is added.
			if (nt != NotificationType.INTERNAL_NEW_SW_NOTIFICATION_E) {
				selectedNotificationTypes.add(nt);
			}
		}
		autoStart = true;
	}

	/**
	 * @return the selectedInterval
	 */
	@XmlAttribute(name = "interval")
	public NotificationFetchInterval getSelectedInterval() {
		return selectedInterval;
	}

	/**
	 * @return the selectedNotificationTypes
	 */
	@XmlAttribute(name = "notificationTypes")
	public List<NotificationType> getSelectedNotificationTypes() {
		return selectedNotificationTypes;
	}

	/**
	 * @return the autoStart
	 */
	@XmlAttribute(name = "autoStart")
	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * @return the lastCheckedForNotification
	 */
	public Date getlastCheckedForNotification() {
		return lastCheckedForNotification;
	}

	public long getNotificationIntervalMillis() {
		// For example, Hourly gives 3600 * 1000 = 3,600,000 and Manual gives 0.
		return selectedInterval.getHowmuch() * 1000;
	}

	/**
	 * @param selectedInterval
	 *            the selectedInterval to set
	 */
	public void setSelectedInterval(NotificationFetchInterval selectedInterval) {
		this.selectedInterval = selectedInterval;
	}

	/**
	 * @param selectedNotificationTypes
	 *            the selectedNotificationTypes to set
	 */
	public void setSelectedNotificationTypes(List<NotificationType> selectedNotificationTypes) {
		this.selectedNotificationTypes = selectedNotificationTypes;
	}

	/**
	 * @param autoStart
	 *            the autoStart to set
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * @param lastCheckedForNotification
	 *            the lastCheckedForNotification to set
	 */
	public void setlastCheckedForNotification(Date lastCheckedForNotification) {
		this.lastCheckedForNotification = lastCheckedForNotification;
	}

	public boolean useLocalNotificationServer() {
		// The ping runs first on every call, and the type list is checked only when the ping
		// succeeds.
		return (RuntimeUtilities.pingLocalCache() &&
				getSelectedNotificationTypes().contains(NotificationType.INTERNAL_NEW_SW_NOTIFICATION_E));
	}
}
