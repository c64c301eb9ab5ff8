/*
 * Lists InstalledItemPanel rows, one for each installed edition that is not excluded by
 * InstallConsts.A, is not ignored, and has an installer path that exists on disk. It listens to
 * NotificationFetcher and maps each update notification onto rows whose edition matches by refKey
 * and installer path, skipping network installs. Sorting by install date or version reorders the
 * items and then reapplies visible notifications. A single ready flag, toggled by rows through
 * onStateChanged, stops two row actions from running at once.
 */
package com.ellarel.xic;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.xic.data.Notification;

import communication.NotificationFetcher;
import app.notify.NotificationRegistryManager;
import app.notify.XicActions;
import registry.manager.RegistryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;

public class InstalledListPanel extends SortableListPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all rows: false while one row's upgrade, update or uninstall runs, and checked by
	 * isActionAllowed.
	 */
	private boolean ready = true;

	public InstalledListPanel()
	{
		// Starts with the newest install first; onSortChanged also applies the visible
		// notifications.
		onSortChanged(SortOption.InstallDate);
		NotificationFetcher.getInstance().addListener(this);
		List<InstalledEditionInfo> installedEditions = 
				RegistryManager.getInstance().getInstalledEditions();
		
		this.applyNotifications(NotificationRegistryManager.getInstance().getVisibleNotifications(installedEditions), installedEditions); 
	}

	@Override
	public List<ItemPanelBase> loadItems()
	{
		List<ItemPanelBase> items = new ArrayList<ItemPanelBase>();
		
		RegistryManager.getInstance().clear();
		for (InstalledEditionInfo info : RegistryManager.getInstance().getInstalledEditions())
		{
			boolean skip = false;
			for (String module : InstallConsts.A)
			{
				// An edition whose refKey matches an InstallConsts.A entry, ignoring case, gets no
				// row.
				skip = skip || info.getRefKey().equalsIgnoreCase(module);
				if (skip)
				{
					break;
				}
			}
			
			if (!skip && !XicActions.isXicIgnored(info)) {
				String cachedPath = info.getXinstallPath();
				// A row needs an existing installer file, since upgrade launches that path and
				// notification matching compares it.
				if (cachedPath != null) {
					File cached = new File(cachedPath);
					if (cached.exists()) {
						items.add(new InstalledItemPanel(this, info));
					}
				}
			}
		}
		
		return items;
	}

	@Override
	public void onNotificationsChanged(List<Notification> notifications)
	{
		List<InstalledEditionInfo> installedEditions = 
				RegistryManager.getInstance().getInstalledEditions();
		// Applies the fetched list first and then the registry's visible notifications; a row
		// matched by both keeps the one set last.
		this.applyNotifications(notifications, installedEditions); 
		
		List<Notification> visibleNotifications =
				NotificationRegistryManager.getInstance().getVisibleNotifications(installedEditions);
		this.applyNotifications(visibleNotifications, installedEditions); 
	}
	
	private void applyNotifications(List<Notification> notifications, List<? extends InstalledEditionInfo> installedEditions) {
		for (Notification n : notifications)
		{
			// Only update notifications are mapped, and the registry decides which installed
			// editions each one applies to.
			if (n.getType() == NotificationType.UPDATE_NOTIFICATION_E)
			{
				List<? extends InstalledEditionInfo> found = 
						RegistryManager.getInstance().findApplicable(n, false, installedEditions);
				
				for (ItemPanelBase panel : items)
				{
					// Every item comes from loadItems, so the cast holds.
					InstalledItemPanel installedItem = (InstalledItemPanel)panel;
					
					// Don't let network installations receive notifications
					if (!XicActions.isNetworkInstall(installedItem.getRecord()))
					{
						for (InstalledEditionInfo info : found)
						{
							// A row matches only when both refKey and installer path are equal,
							// which tells apart two installs of one edition in different places;
							// this method only sets notifications and never clears them.
							if (info.getRefKey().equals(installedItem.getInfo().getRefKey()) &&
									installedItem.getInfo().getXinstallPath().equals(info.getXinstallPath()))
							{
								installedItem.setNotification(n);
							}
						}
					}
				}
			}
		}
	}


	@Override
	public void onNotificationDismissed(Notification notification, boolean set)
	{
	}

	@Override
	public void onStateChanged(boolean ready)
	{
		this.ready = ready;
	}

	public boolean isReady()
	{
		return ready;
	}

	@Override
	public void onFlagChanged(boolean ellarelOnly)
	{
  		// Only a false flag has an effect, and it clears the main window's wait message.
  		if (!ellarelOnly)
  		{
  			// shut down!
			XIC.getInstance().clearWaitMessage();
  		}
		
	}

	@Override
	public ColoredPanel createExtraHeader()
	{
		// Nothing here
		return null;
	}

	@Override
	public List<SortOption> getSortOptions()
	{
		List<SortOption> sortOptions = new ArrayList<SortOption>();
		sortOptions.add(SortOption.InstallDate);
		sortOptions.add(SortOption.Version);
		return sortOptions;
	}

	@Override
	public void onSortChanged(SortOption option)
	{
		Comparator comparator = null;
		switch (option)
		{
	    // Any other option falls through to version order.
	    default:
	    case Version:
	        comparator = new Comparator()
			{
				public int compareByVersion(InstalledItemPanel i1, InstalledItemPanel i2)
				{
					InstalledEditionInfo info1 = i1.getInfo();
					// Sorts descending by the version strings' natural order, so "2.1" comes
					// before "2.0".
					return i2.getInfo().getVersion().compareTo(info1.getVersion());
				}
				@Override
				public int compare(Object o1, Object o2)
				{
					return compareByVersion((InstalledItemPanel)o1, (InstalledItemPanel)o2);
				}
			};
	    	break;
	    case InstallDate:
	        comparator = new Comparator()
	        {
	        	public int compareByDate(InstalledItemPanel i1, InstalledItemPanel i2)
				{
				    Date a = XicActions.getCreationDate(i1.getInfo());
				    Date b = XicActions.getCreationDate(i2.getInfo());
					// Newest first with missing dates last: a later date ranks ahead of an earlier
					// one, a dated row ahead of an undated one, and two undated rows tie.
					if (b == null && a == null)
					{
						return 0;
					}
					if (a == null)
					{
						return 1;
					}
					if (b == null)
					{
						return -1;
					}
					
				    return b.compareTo(a);
				}
				@Override
				public int compare(Object o1, Object o2)
				{
					return compareByDate((InstalledItemPanel)o1, (InstalledItemPanel)o2);
				}
	        };
	    	break;
		}
		
		// Reorders the shared items list, hands it back to the base, then reapplies notifications
		// to the rows.
		Collections.sort(items, comparator);
		setItems(items);
		List<InstalledEditionInfo> installedEditions = 
				RegistryManager.getInstance().getInstalledEditions();
		this.applyNotifications(NotificationRegistryManager.getInstance().getVisibleNotifications(installedEditions), installedEditions); 
	}
	
	@Override
	public void rebuildUI()
	{
		super.rebuildUI();
		// After the base rebuild, sorts again by install date, which also reapplies notifications.
		onSortChanged(SortOption.InstallDate);
		List<InstalledEditionInfo> installedEditions = 
				RegistryManager.getInstance().getInstalledEditions();
		this.applyNotifications(NotificationRegistryManager.getInstance().getVisibleNotifications(installedEditions), installedEditions); 
	}

	@Override
	public ColoredPanel createEmptyPanel() {
		JLabel label = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_EMPTY_INSTALLED_ITEMS, true));
		ColoredPanel panel = new ColoredPanel();
		panel.add(label);
		return panel;
	}

	@Override
	public LanguageBundleKey getEmptyKey() {
		return StaticLanguageBundleKey.XIC_MANAGE_INSTALLS_INFO;
	}
}
