/*
 * Shows one installed edition as a bordered row, with a title taken from the display name,
 * version, path and date text, and four buttons for launch, upgrade, update and uninstall. The
 * constructor loads the installation record and builds every field before calling the base
 * layoutPanels, which calls back into createInfoPanel, createButtonPanel and getTitle. Upgrade,
 * update and uninstall each check isActionAllowed and turn the list's ready flag off. Each then
 * runs its XicActions call on a new thread and restores the button and flag in a finally block.
 * The list panel later pushes update notifications in through setNotification, which enables the
 * update button.
 */
package com.ellarel.xic;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.TextTimeVersionUtils;
import com.ellarel.xic.data.Notification;

import app.notify.XicActions;
import app.resources.GuiUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class InstalledItemPanel extends ItemPanelBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Edition this row stands for; the list matches notifications to the row by its refKey and
	 * installer path.
	 */
	InstalledEditionInfo info;
	private InstallationRecord record;
	/**
	 * Current update notification; null until setNotification supplies an update-type one, and
	 * read by the update listener on click.
	 */
	Notification notification;
	
	private JTextArea pathArea;
	private JLabel pathLabel;
	private JTextArea dateArea;
	private JLabel dateLabel;
	private JTextArea versionArea;
	private JLabel versionLabel;
	
	/**
	 * Display name with any trailing parenthesized suffix removed; getTitle returns it for the
	 * border.
	 */
	private String title;
	
	JButton launchButton;
	JButton upgradeButton;
	JButton updateButton;
	JButton uninstallButton;
	
	private static final Logger logger = LogUtils.getLogger("com.ellarel.xic.InstalledItemPanel");
	
	public InstalledItemPanel(InstalledListPanel parent, InstalledEditionInfo info)
	{
		super(parent);
		
		this.info = info;
		// Must be loaded before layoutPanels, since createButtonPanel reads it for the license
		// manager fallback and the network-install check.
		this.record = XicActions.getInstallationRecord(info);

		pathLabel = new JLabel("Path :");
		dateLabel = new JLabel("Date :");
		versionLabel = new JLabel("Version :");
	
		title = info.getDisplayName();
		try {
			// The greedy group 1 keeps everything before the last whitespace and parenthesized
			// suffix at the end, so "Suite 5 (64-bit)" becomes "Suite 5"; a name without such a
			// suffix is kept whole.
			Pattern pattern = Pattern.compile("(.+)\\s+\\(.+\\)$");
			Matcher matcher = pattern.matcher(title);
			if (matcher.find()) {
				matcher.start();
				title = matcher.group(1);
			}
		} catch (IllegalStateException e) {
			logger.debug("Regex matcher for titel failed. " + e);
		}
		
		String date = XicActions.getCreationDateText(info);
		
		pathArea = createInfoArea(info.getInstalledPath());
		dateArea = createInfoArea(date);
		versionArea = createInfoArea(info.getVersion());

		// Runs last because the base class calls createInfoPanel, createButtonPanel and getTitle
		// here, and those read the labels, areas, title and record set above.
		layoutPanels();
	}

	@Override
	protected void setButtonSizes() {
		// The list size is the widest button size that adjustPreferredSize recorded across all
		// rows, so applying it gives every button in the list the same width; until a row has
		// reported a size nothing changes.
		if (parent.getListSize() != null) {
			launchButton.setPreferredSize(parent.getListSize());
			upgradeButton.setPreferredSize(parent.getListSize());
			updateButton.setPreferredSize(parent.getListSize());
			uninstallButton.setPreferredSize(parent.getListSize());
		}
	}

	@Override
	protected ColoredPanel createButtonPanel() {
		
		ColoredPanel panel = new ColoredPanel(new GridBagLayout());

		// launch button
		launchButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.LAUNCH_VLM_BTN, true));
		launchButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_LAUNCH_VLM_BTN_TOOLTIP, false));
		launchButton.setEnabled(false);
		// Core editions use only their own launch string; other editions fall back to the license
		// manager path for the record's original version when that string is null or empty.
		String path = info.getLaunchVlmString();
		boolean is_core = this.isCoreEdition();
		if (!is_core && (path == null || path.isEmpty())) {
			path = XicActions.getLicenseManagerPath(info, record.getOriginalVersion());
		}
		final String launchCommand = path;
		// With no usable command the button stays disabled and keeps the no-launch tooltip.
		if (launchCommand != null && !launchCommand.isEmpty()) {
			launchButton.setEnabled(true);
			launchButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.LAUNCH_VLM_BTN_TOOLTIP, false));
			launchButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Launch disables only its own button and skips both isActionAllowed and the
					// list's ready flag, so it can run alongside another row's action.
					launchButton.setEnabled(false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								XicActions.launchVlm(launchCommand);
							} finally {
								launchButton.setEnabled(true);
							}
						}
					}).start();
				}
			});
		}
		
		// upgrade button
		upgradeButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_BTN, true));
		upgradeButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_BTN_TOOLTIP, false));
		boolean is_network = XicActions.isNetworkInstall(record);
		// Core and network installs cannot upgrade, and the network tooltip wins when both apply;
		// the listener is still attached, but a disabled button fires no action.
		if (is_core || is_network) {
			upgradeButton.setEnabled(false);
			if (is_network) {
				upgradeButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_UPGRADE_BTN_NETWORK_TOOLTIP, false));
			} else {
				upgradeButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_UPGRADE_BTN_TOOLTIP, false));
			}
		}
		upgradeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (isActionAllowed()) {
					upgradeButton.setEnabled(false);
					parent.onStateChanged(false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								// The finally block re-enables the button and the list's ready
								// flag even if the installer call throws, so one failure does not
								// block every row.
								XicActions.startInstaller(info.getXinstallPath());
							} finally {
								upgradeButton.setEnabled(true);
								parent.onStateChanged(true);
							}
						}
					}).start();
				}
			}
		});

		// update button
		updateButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_BTN, true));
		updateButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_BTN_TOOLTIP, false));
		// This runs inside the constructor's layoutPanels call before setNotification can be
		// called, so notification is still null here and the button starts disabled.
		updateButton.setEnabled(false);
		if (is_network) {
			updateButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_BTN_NETWORK_INSTALL_TOOLTIP, false));
		}
		if (!is_network && notification != null) {
			updateButton.setEnabled(true);
		}
		updateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (isActionAllowed() && notification != null) {
					// Copied into a final local so the worker thread uses the notification present
					// at click time even if setNotification replaces it later.
					final Notification current = notification;
					updateButton.setEnabled(false);
					parent.onStateChanged(false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								XicActions.downloadAndUpdate(current);
							} finally {
								updateButton.setEnabled(true);
								parent.onStateChanged(true);
							}
						}
					}).start();
				}
			}
		});

		// uninstall button
		uninstallButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNINSTALL_BTN, true));
		uninstallButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNINSTALL_BTN_TOOLTIP, false));
		uninstallButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (isActionAllowed()) {
					uninstallButton.setEnabled(false);
					parent.onStateChanged(false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								XicActions.uninstall(info);
							} finally {
								uninstallButton.setEnabled(true);
								parent.onStateChanged(true);
							}
						}
					}).start();
				}
			}
		});
		
		// Reports each button size to the parent, which keeps the widest one for setButtonSizes.
		adjustPreferredSize(launchButton.getPreferredSize());
		adjustPreferredSize(upgradeButton.getPreferredSize());
		adjustPreferredSize(updateButton.getPreferredSize());
		adjustPreferredSize(uninstallButton.getPreferredSize());
					
		// Two-by-two grid of buttons with 5-pixel insets on every side.
		GridBagConstraints gbc = GuiUtils.createConstraints(0, 0);
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(upgradeButton, gbc);
		
		gbc = GuiUtils.createConstraints(0, 1);
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(launchButton, gbc);
		
		gbc = GuiUtils.createConstraints(1, 0);
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(updateButton, gbc);
		
		gbc = GuiUtils.createConstraints(1, 1);
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(uninstallButton, gbc);				
		
		return panel;
	}

	public boolean isCoreEdition()
	{
		boolean is_core = false;
		// True when the refKey equals any entry of InstallConsts.L, ignoring case; the loop stops
		// at the first match, and an empty array yields false.
		for (String module : InstallConsts.L)
		{
			is_core |= info.getRefKey().equalsIgnoreCase(module);
			if (is_core)
			{
				break;
			}
		}
		return is_core;
	}
	
	@Override
	protected String getTitle() {
		return title;
	}

	@Override
	protected ColoredPanel createInfoPanel()
	{
		ColoredPanel panel = new ColoredPanel(new GridBagLayout())
		{
			private static final long serialVersionUID = 1L;
			@Override
			public Dimension getPreferredSize()
			{
				// The reported size is 10 pixels narrower and 10 pixels taller than the layout
				// computes.
				return new Dimension(super.getPreferredSize().width - 10,
						super.getPreferredSize().height + 10);
			}
		};
		
		int row = 0;
		GridBagConstraints gbc = GuiUtils.createConstraints(0, row);
		gbc.insets = new Insets(0, 10, 0, 0);
		panel.add(versionLabel, gbc);
		// row++ moves the next label and value pair down one row, giving version, path and date in
		// that order; only the label column gets the 10-pixel left inset.
		gbc = GuiUtils.createConstraints(1, row++);
		panel.add(versionArea, gbc);

		gbc = GuiUtils.createConstraints(0, row);
		gbc.insets = new Insets(0, 10, 0, 0);
		panel.add(pathLabel, gbc);
		gbc = GuiUtils.createConstraints(1, row++);
		panel.add(pathArea, gbc);

		gbc = GuiUtils.createConstraints(0, row);
		gbc.insets = new Insets(0, 10, 0, 0);
		panel.add(dateLabel, gbc);
		gbc = GuiUtils.createConstraints(1, row++);
		panel.add(dateArea, gbc);
		
		return panel;
	}

	public void setNotification(Notification notification) {
		// A null clears the stored notification, disables the button and restores the plain
		// tooltip.
		if (notification == null)
		{
			this.notification = null;
			updateButton.setEnabled(false);
			updateButton.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_BTN_TOOLTIP, false));
		}
		else
		{
			// A non-null notification of any other type is ignored and the previous one is kept;
			// network installs are not excluded here, because InstalledListPanel filters them out
			// before calling.
			if (notification.getType() == NotificationType.UPDATE_NOTIFICATION_E) {
				updateButton.setEnabled(true);
				this.notification = notification;
				updateButton.setToolTipText(
						LocaleManager.getLocalizedString(
								StaticLanguageBundleKey.UPDATE_BTN_NOTIFICATION_TOOLTIP, false, 
								TextTimeVersionUtils.stripHtml(notification.getName()),
								TextTimeVersionUtils.stripHtml(notification.getDesc()))
						);
			}
		}
		updateUI();
	}
	
	public InstalledEditionInfo getInfo()
	{
		return this.info;
	}

	/**
	 * Returning null makes layoutPanels leave the bottom region empty.
	 */
	@Override
	protected ColoredPanel createExtraPanel() {
		// nothing here
		return null;
	}
	
	final boolean isActionAllowed() {
		// Refuses while another row's action is running (the list's ready flag is false) or while
		// the main installer reports itself running, and shows the same localized error dialog in
		// both cases.
		if (((InstalledListPanel)parent).isReady() == false) {
	    	String titleText = LocaleManager.getLocalizedString(
	    			StaticLanguageBundleKey.APPLICATION_RUNNING_POPUP_TITLE, true);
	    	String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_RUNNING_POPUP_MSG, 
	    			true, LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_APP_NAME, true));
			GuiUtils.showErrorMessage(titleText, msg, XIC.getInstance());
			return false;
		}
		boolean installRunning = XIC.getInstance().isInstallerRunning();
		if (installRunning) {
	    	String titleText = LocaleManager.getLocalizedString(
	    			StaticLanguageBundleKey.APPLICATION_RUNNING_POPUP_TITLE, true);
	    	String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_RUNNING_POPUP_MSG, 
	    			true, LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_APP_NAME, true));

			if (installRunning) {
				GuiUtils.showErrorMessage(titleText, msg, XIC.getInstance());
				return false;
			}
		}
		
		return true;
	}

	public InstallationRecord getRecord() {
		return this.record;
	}
}
