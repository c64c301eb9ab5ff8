/*
 * Runs a background loop that periodically downloads notification XML from an optional local cache
 * server and a configured remote server, reconciles the result with the notification registry and
 * an in-memory cache, and hands new or changed entries to registered listeners. The FetchLoop
 * thread calls fetchAndNotify, which wraps each attempt in onFlagChanged(true) and
 * onFlagChanged(false) calls, builds the source URLs and calls fetchFrom. fetchFrom parses the
 * sources under a static lock and passes the combined list to processNotifications. Callbacks for
 * changed notifications run on a single daemon executor thread, so they arrive one at a time and
 * off the fetch thread. restartFetch resets the caches and then either interrupts the sleeping
 * loop or starts a new one.
 */
package communication;

import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.xic.data.Notification;
import com.ellarel.xic.data.NotificationRegistries;
import com.ellarel.xic.data.Preferences;

import app.net.InternetConnectionChecker;
import app.notify.LocalizedException;
import app.notify.NotificationListener;
import app.notify.NotificationRegistryManager;
import app.notify.PreferencesManager;
import app.notify.XicActions;
import registry.manager.RegistryManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;

public class NotificationFetcher {
	/**
	 * Read from preferences at loop start and again before each sleep; a value of zero or less at
	 * loop start turns periodic fetching off.
	 */
	private long intervalMillis;
	private static final Logger logger = LogUtils.getLogger("com.ellarel.xic.communication.NotificationFetcher");
	private List<NotificationListener> listeners;
	private static final Object fetchLock = new Object();
	private final static Integer threadCount = 1;
	/**
	 * Suffix for executor thread names, incremented for each thread the factory creates.
	 */
	private int threadCounter = 1;
	/**
	 * Notifications seen since the last restartFetch; an incoming notification equal to its cached
	 * entry counts as unchanged and is not delivered again.
	 */
	private List<Notification> notifications = Collections.synchronizedList(new ArrayList<Notification>());
	private static final NotificationFetcher instance = new NotificationFetcher();
	/**
	 * Set by restartFetch to request a fetch right away, even when periodic fetching is off.
	 */
	private boolean immediate = false;
	private ExecutorService executor;
	private boolean running = true;
	PreferencesManager settings;
	Thread fetchThread;

