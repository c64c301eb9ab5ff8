/*
 * Keeps the local notification history, a NotificationRegistries object read from and written to
 * notifications.xml in the registry directory through JAXB, behind one eagerly built singleton.
 * Each mutating method changes the in-memory registries and then calls save, which rewrites the
 * whole file, while reload replaces the in-memory copy from disk. Read and dismissed state are
 * matched by notification ID rather than by object identity, and a notification not yet in the
 * history is added when it is marked. The static filter trims a caller's list to the types
 * selected in preferences and to what applies to the given installed editions.
 */
package app.notify;

import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.xic.data.Notification;
import com.ellarel.xic.data.NotificationRegistries;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

import registry.manager.RegistryManager;

public class NotificationRegistryManager {

  private static final Logger logger = LogUtils.getLogger("com.ellarel.notify.NotificationRegistryManager");
  private static final File notificationsFile = new File(RuntimeUtilities.REGISTRY_DIR, "notifications.xml");
  private NotificationRegistries registries;

  /**
   * Static fields initialize in declaration order, so this runs after notificationsFile is set but
   * before the two flags below, and the constructor must not read those flags.
   */
  private final static NotificationRegistryManager instance = new NotificationRegistryManager();

  /**
   * Evaluated once at class load, together with the preference below; later preference changes or
   * reloads are not seen by filter until the class is loaded again.
   */
  private static final boolean internalMode = RuntimeUtilities.pingLocalCache();
  private static final boolean useLocalServer = PreferencesManager.getInstance().getPreferences().useLocalNotificationServer();

  /**
   * Either failure leaves an empty NotificationRegistries, so getNotifications and the other
   * methods always have a registry to work on.
   */
  private NotificationRegistryManager() {
    try {
	load();
    } catch (JAXBException e) {
	String msg = "Warning, could not find load notification history file: " + notificationsFile +" this can be first time Exampleco SW installation.";
	logger.debug(msg);
	registries = new NotificationRegistries();
    } catch (IllegalArgumentException e) {
	String msg = "Info, could not find load notification history file: " + notificationsFile;
	logger.debug(msg);
	registries = new NotificationRegistries();
    }
  }

  public static NotificationRegistryManager getInstance() {
    return instance;
  }

  private void load() throws JAXBException {
    registries = (NotificationRegistries)JAXBContext.newInstance(NotificationRegistries.class).createUnmarshaller().unmarshal(notificationsFile);
  }

  /**
   * load assigns only on success, so on failure the previous in-memory history is kept, unlike the
   * constructor, which substitutes an empty one.
   */
  public void reload() {
    try {
	load();
    } catch (JAXBException | IllegalArgumentException e) {
	  String msg = "Warning, coudl not load notification histroty file: " + notificationsFile;
	  logger.debug(msg);
    }
  }

  /**
   * Writes the whole registry over the file; errors are only logged, so callers such as
   * addNotification get no signal that the write failed.
   */
  public void save() {
    try {
        Marshaller m = JAXBContext.newInstance(NotificationRegistries.class).createMarshaller();
        m.setProperty("jaxb.formatted.output", true);
        try (FileOutputStream fos = FileUtilities.openOutputStream(notificationsFile)) {
          m.marshal(registries, fos);
        }
    } catch (JAXBException e) {
        logger.error("", e);
    } catch (FileNotFoundException e) {
        logger.error("", e);
    } catch (IOException e) {
        logger.error("", e);
    }
  }

  public List<Notification> getNotifications() {
    return registries.getNotifications();
  }

  /**
   * Filters a copy, so filter's removals leave the stored history untouched.
   */
  public List<Notification> getVisibleNotifications(List<? extends InstalledEditionInfo> edInfoLst) {
    List<Notification> tempLst = new ArrayList<>();
    tempLst.addAll(registries.getNotifications());
    filter(tempLst, edInfoLst);
    return tempLst;
  }

  public boolean addNotification(Notification n) {
    boolean result = registries.add(n);
    if (result) {
      save();
    }
    return result;
  }
  
  /**
   * addResult is computed before the OR, so every notification is offered even after one succeeds;
   * the file is written once, only if at least one was added, and an empty list returns false.
   */
  public boolean addNotifications(List<Notification> notifications) {
    boolean result = false;
    for (Notification n : notifications) {
      boolean addResult = registries.add(n);
      result = result || addResult;
    }
    if (result) {
      save();
    }
    return result;
  }

  /**
   * The first stored record with the same ID is marked and saved; otherwise the given object
   * itself is marked, appended and saved whatever add returns.
   */
  public void markRead(Notification n) {
      List<Notification> readNotifications = getNotifications();
      for(Notification rn : readNotifications) {
    	  if(rn.getNotificationID().equals(n.getNotificationID())) {    		  
    		  rn.setRead(true);
    		  save();
    		  return;
    	  }
      }
      // Not in the local history yet: store it as read
      n.setRead(true);
      registries.add(n);
      save();
  }

