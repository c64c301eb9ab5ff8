/*
 * Shows a modal "please wait" dialog while a background thread checks internet access and then
 * whether a newer version exists for the installed product line. Building the layout starts the
 * check thread, and a second thread shows the dialog only after the progress delay, and only if it
 * has not been disposed by then; both threads share the `disposed` flag, guarded by the static
 * `lock`. The check tries four ways to connect in turn: the current connection, the saved
 * installer proxy settings, auto-detection, and a final setProxy call with all values null. The
 * Ignore button sets `ignored` and disposes the dialog, and every later step of the check tests
 * `ignored`. When a newer version exists, the user can open the download link and the process
 * exits.
 */
package com.ellarel.installer.gui;

import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import app.resources.ResourceManager;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.InstallClientInfo;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.internetsettings.ConnectionFailedDialog;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Makes sure that the latest SW version is installed on the machine to install to
 */
public class CheckForLatestSWVersion extends JDialog
{
	private static final long serialVersionUID = 1L;

	private JLabel waitLabel;
	private Thread checkThread;
	/**
	 * Volatile because the Ignore button sets it on the event thread while the check thread reads
	 * it between steps.
	 */
	private volatile boolean ignored = false;
	private final InstallerFrame parentFrame;

	public CheckForLatestSWVersion(InstallerFrame frame)
	{
		// Modal, so setVisible(true) blocks its caller until the dialog is disposed.
		super(frame, true);

		parentFrame = frame;

		setTitle(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHECK_FOR_LATEST_SW_VERSION_TITLE, true));

		setContentPane(new ColoredPanel(new BorderLayout()));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// buildLayout also starts the check thread, so the check runs while the dialog is still
		// hidden.
		buildLayout();
		pack();

		if(frame != null)
		{
			setLocationRelativeTo(frame);
		}