	private NotificationFetcher() {
		listeners = new LinkedList<NotificationListener>();
		settings = PreferencesManager.getInstance();
		// One daemon worker, so listener callbacks submitted by processNotifications run one at a
		// time in submission order and do not keep the JVM alive.
		executor = Executors.newFixedThreadPool(threadCount,
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "NotificationFetcher # "
								+ threadCounter++);
						t.setDaemon(true);
						return t;
					}
				});

		// The first fetch starts as soon as the singleton is built, which happens when the class
		// is first initialized.
		fetchThread = new Thread(new FetchLoop());
		fetchThread.setDaemon(true);
		fetchThread.start();

		Thread shutdownThread = new Thread() {
			@Override
			public void run() {
				executor.shutdownNow();
			}
		};
		shutdownThread.setDaemon(true);

		// At JVM shutdown, queued listener callbacks are dropped and the running one is
		// interrupted.
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	public static NotificationFetcher getInstance() {
		return instance;
	}

	public void addListener(final NotificationListener listener) {

		// Registration runs on a new thread, so the listener may not be in the list yet when this
		// method returns and can miss a fetch already in progress.
		Thread addListener = new Thread() {
			public void run() {
				synchronized (listeners) {
					if (!listeners.contains(listener))
						listeners.add(listener);
				}
			}
		};
		addListener.start();
	}

	public void removeListener(final NotificationListener listener) {

		Thread removeListener = new Thread() {
			public void run() {
				synchronized (listeners) {
					listeners.remove(listener);
				}
			}
		};
		removeListener.setDaemon(true);
		removeListener.start();
	}

	private class FetchLoop implements Runnable {

		public void run() {
			// With a non-positive interval the loop never runs; a single fetch still happens if
			// restartFetch asked for one, and then run returns and the thread ends.
			intervalMillis = settings.getPreferences()
					.getNotificationIntervalMillis();
			running = intervalMillis > 0;
			if (!running) {
				if (immediate) {
					fetchAndNotify();
				}
			} else {
				running = true;
			}

			while (running) {
				try {
					logger.debug("Fetching notifications..");
					fetchAndNotify();
					intervalMillis = settings.getPreferences()
							.getNotificationIntervalMillis();
					// The interval is read again after each fetch, so a changed preference applies
					// to the very next sleep.
					Thread.sleep(intervalMillis);
				} catch (InterruptedException ie) {
					// restartFetch interrupts the sleep and the loop goes on into a new fetch, as a
					// new loop would. Only with the Manual interval does an interrupt without
					// immediate end the loop.
					if (immediate) {
						immediate = false;
					} else if (settings.getPreferences().getNotificationIntervalMillis() > 0) {
						continue;
					} else {
						logger.trace("InterruptedException.", ie);
						running = false;
						break;
					}
				}
			}
		}
	}

	private void fetchAndNotify() {
		// Listeners get onFlagChanged(true) before and onFlagChanged(false) after every attempt,
		// even when offline or when fetching throws, because errors are caught in between.
		synchronized (listeners) {
			for (NotificationListener l : listeners) {
				l.onFlagChanged(true);
			}
		}

		com.ellarel.xic.data.Preferences preferences = settings.getPreferences();

		// Without a connection nothing is fetched, but the last-checked time below is still
		// recorded.
		if (InternetConnectionChecker.getInstance().isConnected()) {
			String notificationServerUrl = RuntimeUtilities
					.getSettingValue(RuntimeUtilities.InstallerSetting.XNotificatonUrl)
					+ "/notifications.xml";
			try {
				List<URL> sources = new ArrayList<URL>();
				// When the local cache server is enabled and answers the ping, it is listed first;
				// the remote URL is always added, so both are queried and their results combined.
				if (preferences.useLocalNotificationServer()
						&& RuntimeUtilities.pingLocalCache()) {
					try {
						sources.add(new URL(RuntimeUtilities.getCacheServerUrl()));
					} catch (Throwable t) {
						logger.debug(
								"Unexpected error while getting XiC notifications local server URL.",
								t);
					}
				}
				sources.add(new URL(notificationServerUrl));
				fetchFrom(sources.toArray(new URL[0]));
			} catch (Throwable t) {
				logger.error("Unexpected error", t);
			}
		}

		synchronized (listeners) {
			for (NotificationListener l : listeners) {
				l.onFlagChanged(false);
			}
		}

		// The check time is recorded and the preferences saved whether or not a fetch took place.
		preferences.setlastCheckedForNotification(
				Calendar.getInstance().getTime());
		try {
			settings.save();
		} catch (LocalizedException e) {
		}
	}

	/**
	 * The incoming list is changed in place and ends up holding only new or changed notifications
	 * that apply to this system; that list is what the registry and the listeners receive.
	 */
	private void processNotifications(List<Notification> incommingNotifications) {

		// An empty result, for example when every source failed, leaves the registry untouched and
		// sends no callbacks.
		if (incommingNotifications.isEmpty()) {
			return;
		}

		List<InstalledEditionInfo> installations = RegistryManager
				.getInstance().getInstalledEditions();
		// Registry entries whose ID is missing from the fetched list are deleted, so the server
		// list decides what the registry keeps.
		Iterator<Notification> registryNotificationsIterator = NotificationRegistryManager
				.getInstance().getNotifications().iterator();
		while (registryNotificationsIterator.hasNext()) {
			Notification oldNotification = registryNotificationsIterator.next();
			boolean remove = true;
			for (Notification inc : incommingNotifications) {
				if (inc.getNotificationID().equals(
						oldNotification.getNotificationID())) {
					remove = false;
					break;
				}
			}
			if (remove) {
				registryNotificationsIterator.remove();
			}
		}

		NotificationRegistryManager.getInstance().save();

		// Fix for missing <html> tag
		for (Notification incomingNotification : incommingNotifications) {
			String desc = incomingNotification.getDesc();
			if (desc != null) {
				// A description that does not start with an html tag is wrapped in an html
				// document with a fixed-width div; one that already starts with <html keeps its
				// original, untrimmed text.
				desc = desc.trim();
				if (!desc.startsWith("<html")) {
					incomingNotification.setDesc("<html>"
							+ "<div style=\"width: 340px; text-justification: auto;\">"
							+ desc + "</div></html>");
				}
			}

		}

		for (Iterator<Notification> iterator = incommingNotifications
				.iterator(); iterator.hasNext();) {
			Notification incomingNotification = iterator.next();

			boolean exists = false;
			int oldIndex = -1;
			// Example: the cache holds ID 7 and an identical ID 7 arrives, so it is removed from
			// the incoming list. If ID 7 arrives with different content, its cache position is
			// saved so the entry can be replaced below.
			synchronized (notifications) {
			for (Notification oldNotification : notifications) {

				if (oldNotification.getNotificationID().equals(
						incomingNotification.getNotificationID())) {

					if (oldNotification.equals(incomingNotification)) {
						iterator.remove();
						exists = true;
						break;
					} else {
						oldIndex = notifications.indexOf(oldNotification);
					}
				}
			}
			}
			// Even if the notifications are not suppose to be displayed for the
			// system, do the follow
			if (!exists) {
				// The cache is updated for every new or changed notification, including ones
				// filtered out below, so the same content is not looked at again until
				// restartFetch clears the cache.
				if (oldIndex >= 0)
					notifications.remove(oldIndex);
				notifications.add(incomingNotification);
				// Dismissed notifications are dropped from delivery but stay in the cache.
				if (NotificationRegistryManager.getInstance().isDismissed(
						incomingNotification)) {
					iterator.remove();

				} else {
					// Initialize the read state from the registry, so that
					// already read notifications show no indicator.
					NotificationRegistryManager.getInstance().syncReadState(
							incomingNotification);

					if (incomingNotification.getType() == NotificationType.UPDATE_NOTIFICATION_E) {

						// An update notification is kept only if at least one applicable
						// installation exists as a directory and is not a network install.
						// Example: with two applicable editions, one missing on disk and one
						// installed over the network, the list becomes empty and the notification
						// is dropped.
						List<InstalledEditionInfo> production = RegistryManager
								.getInstance().findApplicable(
										incomingNotification, installations);

						for (Iterator<InstalledEditionInfo> prods = production
								.iterator(); prods.hasNext();) {
							InstalledEditionInfo prod = prods.next();
							File f = new File(prod.getInstalledPath());

							if (!f.exists() || !f.isDirectory()) {
								logger.debug("Installation path: "
										+ f.getAbsolutePath()
										+ " does not exits!");
								prods.remove();
								continue;
							}
							if (XicActions.isNetworkInstall(XicActions
									.getInstallationRecord(prod))) {
								logger.debug("Installation path: "
										+ f.getAbsolutePath()
										+ " is a network install.");
								prods.remove();
							}

						}

						if (production.isEmpty()) {
							iterator.remove();
						}

					} else if (incomingNotification.getType() == NotificationType.NEW_SW_NOTIFICATION_E
							|| incomingNotification.getType() == NotificationType.INTERNAL_NEW_SW_NOTIFICATION_E) {
						List<?> updates = RegistryManager
								.getInstance()
								.findApplicable(incomingNotification, true,
										installations);
						if (!updates.isEmpty()) {
						}
					} else if (incomingNotification.getType() == NotificationType.ALERT_NOTIFICATION_E) {
						// Alerts are dropped when no installed edition is applicable.
						List<InstalledEditionInfo> productionList = RegistryManager
								.getInstance().findApplicable(
										incomingNotification, installations);
						if (productionList.isEmpty()) {
							iterator.remove();
						}

					}
				}
			}
		}

		NotificationRegistryManager.filter(incommingNotifications,
				installations);

		if (!incommingNotifications.isEmpty()) {
			// Sorted newest first, because the comparator compares n2's date with n1's.
			Collections.sort(incommingNotifications, new Comparator<Object>() {
				@Override
				public int compare(Object n1, Object n2) {
					return compareNotifications((Notification) n1,
							(Notification) n2);
				}

				public int compareNotifications(Notification n1, Notification n2) {
					return n2.getDate().compareTo(n1.getDate());
				}

			});

			NotificationRegistryManager.getInstance().addNotifications(
					incommingNotifications);

		}

		synchronized (listeners) {

			// Each listener gets its own copy of the list, submitted even when filtering has
			// emptied it, so a listener can be called with an empty list.
			for (final NotificationListener listener : listeners) {
				executor.submit(new Callable<Void>() {
					public Void call() throws Exception {
						listener.onNotificationsChanged(new ArrayList<Notification>(
								incommingNotifications));
						return null;
					}
				});
			}
		}
	}

	private void fetchFrom(URL... uRLs) {
		// The static lock makes whole fetch-and-process cycles run one at a time, so only one
		// fetch at a time reconciles the cache and the registry.
		synchronized (fetchLock) {
			List<Notification> fnotifications = new ArrayList<Notification>();
			// A failing source is logged and skipped, and the notifications from the other sources
			// are still processed.
			for (URL url : uRLs) {
				InputStream is = null;
				try {

					URLConnection connection = url.openConnection();
					// Connect and read timeouts come from the installer settings, so a stalled
					// server cannot block the loop without limit.
					connection.setConnectTimeout(RuntimeUtilities.InstallerSetting.SocketConnectTimeout.getInt());
					connection.setReadTimeout(RuntimeUtilities.InstallerSetting.SocketReadTimeout.getInt());

					connection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

					logger.debug("Notification URL: " + url);

					NotificationRegistries registries;
					JAXBContext context;
					Unmarshaller unmarshaller;

					context = JAXBContext
							.newInstance(NotificationRegistries.class);
					unmarshaller = context.createUnmarshaller();
					// No DTDs or external entities in the fetched XML
					XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
					xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					registries = (NotificationRegistries) unmarshaller
							.unmarshal(xmlInputFactory.createXMLStreamReader(is = connection.getInputStream()));
					fnotifications.addAll(registries.getNotifications());
				} catch (UnmarshalException ue) {
					logger.error(String.valueOf(ue.getCause()), ue);
					// A read timeout that surfaces through JAXB marks the shared connection
					// checker as disconnected.
					if (ue.getCause() != null
							&& ue.getCause() instanceof SocketTimeoutException) {
						InternetConnectionChecker.getInstance().disconnect();
					}
				} catch (Throwable th) {
					logger.error(th.getMessage(), th);
				} finally {
					if (is != null) {

						try {
							is.close();
						} catch (IOException e) {
							// Do nothing
						}

					}
				}
			}
			// Runs once, on the combined results of all sources, while the lock is still held.
			processNotifications(fnotifications);
		}

	}

	public void restartFetch(boolean bfetchImmediately) {
		// Clearing the cache makes every fetched notification count as new, so all of them are
		// delivered again.
		notifications.clear();
		NotificationRegistryManager.getInstance().reload();
		RegistryManager.getInstance().clear();
		immediate = bfetchImmediately;
		// A live loop is woken from its sleep and fetches again; a finished loop, whose interval
		// was not positive, is replaced by a new thread that reads the interval again.
		if (fetchThread != null && fetchThread.isAlive()) {
			fetchThread.interrupt();
		} else {
			fetchThread = new Thread(new FetchLoop());
			fetchThread.setDaemon(true);
			fetchThread.start();
		}
	}

	/**
	 * The Manual interval restarts without asking for an immediate fetch; every other interval
	 * asks for one.
	 */
	public void applyFetchInterval() {
		if (PreferencesManager.getInstance().getPreferences()
				.getSelectedInterval()
				.equals(Preferences.NotificationFetchInterval.Manual)) {
			restartFetch(false);
		} else {
			restartFetch(true);
		}
	}
}
