/*
 * Shows notifications as a sortable list of NotificationPanel rows and keeps that list in step
 * with the NotificationFetcher it registers with in the constructor. loadItems builds rows from
 * the registry's visible notifications for the installed editions. onNotificationsChanged merges
 * fetched notifications into the inherited items list by notification ID, and each sort change
 * reorders items and hands them to setItems. reloadItems expands the first row and collapses the
 * rest. The showDismissed flag decides whether dismissed notifications keep a row; buildUI flips
 * it and adds or removes those rows.
 */
package com.ellarel.xic;

import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.xic.data.Notification;

import communication.NotificationFetcher;
import app.notify.NotificationRegistryManager;
import app.notify.PreferencesManager;
import registry.manager.RegistryManager;

import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class NotificationListPanel extends SortableListPanel {

    private static final long serialVersionUID = 1L;
    
    /**
     * When true, onNotificationsChanged records the first newly inserted notification in
     * selectedNotification, which setSelectLatest(false) later marks read.
     */
    private boolean selectLatest;
    private Notification selectedNotification = null;
    /**
     * False hides dismissed notifications; loadItems, onNotificationDismissed and buildUI each
     * check it.
     */
    private boolean showDismissed;
    private PreferencesManager settings;
    /**
     * Stays null until createExtraHeader runs, so onNotificationsChanged tests it before updating
     * the text.
     */
    private JLabel lastRefreshedLabel;

    public NotificationListPanel(boolean selectLatest) {
        // From here on this panel receives fetcher callbacks such as onNotificationsChanged and onFlagChanged.
        NotificationFetcher.getInstance().addListener(this);
        // The Date comparator compares b against a, so the starting order is newest first.
        this.onSortChanged(SortOption.Date);
        this.selectLatest = selectLatest;
        this.showDismissed = false;
    }

    @Override
    public List<ItemPanelBase> loadItems() {
        List<ItemPanelBase> newItems = new ArrayList<ItemPanelBase>();
    
        for (Notification n : NotificationRegistryManager.getInstance().getVisibleNotifications(
                RegistryManager.getInstance().getInstalledEditions())) {
            // Dismissed notifications get no row unless the panel is currently showing dismissed
            // ones.
            if (!showDismissed && n.isDismissed()) {
                continue;
            }
            newItems.add(new NotificationPanel(this, n, this));
        }
    
        return newItems;
    }

    @Override
    public void onNotificationsChanged(List<Notification> newItems) {
        
        // First pass: every fetched notification whose ID already has a row is dropped from
        // newItems, which also changes the caller's list. If the row's notification is not equal
        // to the fetched one, the old one is removed from the registry and the row takes the new
        // data. Example: rows hold A and B and the fetch returns a changed A plus C; row A is
        // updated and only C is left to insert.
        for (Iterator<Notification> it = newItems.iterator(); it.hasNext();) {
        	
        	Notification news = it.next();
        	
        	for(ItemPanelBase old : this.items) {
        		NotificationPanel pan = (NotificationPanel) old;
        		
        		if(pan.getNotification().getNotificationID().equals(news.getNotificationID())) {

        			if(!pan.getNotification().equals(news)) {
        				NotificationRegistryManager.getInstance().removeNotification(pan.getNotification());
        				pan.setNotification(news);
        			}

        			it.remove();
        		}
        	}
        }
    	
        // The notifications that are left are inserted at the front in fetch order, at positions
        // 0, 1, 2 and so on. The one at position 0 becomes the selected notification when
        // selectLatest is set.
        int i = 0;
        for (Notification notification : newItems) {
            if (i == 0 && selectLatest) {
                selectedNotification = notification;
            }
            this.items.add(i, new NotificationPanel(this, notification, this));
            
            i++;
        }
        
        if (lastRefreshedLabel != null)
        {
        	lastRefreshedLabel.setText(formatLastChecked());
        }
        
        // Re-sorts by date whatever sort was chosen before, then pushes the list to the view.
        onSortChanged(SortOption.Date);
    }

    @Override
    public void onNotificationDismissed(Notification notification,
            boolean dismissed) {
        // The registry is updated first, so the dismissed state is stored even when no matching
        // row exists.
        NotificationRegistryManager.getInstance().setDismissed(
                notification, dismissed);

        for (Iterator<ItemPanelBase> it = this.items.iterator();
        it.hasNext();) {
            NotificationPanel pan = (NotificationPanel) it.next();

            if (pan.getNotification().getNotificationID().equals(notification.getNotificationID())) {

                // A dismissed row is greyed. When dismissed rows are hidden, it is also taken out
                // of items and out of listPanel so it disappears before the reload. Only the first
                // row with a matching ID is handled.
                if (dismissed) {
                    pan.setDismissed(true);
                    if (!showDismissed) {
                        it.remove();
                        listPanel.remove(pan);
                    }
                } else {
                    pan.setDismissed(false);
                }
                break;
            }
        }

        // Reloading re-expands whichever row is now first.
        reloadItems();
    }

    @Override
    public void onStateChanged(final boolean actionEnabled) {
        // NotificationPanel.installOrUpdate calls this from its worker thread, so the button
        // changes are moved onto the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ItemPanelBase base : items) {
                    ((NotificationPanel) base).setActionEnabled(actionEnabled);
                }
            }
        });
    }

    @Override
    public void onFlagChanged(boolean started) {
        // True shows the fetch progress message and false clears it, bracketing each fetch.
        if (started) {
            XIC.getInstance().showProgress(StaticLanguageBundleKey.FETCH_NOTIFICATION);
        } else {
            XIC.getInstance().clearWaitMessage();
        }
    }

    public void buildUI() {
        // Toggle: the first call turns on showing dismissed notifications. Those without a row are
        // appended at the end, unsorted. The next call turns it off and strips every dismissed
        // row.
        if (!showDismissed) {
        	showDismissed = true;

        	for (Notification n : NotificationRegistryManager.getInstance().getVisibleNotifications(
        			RegistryManager.getInstance().getInstalledEditions())) {

        		boolean add = true;

        		// Linear scan by ID so a notification that already has a row is not added twice.
        		for(ItemPanelBase base : this.items) {

        			NotificationPanel pan = (NotificationPanel) base;
        			if(pan.getNotification().getNotificationID().equals(n.getNotificationID())) {
        				add = false;
        			}
        		}
        		
        		if(add && n.isDismissed()) {
        			this.items.add(new NotificationPanel(this, n, this));
        		}
        	}

        } else {
            showDismissed = false;

            for (Iterator<ItemPanelBase> it = this.items.iterator();
            it.hasNext();) {
                Notification n = ((NotificationPanel) it.next()).getNotification();
                // Rows with a null notification are kept.
                if (n != null && n.isDismissed()) {
                    it.remove();
                }
            }
        }
        // The menu label follows the new value of showDismissed.
        XIC.getInstance().updateNotificationMenuText(showDismissed);

        reloadItems();
    }

    @Override
    public ColoredPanel createEmptyPanel() {
        JLabel emptyMessage = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_EMPTY_NOTIFICATION, true));
        ColoredPanel newPanel = new ColoredPanel();
        newPanel.add(emptyMessage);
        
        return newPanel;
    }

    public boolean isSelectLatest() {
        return selectLatest;
    }

    /**
     * Turning this off after a notification was picked marks it read after about 5 seconds and
     * un-bolds its row. An interrupt only ends the wait early.
     */
    public void setSelectLatest(boolean selectLatest) {
        this.selectLatest = selectLatest;
        
        if (!selectLatest && selectedNotification != null) 
        {
            // Copied into a final local so the anonymous thread can capture it.
            final Notification notification = selectedNotification;
            new Thread() 
            {
                @Override
                public void run() 
                {
                    try 
                    {
                        sleep(5000);
                    } 
                    catch (InterruptedException e) {
                        // ignore
                    }
                    // Both the registry update and the font change run on the Swing event thread
                    // once the wait ends.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            NotificationRegistryManager.getInstance().markRead(notification);
                            
                            // If the row has since been removed, for example dismissed while
                            // hidden, only the registry is marked read.
                            for (ItemPanelBase base : items) {
                                NotificationPanel pan = (NotificationPanel) base;
                                if (pan.getNotification().getNotificationID().equals(notification.getNotificationID())) {
                                    pan.resetNameFont();
                                    break;
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

	@Override
	public ColoredPanel createExtraHeader() {
		
		ColoredPanel headerPanel = new ColoredPanel(new FlowLayout());
		
		JLabel lastRefreshedLabelHeader = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_LAST_REFRESHED_LABEL, true));
		
		// Kept as a field so onNotificationsChanged can refresh the text after each fetch.
		lastRefreshedLabel = new JLabel();
		// Shows the last check time, or the localized "never" text when no check is stored.
		lastRefreshedLabel.setText(formatLastChecked());
		
		headerPanel.add(lastRefreshedLabelHeader);
		headerPanel.add(lastRefreshedLabel);
		return headerPanel;
	}

	@Override
	public List<SortOption> getSortOptions() {
		// Exactly the three cases that onSortChanged switches on; Version is also its default
		// branch.
		List<SortOption> options = new ArrayList<SortOption>();
        options.add(SortOption.Date);
        options.add(SortOption.Type);
        options.add(SortOption.Version);
        return options;
	}
	
	/**
	 * Returns date of last check or default value.
	 * @return date as string
	 */
	private String formatLastChecked()
	{
		String lastCheckedString = "";
		// "hh" is the 12-hour clock with an AM/PM marker, so 14:05 is shown as 02:05 PM.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd, hh:mm a");
		// Re-fetched on every call, so the label reflects whatever the preferences hold now.
		settings = PreferencesManager.getInstance();
		
		Date lastCheckedDate = settings.getPreferences().getlastCheckedForNotification();
		if (lastCheckedDate != null)
		{
			lastCheckedString = dateFormat.format(lastCheckedDate);
		}
		else
		{
			lastCheckedString = LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_LAST_REFRESHED_NEVER, true);
		}
		return lastCheckedString;
	}

	@Override
	public void onSortChanged(SortOption selection) {
		// Each comparator casts both arguments to NotificationPanel, so items must hold only
		// NotificationPanel rows.
		Comparator compNotify = null;
		
		switch(selection)
		{
		case Type:
			compNotify = new Comparator(){
				
				public int compareItems(NotificationPanel a, NotificationPanel b)
				{
					Notification aa = a.getNotification();
					// Compares b against a, so types come out in reverse alphabetical order of
					// their enum names, with UPDATE_NOTIFICATION_E before ALERT_NOTIFICATION_E.
					return b.getNotification().getType().name().compareTo(aa.getType().name());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareItems((NotificationPanel)o1, (NotificationPanel)o2);
				}
			};
			break;
		case Date:
			compNotify = new Comparator(){
				
				public int compareItems(NotificationPanel a, NotificationPanel b)
				{
					Notification aa = a.getNotification();
					return b.getNotification().getDate().compareTo(aa.getDate());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareItems((NotificationPanel)o1, (NotificationPanel)o2);
				}
			};
			break;
		case Version:
		default:
			compNotify = new Comparator(){
				
				public int compareItems(NotificationPanel a, NotificationPanel b)
				{
					Notification aa = a.getNotification();
					Notification bb = b.getNotification();
					// Negating the comparison puts higher versions first.
					return (aa.getVersion().compareTo(bb.getVersion())*-1);
				}
	
				@Override
				public int compare(Object o1, Object o2) {
					return compareItems((NotificationPanel)o1, (NotificationPanel)o2);
				}
			};
			break;
		}
		
		// Sorts items in place and passes that same list to setItems.
		Collections.sort(items, compNotify);
		setItems(items);	
	}

	@Override
	public void reloadItems()
	{
		// The base reload runs first and rebuilds the view; the expand state is then applied on
		// top of it.
		super.reloadItems();
		
		if (!items.isEmpty())
		{
			NotificationPanel first = null;
			
	        for (ItemPanelBase base : items) {
	        	NotificationPanel pan = (NotificationPanel)base;
	        	
	        	if (first == null)
	        	{
		        	first = pan;
	        		// Only the first row is expanded and shown in the normal font; every other row
	        		// is collapsed.
	        		first.setExpanded(true);
	        		first.resetNameFont();
	        		Notification notification = first.getNotification();
	                // setExpanded does not fire the checkbox listener, so marking read happens
	                // here. It is skipped when XIC.isTrayMode() returns true.
	                if (notification != null && !XIC.isTrayMode()) {
	                	NotificationRegistryManager.getInstance().markRead(notification);
	                }
	        	}
	        	else {
	        		pan.setExpanded(false);
	        	}
	        }
		}
	}

	@Override
	public LanguageBundleKey getEmptyKey()
	{
		// The key is looked up by name at runtime, unlike the static keys used elsewhere here.
		return new DynamicLanguageBundleKey("XIC_NOTIFICATION_INFO");
	}
}
