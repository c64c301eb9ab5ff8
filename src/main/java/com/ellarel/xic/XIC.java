/*
 * Runs the desktop notification client as a single frame with two tabs, notifications (index 0)
 * and installed items (index 1). It also has a menu bar, a header that follows the selected tab, a
 * hidden progress footer and a system tray icon. main parses the -h, -t and -c flags and may read
 * the auto-start preference. It then calls startApplication, which builds the only instance under
 * lock, while getInstance blocks until that instance exists. Closing or iconifying the frame hides
 * it to the tray, and showing it again starts a background connection check that restarts
 * notification fetching. Other processes reach the running frame through handleMessage with
 * VISIBLE, REFRESH or SHUTDOWN.
 */
package com.ellarel.xic;

import app.auth.AuthSession;
import app.auth.AuthSessionHolder;
import app.auth.Authenticator2;

import app.dialogs.InternetConnectionHelper;
import app.errors.SingletonException;
import app.net.InternetConnectionChecker;
import app.notify.PreferencesManager;
import app.resources.GuiUtils;
import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.HeaderPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.NativeUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import communication.NotificationFetcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;

/**
 * This is the main class for the GUI.
 *
 */
public class XIC extends InstallerFrame {
	/**
	 * Used only as the minimum frame width, so width has no lower bound while height stays at
	 * least 350.
	 */
	private static final int ZERO_VALUE = 0;
	private static final Logger LOGGER = LogUtils.getLogger(XIC.class.getName());

	private static final long serialVersionUID = 1L;

	private ColoredPanel contentPanel;
	// Static since we need one instance on XIC running as singleton

	private static XIC instance;

	/**
	 * Added first, so its tab index is 0; the mnemonic and the show-notifications action both
	 * depend on that index.
	 */
	private final NotificationListPanel notificationsTab;
	
	
	/**
	 * Added second, at tab index 1.
	 */
	private final InstalledListPanel manageInstallTab;

	/**
	 * This is set only in main, when -t is given and SystemTray is supported. The constructor
	 * reads it, so it must be set before startApplication runs.
	 */
	private static boolean trayMode = false;

	private JLabel statusLabel;
	private ColoredPanel progressPanel;

	private JTabbedPane tabbedPane;

	private JMenuItem showNotificationsItem;

	private JMenuItem refreshItem;
	private HeaderPanel notificationInfoPanel;
	private static Options options = new Options();

	/**
	 * True while the frame is hidden in the tray. setVisible(true) uses it to run one connection
	 * check and then clears it.
	 */
	private boolean minimizedToTray = false;

	/**
	 * Guards instance and carries the wait/notify handshake between startApplication and
	 * getInstance.
	 */
	private static final Object lock = new Object();

	/**
	 * Stays null when SystemTray is unsupported or when SystemTrayManager's constructor throws
	 * UnsupportedLookAndFeelException.
	 */
	private SystemTrayManager trayManager;
	private PreferencesDialog prefs;

	static {
		// Runs once at class load, before any frame exists, so every JTable built afterwards picks
		// up the alternating row colour.
		UIManager.getDefaults().put("Table.alternateRowColor", ResourceManager.lightGray); //$NON-NLS-1$
	}

	/**
	 * Constructor creating the frame.
	 * 
	 * @throws SingletonException
	 */
	private XIC() throws SingletonException {
		super(new DynamicLanguageBundleKey("XIC_TITLE"));
		setResizable(false);
		// Set delay longer time for ToolTip shows have to use manually to set the
		// delay time.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		// A failure to load the native libraries becomes a RuntimeException that aborts
		// construction. startApplication catches only SingletonException, so this error propagates
		// out of main.
		try {
			NativeUtils.loadNativeLibs();
		} catch (Throwable t) {
			LOGGER.error("FATAL Could not load native libs", t); //$NON-NLS-1$
			throw new RuntimeException(t);
		}

		List<Image> windowIcons = new ArrayList<>();
		windowIcons.add(GuiUtils.getLocalizedIcon(ResourceKey.XICWindowLogo16x16).getImage());
		windowIcons.add(GuiUtils.getLocalizedIcon(ResourceKey.XICWindowLogo32x32).getImage());
		windowIcons.add(GuiUtils.getLocalizedIcon(ResourceKey.XICWindowLogo64x64).getImage());
		windowIcons.add(GuiUtils.getLocalizedIcon(ResourceKey.XICWindowLogo128x128).getImage());
		setIconImages(windowIcons);
		// In tray mode main never calls showWindow, so no connection check would otherwise happen
		// at startup; this daemon thread provides one without blocking construction.
		if (trayMode) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					InternetConnectionChecker.getInstance().checkInternetConnection();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
		// Closing or iconifying the frame hides it to the tray. Opening or deiconifying it turns
		// tray pop-ups off and stops the notifications tab from auto-selecting the newest entry.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				minimizeToTray();
			}