  public boolean removeNotification(Notification n) {
    boolean result = registries.remove(n);
    if (result) {
      save();
    }
    return result;
  }

  /**
   * An ID that is not in the history counts as not dismissed.
   */
  public boolean isDismissed(Notification n) {
    List<Notification> notifications = getNotifications();
    for (Notification rn : notifications) {
      if (rn.getNotificationID().equals(n.getNotificationID())) {
        return rn.isDismissed();
      }
    }
    return false;
  }

  /**
   * Updates both the stored record and the caller's object so they agree; an unknown notification
   * goes through addNotification, which saves only if the add succeeds.
   */
  public void setDismissed(Notification n, boolean dismissed) {
    List<Notification> notifications = getNotifications();
    for(Notification rn : notifications) {
      if(rn.getNotificationID().equals(n.getNotificationID())) {
        rn.setDismissed(dismissed);
        n.setDismissed(dismissed);
        save();
        return;
      }
    }

    // Not in the local history yet: store it with the given dismissed state
    n.setDismissed(dismissed);
    addNotification(n);
  }

  /**
   * Copies the stored read flag onto n and returns it; for an unknown ID, n is left unchanged and
   * false is returned.
   */
  public boolean syncReadState(Notification n) {
	  List<Notification> notifications = getNotifications();
	  for(Notification rn : notifications) {
		  if(rn.getNotificationID().equals(n.getNotificationID())) {
			  n.setRead(rn.isRead());
			  return rn.isRead();
		  }
	  }
	  return false;
  }

  /**
   * Removes entries in place through the iterator, so the caller's list must be modifiable; a
   * notification survives only if its type is among the selected types and the rule for its type
   * does not drop it.
   */
  public static void filter(List<Notification> notificationLst, List<? extends InstalledEditionInfo> edInfoLst) {
	 RegistryManager.getInstance().getInstalledEditions();

	 boolean dropNotification;
     boolean isNewSwNotification;
     // Local variable that hides the static field; it is set only when internalMode is true, so
     // outside internal mode the hasNewerBuild check below never runs.
     boolean useLocalServer = false;
     List<NotificationType> filterLst = PreferencesManager.getInstance().getPreferences().getSelectedNotificationTypes();
     Iterator<Notification> notificationIterator = notificationLst.iterator();
	        while (notificationIterator.hasNext()) {
	            Notification n = notificationIterator.next();
	            dropNotification = false;
	            isNewSwNotification = n.getType() == NotificationType.NEW_SW_NOTIFICATION_E ? true : false; 
	            if(internalMode) {
	            	useLocalServer = NotificationRegistryManager.useLocalServer;
		            // With the local server in internal mode, internal new-software notifications
		            // are treated like ordinary new-software ones.
		            isNewSwNotification = isNewSwNotification || (useLocalServer && n.getType() == NotificationType.INTERNAL_NEW_SW_NOTIFICATION_E);
	            }
	            if(isNewSwNotification) { // if the notification is for a new software package not currently installed
	                // Dropped when findApplicable with the true flag returns any edition; with the
	                // local server, hasNewerBuild's answer replaces that result.
	                dropNotification = RegistryManager.getInstance().findApplicable(n, true, edInfoLst).isEmpty()? false : true;
	            	if(useLocalServer) {
	                     dropNotification = RegistryManager.getInstance().hasNewerBuild(n, edInfoLst);
	                }
	            } else if (n.getType() == NotificationType.UPDATE_NOTIFICATION_E) { // if the notification is for a software update
	                List<? extends InstalledEditionInfo> applicableEditions = RegistryManager.getInstance().findApplicable(n, false, edInfoLst);
	                // Dropped when no edition applies; otherwise kept only if at least one
	                // applicable edition is not a network install.
	                dropNotification = applicableEditions.isEmpty() ? true : false;
	                if (!applicableEditions.isEmpty()) {
	                    // Example: editions A (network) and B (local) make the loop stop at B with
	                    // false, so the update is kept; if both are network installs it is
	                    // dropped.
	                    boolean isNetworkInstall = true;
	                    for (InstalledEditionInfo edition : applicableEditions) {
	                        if (!XicActions.isNetworkInstall(XicActions.getInstallationRecord(edition))) {
	                            isNetworkInstall = false;
	                            break;
	                        }
	                    }
	                    dropNotification = isNetworkInstall;
                    }
		}
		else {
		    // Every other type is kept only when at least one edition applies.
		    dropNotification = RegistryManager.getInstance().findApplicable(n, edInfoLst).isEmpty();
		}
		// Remove the notification if its type is not selected in the preferences
		// or if it does not apply
        if (!filterLst.contains(n.getType()) || dropNotification) {
            notificationIterator.remove();
        }
	}
  }
}