		// The dialog appears only if the check outlasts the progress delay. If the check finishes
		// and calls disposeQuietly within the delay, `disposed` is already true and nothing is
		// shown.
		new Thread()
		{
			@Override
			public void run()
			{
				// delay showing window
				try 
				{
					Thread.sleep(RuntimeUtilities.getProgressDelayMillis());
				}
				catch (InterruptedException e) 
				{
					//ignore
				} 
				
				synchronized(lock)
				{
					if(disposed == false)
					{
						SwingUtilities.invokeLater(new Runnable()
				        {
				            @Override
							public void run()
				            {
				            	// Tested again on the event thread because the dialog may be
				            	// disposed between queuing this task and running it.
				            	if(disposed == false)
				            	{
				            		setVisible(true);
				            	}
				            }
				        });
					}
				}
			};
		}.start();
	}

	private void buildLayout()
	{
		waitLabel = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.WAIT_MSG, true), GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.ROUND_WAIT), SwingConstants.LEFT);
		waitLabel.setBorder(BorderFactory.createEmptyBorder(10, 15, 5, 5));
		add(waitLabel, BorderLayout.PAGE_START);

		addIgnoreButton();

		// The first pack gives the natural size. GuiUtils.getDialogWidth then derives a width from
		// it, that width is fixed as both preferred and minimum size, and the second pack applies
		// it.
		pack();
		Dimension prefSize = getPreferredSize();
		int width = GuiUtils.getDialogWidth(this, prefSize.width);
		setPreferredSize(new Dimension(width, prefSize.height));
		setMinimumSize(new Dimension(width, prefSize.height));

		pack();

		// Must come after waitLabel is created, because the check thread sets its text.
		startVersionCheck();
	}

	private void addIgnoreButton()
	{
		ColoredPanel buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ignoreButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.IGNORE, true));
		buttonPanel.add(ignoreButton);
		
		ignoreButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ignored = true;
				dispose();
			}
		});

		add(buttonPanel, BorderLayout.PAGE_END);
	}

	/**
	 * Set to true by both dispose paths so that the delayed-show thread never shows a dialog that
	 * is already closed.
	 */
	boolean disposed = false;
	/**
	 * Static, so one lock is shared by every instance of this dialog.
	 */
	static final Object lock = new Object();
	
	/**
	 * Marks the dialog disposed without interrupting checkThread, because it is called from the
	 * check thread itself, which still has to show the failure dialog and the version prompt.
	 */
	private void disposeQuietly()
	{
		synchronized(lock)
		{
			disposed = true;
		}
		super.dispose();
	}
	@Override
	public void dispose()
	{
		// Any Throwable is swallowed so that super.dispose() still runs.
		try
		{
			synchronized(lock)
			{
				disposed = true;
			}
			
			if(checkThread != null && checkThread.isAlive())
			{
				// Interrupts the check when the dialog is closed (for example by Ignore) while the
				// check is still running.
				checkThread.interrupt();
			}
		}
		catch (Throwable ignore)
		{
			//ignore
		}

		super.dispose();
	}

	private void startVersionCheck() 
	{
		checkThread = new Thread()
		{
			@Override
			public void run()
			{
				waitLabel.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CONNECTION_TO_ELLAREL_COM_MSG, true));

				// First attempt: the connection state the checker already has.
				boolean connected = InternetConnectionChecker.getInstance().isConnected();

				if(ignored == false && connected == false)
				{
					// check using installer settings
					String proxyServer = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyServer);
					String proxyPort = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPort);
					String proxyUser = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyUser);
					String proxyPwd = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPwd);
					
					// Saved proxy settings are tried only when a proxy server is configured; port,
					// user and password are passed on as stored, nulls included.
					if(proxyServer != null)
					{
						connected = InternetConnectionChecker.getInstance().setProxy(proxyServer, proxyPort, proxyUser, proxyPwd);
					}
				}

				String proxyHost = InternetConnectionChecker.getInstance().getProxyHost();
				// Auto-detection runs only when no proxy host is set on the checker.
				if(ignored == false && connected == false && proxyHost == null)
				{
					connected = InternetConnectionChecker.getInstance().autoDetectConnection();
				}

				if(ignored == false && connected == false)
				{
					// The last attempt calls setProxy with all four values null.
					connected = InternetConnectionChecker.getInstance().setProxy(null, null, null, null);
				}
				
				boolean canceled = false;
				
				// After Ignore, the button has already disposed the dialog. Otherwise it is closed
				// before the failure dialog, so the delayed show cannot put it over that dialog.
				if(ignored == false)
				{
					disposeQuietly();
				}

				// ConnectionFailedDialog is modal, so this thread waits on it, and its isIgnored()
				// result becomes `canceled`.
				if(ignored == false && connected == false)
				{
					ConnectionFailedDialog dialog = new ConnectionFailedDialog(parentFrame, true);
					dialog.setVisible(true);
					canceled = dialog.isIgnored();
				}

				// Asks the checker again instead of using the local `connected`, so the state left
				// after the failure dialog decides whether the version check runs.
				if(ignored == false && canceled == false && (InternetConnectionChecker.getInstance().isConnected() == true))
				{
					InstallClientInfo installClientInfo = InternetConnectionChecker.getInstance().getInstallClientInfo();
					InstallerBaseAPI api = InstallerFactory.getInstance(null);
					String currentVersion = api.getVersion2();
					InstallData install = InstallerFactory.getInstance(null).getInstallData();
					InstallData.ProductLine productLine = install.getProductLine();

					// The prompt appears only when client info is available and reports that the
					// current version is not the latest for this product line.
					if(installClientInfo != null && installClientInfo.isInstallVersionLatest(productLine, currentVersion) == false)
					{
						String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NEWER_ELLAREL_VERSION_AVAILABLE_TITLE, true);
						String latestVersion = installClientInfo.getProductLineInfo().get(productLine).getLatestVersion();
						String message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NEWER_ELLAREL_VERSION_AVAILABLE_MSG, true, latestVersion, api.getVersion2());

						String button1Title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NEWER_ELLAREL_VERSION_AVAILABLE_GET_LATEST_BUTTON, true);
						String button2Title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NEWER_ELLAREL_VERSION_AVAILABLE_CONTINUE_BUTTON, true);

						// The first button ("get latest") returns true: the latest image link is
						// opened and the process exits with the ordinal of ExitCode.OK. The second
						// button continues the install.
						if(GuiUtils.confirmWithLabels(title, message, button1Title, button2Title, InstallerGUI.getInstance()))
						{
							GuiUtils.openUrl(installClientInfo.getProductLineInfo().get(productLine).getLatestImageLink());
							System.exit(InstallConsts.ExitCode.OK.ordinal());
						}
					}
				}
			}
		};

		checkThread.start();
	}

	public static void main(String ... args)
	{
		System.out.println(RuntimeUtilities.IS_WINDOWS);

		// Manual launch with no parent frame, so the dialog is not positioned relative to a frame
		// and is centered on screen instead.
		final CheckForLatestSWVersion window = new CheckForLatestSWVersion(null);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				window.setVisible(true);
				window.pack();
				GuiUtils.centerOnScreen(window);
			}
		});
	}
}