			@Override
			public void windowIconified(WindowEvent e) {
				minimizeToTray();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				if (trayManager != null) {
					trayManager.setNotificationsEnabled(false);
				}
				if (notificationsTab != null) {
					notificationsTab.setSelectLatest(false);
				}
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				if (trayManager != null) {
					trayManager.setNotificationsEnabled(false);
				}
				if (notificationsTab != null) {
					notificationsTab.setSelectLatest(false);
				}
			}

		});
		// HIDE_ON_CLOSE keeps the frame alive after the close button, and windowClosing then sends
		// it to the tray.
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		contentPanel = new ColoredPanel(new BorderLayout());
		setMinimumSize(new Dimension(ZERO_VALUE, 350));
		this.setContentPane(contentPanel);
		tabbedPane = new JTabbedPane();
		tabbedPane.setFocusable(false);
		String notificationTabTitile = LocaleManager
				.getLocalizedString(new DynamicLanguageBundleKey("NOTIFICATION_TAB"), true);
		String notificationMnemonic = LocaleManager
				.getLocalizedString(new DynamicLanguageBundleKey("NOTIFICATION_TAB_MNEMONIC"), false);
		ImageIcon icon = GuiUtils.getLocalizedIcon(ResourceKey.XIC_INFO_TAB);
		notificationsTab = new NotificationListPanel(trayMode);
		tabbedPane.addTab(notificationTabTitile, icon, notificationsTab);
		// The localized mnemonic text is parsed as a KeyStroke. A missing string or text that
		// KeyStroke cannot parse leaves the tab without a mnemonic.
		if (notificationMnemonic != null) {
			KeyStroke stroke = KeyStroke.getKeyStroke(notificationMnemonic);
			if (stroke != null) {
				tabbedPane.setMnemonicAt(0, stroke.getKeyCode());
			}
		}
		
		String manageInstall = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey("MANAGE_INSTALL_TAB"), true);
		ImageIcon manageIcon = GuiUtils.getLocalizedIcon(ResourceKey.ToolsIcon);
		manageInstallTab = new InstalledListPanel();
		tabbedPane.addTab(manageInstall, manageIcon, manageInstallTab);
		String manageInstallMnemonic = LocaleManager
				.getLocalizedString(new DynamicLanguageBundleKey("MANAGE_INSTALL_MNEMONIC"), false);
		if (manageInstallMnemonic != null) {
			KeyStroke stroke = KeyStroke.getKeyStroke(manageInstallMnemonic);
			if (stroke != null) {
				tabbedPane.setMnemonicAt(1, stroke.getKeyCode());
			}
		}
		add(tabbedPane, BorderLayout.CENTER);
		// This refreshes the look-and-feel of the components added so far; the menu bar and panels
		// added below are not part of this pass.
		SwingUtilities.updateComponentTreeUI(this);

		createMenuBar();
		notificationInfoPanel = new HeaderPanel();
		notificationInfoPanel.setTitles(null, new DynamicLanguageBundleKey("XIC_NOTIFICATION_INFO"));
		add(notificationInfoPanel, BorderLayout.PAGE_START);
		// The header shows the empty-list key of the selected tab. Selecting a tab that is not a
		// SortableListPanel leaves the header text as it was.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				if (notificationInfoPanel != null) {
					JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
					if (sourceTabbedPane.getComponentCount()>0) {
						Component selectedComponent = sourceTabbedPane.getComponentAt(tabbedPane.getSelectedIndex());
						SortableListPanel selectedTabPanel = null;
						if (selectedComponent instanceof SortableListPanel) {
							selectedTabPanel = (SortableListPanel) selectedComponent;
						}
	
	
						if (selectedTabPanel != null && selectedTabPanel instanceof SortableListPanel) {
							notificationInfoPanel.setTitles(null, selectedTabPanel.getEmptyKey());
						}
					}
				}

			}
		});
		// The progress panel is built after the tabs, so it sits at PAGE_END and starts hidden
		// until showProgress.
		createProgressPanel();

		// Create system tray.
		setupTray();
		// Registers the same Authenticator2 instance that getPanel returns.
		AuthSessionHolder.getInstance().setSession(Authenticator2.getInstance());
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Keeps the natural width but fixes the height at 650, which decides the frame size when
		// main calls pack.
		return new Dimension(d.width, 650);
	}

	private void createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu file = createMenu("XIC_FILE_MENU", "XIC_FILE_MENU_MNEMONIC");
		menuBar.add(file);

		// The File menu holds Minimize, a separator and then Exit; the View menu holds Refresh,
		// Show notifications and Preferences.
		JMenuItem exit = createMenuItem("XIC_EXIT_MENU", "XIC_EXIT_MENU_MNEMONIC", null);
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This ends the whole JVM at once, even when a tray icon exists.
				System.exit(0);
			}
		});

		JMenuItem minimize = createMenuItem("XIC_MINIMIZE_MENU", "XIC_MINIMIZE_MENU_MNEMONIC", null);
		minimize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the frame to the tray when one is supported, then also marks the frame
				// state ICONIFIED.
				minimizeToTray();
				setState(Frame.ICONIFIED);
			}
		});
		file.add(minimize);
		file.addSeparator();
		file.add(exit);

		JMenu view = createMenu("XIC_VIEW_MENU", "XIC_VIEW_MENU_MNEMONIC");
		menuBar.add(view);

		refreshItem = createMenuItem("XIC_REFRESH_MENU", "XIC_REFRESH_MENU_MNEMONIC", null);
		refreshItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses login true, so a successful connection check restarts fetching with login.
				refresh(true);
			}
		});
		view.add(refreshItem);
		
		// The label text is swapped later by updateNotificationMenuText, while the mnemonic comes
		// from a separate key.
		showNotificationsItem = createMenuItem("SHOW_NOTIFICATIONS_MENU", "DISMISSED_NOTIFICATIONS_MENU_MNEMONIC", null);

		showNotificationsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Switches to the notifications tab before rebuilding it, so the rebuilt list is
				// the one the user sees.
				if (tabbedPane != null && notificationsTab != null) {
					tabbedPane.setSelectedIndex(0);
					notificationsTab.buildUI();
				}
			}
		});
		view.add(showNotificationsItem);
		
		JMenuItem preferences = createMenuItem("XIC_PREFERENCES_MENU", "XIC_PREFERENCES_MENU_MNEMONIC", null);
		preferences.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is fetched again on every click and centred over the content panel
				// each time it opens.
				prefs = PreferencesDialog.getInstance();
				prefs.setLocationRelativeTo(contentPanel);
				prefs.setVisible(true);
			}
		});
		view.add(preferences);

		setJMenuBar(menuBar);
	}

	/**
	 * Minimize the frame to the system tray if one exists.
	 */
	private void minimizeToTray() {
		// Without a system tray the frame is not hidden and no tray call is made; only the
		// notifications tab's select-latest flag changes.
		if (SystemTray.isSupported()) {
			minimizedToTray = true;
			setVisible(false);
			trayManager.showStillRunningMessage();
			trayManager.setNotificationsEnabled(true);
		}
		if (notificationsTab != null) {
			notificationsTab.setSelectLatest(true);
		}
	}

	private void createProgressPanel() {
		// The bar is indeterminate and paints an empty string. The "Test" label text is only a
		// placeholder, since showProgress always replaces it before the panel becomes visible.
		progressPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT));
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		progress.setStringPainted(true);
		progress.setString("");
		progress.setPreferredSize(new Dimension(300, 10));
		progress.setVisible(true);
		statusLabel = new JLabel("Test");
		progressPanel.add(statusLabel);
		progressPanel.add(progress);
		this.add(progressPanel, BorderLayout.PAGE_END);
		progressPanel.setVisible(false);
	}

	/**
	 * Used to control the linear progress widget at the bottom of the XiC window
	 * 
	 * @param key  The text to display in the label.
	 * @param args The Arguments to populate the text to display in the label.
	 */
	public void showProgress(final LanguageBundleKey key, final Object... args) {
		// Posting to the event thread lets background threads, such as the refresh thread, call
		// this method directly.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(LocaleManager.getLocalizedString(key, true, args));
				progressPanel.setVisible(true);
			}
		});
	}

	/**
	 * Ends the wait by hiding the progress bar.
	 */
	public void clearWaitMessage() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Re-enables the frame in case a caller disabled it while the wait was in
				// progress.
				XIC.this.setEnabled(true);
				statusLabel.setText("");
				progressPanel.setVisible(false);
			}
		});

	}

	private JMenu createMenu(String label, String mnemonic) {
		String nameString = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(label), false);
		JMenu menu = new JMenu(nameString);
		GuiUtils.setMnemonicFromKey(menu, new DynamicLanguageBundleKey(mnemonic));
		return menu;
	}

	private JMenuItem createMenuItem(String label, String mnemonic, ResourceKey image) {
		String nameString = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(label), false);
		// A null image key gives an item with no icon, and every call in this class passes null.
		JMenuItem menuItem = new JMenuItem(nameString, image != null ? GuiUtils.getLocalizedIcon(image) : null);
		GuiUtils.setMnemonicFromKey(menuItem, new DynamicLanguageBundleKey(mnemonic));
		return menuItem;
	}

	/**
	 * Creates the singleton frame and wakes up the threads waiting for it.
	 */
	static private void startApplication() {
		// Holding the lock during construction means any getInstance waiter wakes only after
		// instance is assigned. A SingletonException shows an error dialog and ends the process
		// with exit code 1.
		synchronized (lock) {
			try {
				instance = new XIC();

			} catch (SingletonException e1) {
				GuiUtils.showErrorMessage("Could Not Start the Application", "Could not delete: "
						+ RuntimeUtilities.getLockFile(XIC.class) + ". This may happen if your computer hadn't been correctly shutdown. "
								+ "Please delete the file and try starting Update Notice Hub again.",
						null);
				System.exit(1);
			}
			lock.notifyAll();
		}
	}

	public static XIC getInstance() {
		synchronized (lock) {
			// The loop re-checks after each wake-up and ignores interrupts, so a caller keeps
			// waiting until startApplication sets the instance. If the instance is never created,
			// the caller waits forever.
			while (instance == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Nothing to do
				}
			}
			return instance;
		}

	}

	public static void main(String... args) throws Exception {
		// Auto-start defaults to true; only the -c flag makes the stored preference decide whether
		// the frame starts at all.
		boolean autoStart = true;
		System.setProperty("HAS_DYNAMIC_LANGUAGE_BUNDLE", "false");
		RuntimeUtilities.is64Bit();
		boolean tray = false;
		registerOptions();

		CommandLineParser parser = new BasicParser();
		boolean shouldCheckAutoStart = false;
		try {
			// On a parse error the defaults stay in place: no tray mode and no auto-start check,
			// and the window still opens.
			CommandLine cmd = parser.parse(options, args);
			tray = cmd.hasOption("t"); //$NON-NLS-1$
			if (tray) {
				// -t on a machine without a system tray leaves trayMode false, so the window is
				// shown normally.
				trayMode = SystemTray.isSupported();
			}

			shouldCheckAutoStart = cmd.hasOption("c");//$NON-NLS-1$
			
			if (cmd.hasOption("h")) {
				// -h prints usage but does not stop startup.
				printHelp(null);
			}
		} catch (ParseException e) {
			LOGGER.info("Xic command line parsing failed. Launching XiC with defaults.");
			LOGGER.info(e.getMessage());
		}

		if (shouldCheckAutoStart) {
			autoStart = PreferencesManager.getInstance().getPreferences().isAutoStart();
		}
		if (autoStart) {
			startApplication();
			// startApplication runs on this same thread and has already set the instance, so
			// getInstance returns without waiting.
			XIC xic = XIC.getInstance();
			xic.pack();
			GuiUtils.centerOnScreen(xic);
			if (trayMode == false) {
				xic.showWindow(true);
			} else {
				// In tray mode the frame is packed but never shown. Setting the flag makes the
				// first later setVisible(true) run a connection check.
				xic.minimizedToTray = true;
			}
		} else {
			LOGGER.info("XiC autostart disabled in preferences. Exiting.");
		}

	}

	private static void registerOptions() {
		// All three flags take no argument, and their help texts are localized when the options
		// are registered.
		options.addOption("h", "help", false, LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_HELP_USAGE, true)); //$NON-NLS-1$ //$NON-NLS-2$
		options.addOption("t", "tray", false, LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_CLI_TRAY_USAGE, true)); //$NON-NLS-1$ //$NON-NLS-2$
		options.addOption("c", "check-auto-start", false, LocaleManager //$NON-NLS-1$ //$NON-NLS-2$
				.getLocalizedString(StaticLanguageBundleKey.XIC_CLI_CHECK_AUTOSTART, true));
	}

	protected static void printHelp(String headerMessage) {
		HelpFormatter formatter = new HelpFormatter();
		if (headerMessage != null) {
			System.out.println(headerMessage);
			LOGGER.info(headerMessage);
		}
		LOGGER.info("Printing help options"); //$NON-NLS-1$
		// The trailing true asks HelpFormatter to generate the usage line from the registered
		// options.
		formatter.printHelp("xic", "Update Notice Hub", options, "", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private void setupTray() {
		if (SystemTray.isSupported()) {
			try {
				trayManager = new SystemTrayManager(this, trayMode);
				if (trayMode) {
					// In tray mode the fetcher is asked to apply its fetch interval straight away,
					// because the hidden window never triggers showWindow's fetch.
					NotificationFetcher.getInstance().applyFetchInterval();
				}
			} catch (UnsupportedLookAndFeelException e) {
				LOGGER.warn("", e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public boolean isShowing() {
		// An iconified frame reports not showing even while it is still visible, so callers can
		// treat a minimized window like a hidden one.
		if ((super.getExtendedState() & java.awt.Frame.ICONIFIED) != 0) {
			return false;
		}
		return super.isShowing();
	}

	public static boolean isTrayMode() {
		return trayMode;
	}

	@Override
	public void setVisible(boolean value) {
		super.setVisible(value);
		int extendedState = super.getExtendedState();
		if (value) {
			// Clearing the ICONIFIED bit keeps any maximized bits, so a state of 7 (MAXIMIZED_BOTH
			// 6 plus ICONIFIED 1) becomes 6. Hiding instead adds the ICONIFIED bit.
			extendedState &= ~JFrame.ICONIFIED;
			this.setExtendedState(extendedState);
			// Solution to force application window to top level in Windows
			setAlwaysOnTop(true);
			toFront();
			requestFocus();
			setAlwaysOnTop(false);
		} else {
			this.setExtendedState(this.getExtendedState() | JFrame.ICONIFIED);
		}

		// Only the first reveal after returning from the tray checks the connection (login false);
		// clearing the flag stops later calls from repeating the check.
		if (value && minimizedToTray) {
			checkInternetConnection(false);
			minimizedToTray = false;
		}

	}

	private void showWindow(final boolean login) {
		if (SwingUtilities.isEventDispatchThread()) {
			GuiUtils.centerOnScreen(this);
			// Clearing the flag before setVisible stops setVisible from starting a second check,
			// so only the check below with the caller's login value runs.
			minimizedToTray = false;
			this.setVisible(true);
			checkInternetConnection(login);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					GuiUtils.centerOnScreen(XIC.this);
					minimizedToTray = false;
					XIC.this.setVisible(true);
					checkInternetConnection(login);

				}
			});
		}
	}

	private void checkInternetConnection(final boolean login) {
		// A daemon thread waits one second and then lets InternetConnectionHelper work against
		// this frame. It polls isDone under the helper's lock with one-second timed waits, so a
		// missed notify is picked up on the next poll. Fetching restarts only if the connection
		// check succeeds.
		Thread tInternetConnection = new Thread() {
			public void run() {
				setName("TestInternetConnectionThread"); //$NON-NLS-1$
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// Nothing to do
				}
				InternetConnectionHelper internetConnectionHelper = new InternetConnectionHelper(XIC.this, true);
				synchronized (internetConnectionHelper.getLock()) {
					while (!internetConnectionHelper.isDone()) {
						try {
							internetConnectionHelper.getLock().wait(1000);
						} catch (InterruptedException ex) {
							// ignore
						}

					}
				}
				if (InternetConnectionHelper.isConnected()) {
					NotificationFetcher.getInstance().restartFetch(login);
				}
			}

		};
		tInternetConnection.setDaemon(true);
		tInternetConnection.start();
	}

	public boolean isInstallerRunning() {
		// Treats the installer as running when a port above zero is recorded for InstallerGUI.
		return RuntimeUtilities.readXicPort(InstallerGUI.class) > 0;
	}

	@Override
	public void checkExistingInstance() {
		// This override ends the process with code 0 as soon as it is called.
		System.exit(0);

	}

	@Override
	protected LanguageBundleKey getTitleKey() {
		return null;
	}

	@Override
	protected LanguageBundleKey getMessageKey() {
		return null;
	}

	@Override
	protected LanguageBundleKey getCancelKey() {
		return StaticLanguageBundleKey.SINGLETON_XIC_TITLE;
	}

	@Override
	protected LanguageBundleKey getExitKey() {
		return StaticLanguageBundleKey.SINGLETON_XIC_MSG;
	}

	@Override
	protected void notifyExistingInstance(int port) {
		// Asks the already running instance to show itself. If that works, this process exits with
		// the SingletonInstaller ordinal; if the message cannot be sent, startup continues here.
		try {
			RuntimeUtilities.sendXicMessage("VISIBLE", port);
		} catch (IOException ex) {
			LOGGER.debug("Could not talk to the other instance, will resume normal operation.", ex);
			return;
		}
		System.exit(InstallConsts.ExitCode.SingletonInstaller.ordinal());
	}

	@Override
	protected void handleMessage(String message) {
		// VISIBLE shows the window without login. REFRESH refreshes with login and shows the frame
		// if it is iconified. SHUTDOWN exits, and any other message is ignored.
		if ("VISIBLE".equals(message)) {
			showWindow(false);
		}
		if ("REFRESH".equals(message)) {
			refresh(true);
			if ((super.getExtendedState() & java.awt.Frame.ICONIFIED) != 0) {
				this.setVisible(true);
			}
		}
		if ("SHUTDOWN".equals(message)) {
			System.exit(0);
		}
	}

	@Override
	public LanguageBundleKey getNextKey(boolean loginFailed) {
		// A failed login selects the variant of the no-connection text that offers to ignore the
		// problem.
		if (loginFailed) {
			return StaticLanguageBundleKey.XIC_NO_INTERNET_CONNECTION_IGNORE;
		}
		return StaticLanguageBundleKey.XIC_NO_INTERNET_CONNECTION;
	}

	@Override
	public LanguageBundleKey getBackKey(boolean loginFailed) {
		return StaticLanguageBundleKey.ABORT_XIC_TITLE;
	}

	@Override
	public LanguageBundleKey getFinishKey(boolean loginFailed) {
		return StaticLanguageBundleKey.ABORT_XIC_MSG;
	}

	public void updateNotificationMenuText(boolean showDismissText) {
		// True shows the hide-dismissed label and false shows the plain show-notifications label.
		if (showDismissText) {
			showNotificationsItem.setText(LocaleManager
					.getLocalizedString(StaticLanguageBundleKey.HIDE_DISMISSED_NOTIFICATION_MENU, true));
		} else {
			showNotificationsItem
					.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SHOW_NOTIFICATIONS_MENU, true));
		}

	}

	public void setRefreshEnabled(boolean enable) {
		refreshItem.setEnabled(enable);
	}

	public void refresh(final boolean login) {
		// The connection check runs on its own thread, starts after a one-second delay and is
		// independent of the reload below. Refresh stays disabled until the reload thread finishes
		// both tabs.
		checkInternetConnection(login);
		refreshItem.setEnabled(false);
		Thread tRefresh = new Thread(new Runnable() {
			@Override
			public void run() {
				// getInstance returns the existing instance here because this frame was already
				// constructed.
				XIC.getInstance().showProgress(StaticLanguageBundleKey.XIC_REFRESHING);
				// The installs tab goes first: its reload rereads the registry, which the
				// notifications tab then filters against.
				manageInstallTab.rebuildUI();
				notificationsTab.rebuildUI();
				refreshItem.setEnabled(true);
				XIC.getInstance().clearWaitMessage();
			}
		});
		tRefresh.setDaemon(true);
		tRefresh.start();

	}

	@Override
	public AuthSession getPanel() {
		// Returns the same Authenticator2 instance that the constructor registered with
		// AuthSessionHolder.
		return Authenticator2.getInstance();
	}
}
