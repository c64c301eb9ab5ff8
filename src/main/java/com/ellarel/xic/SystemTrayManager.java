/*
 * Puts an icon for the XIC window into the desktop system tray and uses it to show unread
 * notifications as balloon messages. The constructor refuses to run without tray support, builds
 * the icon and its popup menu, and then registers with the NotificationFetcher so that
 * onNotificationsChanged receives each new list. Activating the icon or choosing display reopens
 * the window, and exit removes the icon and ends the process. The notificationsEnabled flag, set
 * at construction or later through its setter, gates the notification balloons.
 */
package com.ellarel.xic;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.TextTimeVersionUtils;
import com.ellarel.xic.data.Notification;
import app.resources.GuiUtils;
import app.notify.NotificationListener;
import communication.NotificationFetcher;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;

public class SystemTrayManager implements NotificationListener {
	private static final Logger LOG = LogUtils.getLogger(SystemTrayManager.class.getName());
	private final SystemTray tray;
	private final XIC window;
	private TrayIcon trayIcon;
	private boolean notificationsEnabled = false;

	SystemTrayManager(XIC forWindow, boolean notificationsEnabled) throws UnsupportedLookAndFeelException {
		if (!SystemTray.isSupported()) {
			throw new UnsupportedLookAndFeelException("System tray is not supported!");
		}
		this.notificationsEnabled = notificationsEnabled;
		tray = SystemTray.getSystemTray();
		this.window = forWindow;
		createTrayIcon();
		NotificationFetcher.getInstance().addListener(this);
	}

	private void createTrayIcon() {
		PopupMenu popup = new PopupMenu();
		ImageIcon icon = GuiUtils.getIcon("/data/images/xlnx_logo-12x12_tray.png");
		trayIcon = new TrayIcon(icon.getImage(), LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_TITLE, true));

		// Set tooltip text for the tray icon
		trayIcon.setToolTip(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_TRAY_ICON_TOOLTIP, true));

		// Activating the icon shows the window without raising it; only the display menu item also
		// calls toFront.
		trayIcon.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				window.setVisible(true);
			}
		});

		// Add the menu items
		MenuItem displayMenuItem = new MenuItem(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_DISPLAY_MENU_TITLE, true));
		displayMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.setVisible(true);
				window.toFront();
			}
		});
		MenuItem exitItem = new MenuItem(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_EXIT_MENU, true));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tray.remove(trayIcon);
				System.exit(0);
			}
		});
		popup.add(displayMenuItem);
		popup.addSeparator();
		popup.add(exitItem);
		// A left click shows the window as well, alongside the action listener above.
		trayIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent arg0) {
				if (arg0.getButton() == MouseEvent.BUTTON1) {
					window.setVisible(true);
				}
			}

		});

		trayIcon.setPopupMenu(popup);
		// If the tray rejects the icon, it simply stays absent here; onNotificationsChanged adds
		// it again before showing any message.
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException e) {
			// We don't support system tray
		}
	}

	@Override
	public void onNotificationsChanged(List<Notification> notifications) {
		if (!notificationsEnabled) {
			return;
		}
		SystemTray tray = SystemTray.getSystemTray();
		TrayIcon[] trayIcons = tray.getTrayIcons();
		boolean found = false;
		// Checks whether the icon is still among the tray's icons, since it may have been rejected
		// or removed.
		for (TrayIcon nextIcons : trayIcons) {
			if (found) {
				break;
			}
			found = found || nextIcons.equals(trayIcon);
		}
		try {
			if (!found) {
				tray.add(trayIcon);
			}

			// Only unread entries are shown, in list order, and showing stops at the first unread
			// entry reached while the window is visible.
			for (Notification nextNotification : notifications) {
				if (!nextNotification.isRead()) {
					// Double-check to make sure we don't have the Manger showing
					if (window.isShowing()) {
						break;
					}
					trayIcon.displayMessage(nextNotification.getName(),
							TextTimeVersionUtils.stripHtml(nextNotification.getDesc().replace("<br>", "\n")), TrayIcon.MessageType.INFO);
					// The calling thread sleeps after each balloon, so three unread notifications
					// hold it for about 30 seconds; an interrupt ends the loop quietly.
					Thread.sleep(10000); // 10 seconds pause for each one
				}
			}
		} catch (AWTException e) {
			LOG.error(e.getMessage());
			LOG.debug("", e);
		} catch (InterruptedException e) {
			// Do not care!
		}
	}

	/**
	 * Shown whatever the value of notificationsEnabled.
	 */
	public void showStillRunningMessage() {
		String stillRunningTitle = LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_STILL_RUNNING_TITLE, true);
		String stillRuningmsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_STILL_RUNNING_MSG, true);
		trayIcon.displayMessage(stillRunningTitle, stillRuningmsg, TrayIcon.MessageType.INFO);
	}

	@Override
	public void onStateChanged(boolean connected) {
		// Do nothing
	}

	@Override
	public void onNotificationDismissed(Notification notification, boolean dismissed) {
		// Do nothing
	}

	@Override
	public void onFlagChanged(boolean fetch) {
		// Do nothing	
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}
}
