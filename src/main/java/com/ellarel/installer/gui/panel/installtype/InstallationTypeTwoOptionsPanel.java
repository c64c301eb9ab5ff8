/*
 * Builds a wizard page where the user picks one of two install modes, each shown in its own
 * collapsible bordered section, with a login section added when the SSOToken setting is null. A
 * click on a mode button records it in installType and refreshes the download directory state. The
 * download-only section gathers a directory, target platforms, an archive flag and a choice
 * between the full image and selected products, and hands these to the installer API.
 * isCancelAllowed controls leaving the page: when login or a valid location is missing, it starts
 * one background check that logs in, applies the settings, validates the directory and then
 * advances the wizard on the event thread. downloadDir, validLocation and checkRunning are shared
 * by the event thread, the document listener and that worker.
 */
package com.ellarel.installer.gui.panel.installtype;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import app.auth.AuthSessionHolder;
import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import callbacks.CollapseCallback;
import collapsible.CollapsibleBorder;
import validators.DiskSpaceResult;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;

/**
 * Relies on inherited members: mainLoginPanel, authorizedUser, isUserMatched, getSession and
 * createConstraints.
 */
public class InstallationTypeTwoOptionsPanel extends InstallationTypePanel implements CollapseCallback {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogUtils
			.getLogger("com.ellarel.installer.gui.panel.installtype.InstallationTypeTwoOptionsPanel");

	/**
	 * Holds the page's own mode, which is separate from the API's InstallConsts.InstallType; the
	 * worker in isCancelAllowed sets that type only after a successful download-only login.
	 */
	public enum InstallMode {
		DownloadAndInstall, DownloadOnly
	}

	/**
	 * layoutContent reads this to decide which section opens expanded and which button it clicks,
	 * so a mode kept from an earlier layout is restored.
	 */
	private InstallMode installType = InstallMode.DownloadAndInstall;

    /**
     * Becomes true only when validateDownloadDir accepts the directory, and updateDownloadDir
     * clears it on every download-only text change, so any edit forces a fresh check.
     */
    private boolean validLocation = false;

    /**
     * Volatile because isCancelAllowed sets it on the event thread and the worker clears it; while
     * it is true, further calls return false without starting a second worker.
     */
    private volatile boolean checkRunning = false;

    private JRadioButton downloadAndInstall;

	private JRadioButton downloadOnly;

	private JCheckBox winPlat;

	private JCheckBox linPlat;

	private JCheckBox zipArchive;

	private JRadioButton fullImageButton;

	private JRadioButton selectedProdButton;

    private JTextField downloadLocation;

    private JButton browseButton;

    /**
     * Holds the last result from the API's directory checks; createDirectory writes its exists
     * flag and message into this object, so it must already be assigned when createDirectory runs.
     */
    DiskSpaceResult result;

	/**
	 * Starts empty until syncDownloadDir fills in the API default; after that DownloadDirListener
	 * keeps it equal to the field text.
	 */
	private String downloadDir = "";

    public InstallationTypeTwoOptionsPanel(String id) {
        super(id);
    }

	/**
	 * Create a read-only, word-wrapping text area
	 */
	private JComponent createDescriptionArea(String text) {
		JTextArea textArea = new JTextArea(text);

		// Takes the font of a fresh JLabel so the description matches label text rather than the
		// text area's default font.
		textArea.setFont(new JLabel().getFont());
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// Uses this panel's background so the read-only area blends into its section.
		textArea.setBackground(getBackground());
		textArea.setEditable(false);

		return textArea;
	}

	/**
	 * Lays out both sections, wires their collapse behaviour, applies the stored mode, then places
	 * the optional login section and the two sections as rows from index onward; returns the next
	 * free row.
	 */
	@Override
	protected int layoutContent(int index) {
		// The buttons must exist first because each CollapsibleBorder takes its radio button as
		// its title component.
		createRadioButtons();

		/*
		 * Section for "Download and Install"
		 */
		final ColoredPanel downloadAndInstallPanel = new ColoredPanel(new GridBagLayout());
		final CollapsibleBorder downloadAndInstallBorder = new CollapsibleBorder(downloadAndInstall,
				BorderFactory.createTitledBorder(""));
		downloadAndInstallPanel.setBorder(downloadAndInstallBorder);
		layoutDownloadAndInstall(downloadAndInstallPanel, 0);
        downloadAndInstallBorder.setPanel(downloadAndInstallPanel);

		/*
		 * Section for "Download Only"
		 */
		final CollapsibleBorder downloadOnlyBorder = new CollapsibleBorder(downloadOnly,
				BorderFactory.createTitledBorder(""), true);
		final ColoredPanel downloadOnlyPanel = new ColoredPanel(new GridBagLayout());
		downloadOnlyPanel.setBorder(downloadOnlyBorder);
		layoutDownloadOnly(downloadOnlyPanel, 0);
        downloadOnlyBorder.setPanel(downloadOnlyPanel);

		// Adds a second listener to each button, alongside the one from createRadioButtons that
		// records the mode; this one enables the chosen section and collapses the other.
		downloadOnly.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
				// Both panels refresh their look-and-feel delegates before any expanded state
				// changes.
				downloadAndInstallPanel.updateUI();
				downloadOnlyPanel.updateUI();
				if (downloadAndInstallBorder != null) {
					downloadAndInstallBorder.setExpanded(false);
				}
				downloadOnlyPanel.setEnabled(true);
            }

        });

        // Choosing download-and-install also disables the download-only panel, so its directory
        // and platform controls sit idle in that mode.
        downloadAndInstall.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
				downloadOnlyPanel.updateUI();
				downloadAndInstallPanel.updateUI();
				downloadOnlyPanel.setEnabled(false);
				if (downloadOnlyBorder != null) {
					downloadOnlyBorder.setExpanded(false);
				}
				downloadAndInstallPanel.setEnabled(true);
				// Going back to Download and Install after a download-only type was set on the API
				// resets it to install and shows the default panels again.
				if (InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.DownloadOnly
						|| InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.DownloadSelectedProd) {
					InstallerFactory.getInstance(null).resetToInstall();
                    InstallerGUI.getInstance().showDefaultPanels();
                }
            }

        });

        // Guards the switch below, which would throw a NullPointerException on a null enum.
        if (installType == null) {
			installType = InstallMode.DownloadAndInstall;
        }
        // doClick fires the button's listeners just as a real click would, which sets installType
        // and the section states and reaches updateDownloadDir, which reads downloadLocation. Both
        // sections must therefore be laid out before this point. For example, if DownloadOnly is
        // stored, that section opens and the directory field is read again.
        switch (installType) {
		case DownloadAndInstall:
            downloadAndInstallBorder.setExpanded(true);
            downloadOnlyBorder.setExpanded(false);
			downloadAndInstall.doClick();
            break;
		case DownloadOnly:
		default:
            downloadAndInstallBorder.setExpanded(false);
            downloadOnlyBorder.setExpanded(true);
			downloadOnly.doClick();
            break;
        }

		// Login rows come first, and the sections start at the row this call returns.
		int gridy = layoutAuthentication(index);

		// gridy++ uses the current row and then advances, so the first section takes row n, the
		// second takes n+1, and n+2 is returned.
		GridBagConstraints gbc = createRowConstraints(gridy++);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.5D;
		add(downloadAndInstallPanel, gbc);
		add(downloadOnlyPanel, createRowConstraints(gridy++));
		return gridy;
	}

	/**
	 * Adds the login section only when the SSOToken setting is null. For example, with gridy 3 and
	 * no token the panel goes in row 3 and 5 is returned. With a token, 3 is returned unchanged.
	 */
	private int layoutAuthentication(int gridy) {
		boolean notAuthenticated = RuntimeUtilities
				.getSettingValue(RuntimeUtilities.InstallerSetting.SSOToken) == null;

		if (notAuthenticated) {
			ColoredPanel loginPanel = new ColoredPanel(new GridBagLayout());
			loginPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager
					.getLocalizedString(StaticLanguageBundleKey.USER_AUTHENTICATION_LABEL, true)));
			loginPanel.setAlignmentX(LEFT_ALIGNMENT);
			layoutLoginPanel(loginPanel);

			GridBagConstraints gbc = createRowConstraints(gridy++);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 2D;
			gbc.insets = new Insets(10, 10,  0, 10);
			add(loginPanel, gbc);
			// This second increment leaves an unused row after the login panel; GridBagLayout
			// gives an empty row no height.
			gridy++;
		}
		return gridy;
	}

	/**
	 * Lays out the session text across the full width, then the username label and field followed
	 * by glue, then the password label, field and login button, and finally a padded glue row.
	 * Swing moves each mainLoginPanel component here if it is already in another container.
	 */
	private void layoutLoginPanel(ColoredPanel loginPanel) {
		int gRow = 0;
		int gCol = 0;
		GridBagConstraints descr = createRowConstraints(gRow++);
		descr.gridwidth = GridBagConstraints.REMAINDER;
		descr.weightx = 1D;
		descr.insets = new Insets(10, 8, 0, 10);
		loginPanel.add(getSession(), descr);
		GridBagConstraints c = createConstraints(gRow, gCol++);
		loginPanel.add(mainLoginPanel.getUsernameLabel(), c);
		GridBagConstraints c1 = createConstraints(gRow, gCol++);
		// RELATIVE makes the username field the next-to-last cell in its row, so the glue added
		// after it takes the remaining width.
		c1.gridwidth = GridBagConstraints.RELATIVE;
		c1.weightx = 0.2D;
		loginPanel.add(mainLoginPanel.getUsernameField(), c1);
		GridBagConstraints c2 = createConstraints(gRow, gCol++);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.weightx = 1D;
		loginPanel.add(Box.createHorizontalGlue(), c2);
		gCol = 0;
		gRow++;
		GridBagConstraints c4 = createConstraints(gRow, gCol++);
		loginPanel.add(mainLoginPanel.getPasswordLabel(), c4);
		c4 = createConstraints(gRow, gCol++);
		loginPanel.add(mainLoginPanel.getPasswordField(), c4);
		c4 = createConstraints(gRow, gCol);
		loginPanel.add(mainLoginPanel.getLoginButton(), c4);
		gCol = 0;
		gRow++;
		GridBagConstraints c3 = createConstraints(gRow, gCol++);
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.insets = new Insets(10, 10, 5, 10);
		loginPanel.add(Box.createHorizontalGlue(), c3);
	}

	/**
	 * The two mode buttons share one ButtonGroup, so at most one is selected. Their listeners only
	 * record the mode, and the section behaviour is added later in layoutContent.
	 */
	private void createRadioButtons() {
		downloadAndInstall = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_AND_INSTALL_LABEL, true));
		downloadAndInstall.setFocusPainted(false);
		downloadAndInstall.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
				setInstallType(InstallMode.DownloadAndInstall);
            }

        });

        downloadOnly = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ONLY_LABEL, true));
		downloadOnly.setFocusPainted(false);
        downloadOnly.addActionListener(new ActionListener() {

        	@Override
            public void actionPerformed(ActionEvent e) {
				setInstallType(InstallMode.DownloadOnly);
            }

        });

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(downloadAndInstall);
        buttonGroup.add(downloadOnly);

        downloadOnly.setEnabled(true);
        downloadAndInstall.setEnabled(true);
    }

	/**
	 * Records the chosen mode, re-enables the login panel and recomputes the directory state.
	 */
	private void setInstallType(InstallMode newInstallType) {
		// This can run (via doClick() in layoutContent()) before the login panel
		// has been laid out, so make sure it knows its parent GUI.
		if (mainLoginPanel.getParentFrame() == null) {
			mainLoginPanel.setParentFrame(InstallerGUI.getInstance());
		}
		installType = newInstallType;
		mainLoginPanel.setEnabled(true);
		// In download-only mode this clears validLocation, so switching to that mode always needs
		// a fresh directory check before leaving.
		updateDownloadDir();
	}

	/**
	 * The download-and-install section holds only a description row.
	 */
	private void layoutDownloadAndInstall(ColoredPanel panel, int gridy) {
		GridBagConstraints gbc = createRowConstraints(gridy++);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(8, 10, 8, 10);

		JComponent desc = createDescriptionArea(LocaleManager
				.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_AND_INSTALL_DESC, true));
		desc.putClientProperty("NOT_COLLAPSIBLE", "true");
		panel.add(desc, gbc);

	}

	/**
	 * Builds the download-only rows: the description, the directory field with its browse button,
	 * the platform check boxes, and the full-image versus selected-product choice.
	 */
	private void layoutDownloadOnly(ColoredPanel panel, int gridy) {
        // add "Download only" items here
        GridBagConstraints gbc = createRowConstraints(gridy++);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(8, 10, 8, 10);

		JComponent desc = createDescriptionArea(LocaleManager
				.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ONLY_DESC, true));
		desc.putClientProperty("NOT_COLLAPSIBLE", "true");
		panel.add(desc, gbc);

		// Download selection
		gbc = createRowConstraints(gridy++);
		gbc.insets = new Insets(0, 10, 8, 10);
		ColoredPanel downloadLocationPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT));
		downloadLocationPanel
				.setBorder(
						BorderFactory
								.createTitledBorder(LocaleManager
										.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ONLY_LOCATION_DESC, true)));
        // Sets the preferred width to 50 columns; the minimum size is pinned to it so layouts that
        // honour minimum sizes do not shrink the field below that.
        downloadLocation = new JTextField("", 50);
        downloadLocation.setName("downloadLocation");
        downloadLocation.setMinimumSize(downloadLocation.getPreferredSize());
        // This runs before the listener below is attached, so filling in the default path does not
        // trigger updateDownloadDir.
        syncDownloadDir(downloadLocation);
		// From here on every change to the field copies the whole text into downloadDir, including
		// text set by Browse or by syncDownloadDir.
		downloadLocation.getDocument().addDocumentListener(new DownloadDirListener());
        downloadLocationPanel.add(downloadLocation);

        browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

				// Starts the chooser at the nearest existing ancestor of the typed path. For
				// example, if only /data exists of /data/dl/new/sub, the loop steps up to /data.
				// When the field is blank or no ancestor exists, startDir stays null and "/" is
				// passed as the current path. A null result from the chooser leaves the field
				// unchanged.
				String current = null;
				File startDir = null;

				if (downloadLocation.getText() != null && !downloadLocation.getText().trim().isEmpty()) {
					startDir = new File(downloadLocation.getText());
					while (startDir != null && !startDir.exists()) {
						startDir = startDir.getParentFile();
					}
					if (startDir != null) {
						current = startDir.getAbsolutePath();
					}
				}
				if (current == null) {
					current = "/";

				}
				current = GuiUtils.chooseDirectory(StaticLanguageBundleKey.SELECT_DOWNLOAD_DIR_TITLE,
						InstallerGUI.getInstance(), startDir, current);
				if (current != null) {
					downloadLocation.setText(current);
				}
            }

        });
        downloadLocationPanel.add(browseButton);
        panel.add(downloadLocationPanel, gbc);
		// This extra increment skips a row, so starting from 0 the rows used are 0, 1, 3 and 4;
		// the empty row takes no height.
		gridy++;

		/*
		 * Target Platforms
		 */
		gbc = createRowConstraints(gridy);
		gbc.insets = new Insets(0, 10, 8, 10);
		ColoredPanel platformPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT));
		platformPanel.setBorder(BorderFactory
				.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ONLY_PLATFORM_DESC, true)));
		// Each platform box starts ticked only when the installer is running on that OS, and the
		// zip box starts unticked.
		winPlat = GuiUtils.createCheckBox(StaticLanguageBundleKey.DOWNLOAD_WIN_PLAT,
				StaticLanguageBundleKey.DOWNLOAD_WIN_PLAT_MNEMONIC);
		winPlat.setSelected(RuntimeUtilities.IS_WINDOWS);
		platformPanel.add(winPlat);

		linPlat = GuiUtils.createCheckBox(StaticLanguageBundleKey.DOWNLOAD_LIN_PLAT,
				StaticLanguageBundleKey.DOWNLOAD_LIN_PLAT_MNEMONIC);
		linPlat.setSelected(RuntimeUtilities.IS_LINUX);
		platformPanel.add(linPlat);
		zipArchive = GuiUtils.createCheckBox(StaticLanguageBundleKey.CREATE_ZIP,
				StaticLanguageBundleKey.CREATE_ZIP_MNEMONIC);
		zipArchive.setSelected(false);
		platformPanel.add(zipArchive);
		panel.add(platformPanel, gbc);
		gridy++;

		/*
		 * Download selection - Full image or by selected products
		 */
		gbc = createRowConstraints(gridy);
		gbc.insets = new Insets(0, 10, 8, 10);
		// GridLayout(2, 1) stacks the two content options vertically.
		ColoredPanel selectPanel = new ColoredPanel(new GridLayout(2, 1));
		selectPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager
				.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ONLY_IMAGE_CONTENT_DESC, true)));
		fullImageButton = GuiUtils.createRadioButton(StaticLanguageBundleKey.DOWNLOAD_ONLY_FULL_IMAGE,
				StaticLanguageBundleKey.DOWNLOAD_ONLY_FULL_IMAGE_MNEMONIC);
		fullImageButton.setEnabled(true);
		// setSelected fires no action event, so the API's default-enabled flag is changed only by
		// an actual click on either button.
		fullImageButton.setSelected(true);
		fullImageButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The full image sets the API's default-enabled flag. The worker reads it to
				// choose DownloadOnly, and validateDownloadDir reads it to skip all default
				// panels.
				InstallerFactory.getInstance(null).setDefaultEnabled(true);
			}
        });

		selectedProdButton = GuiUtils.createRadioButton(StaticLanguageBundleKey.DOWNLOAD_ONLY_SELECTED_PROD,
				StaticLanguageBundleKey.DOWNLOAD_ONLY_SELECTED_PROD_MNEMONIC);
		selectedProdButton.setEnabled(true);
		selectedProdButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
				// Selected products clear the flag. This leads to DownloadSelectedProd and to
				// showing the default panels with only EULA and destination skipped.
				InstallerFactory.getInstance(null).setDefaultEnabled(false);
            }

        });

        // Group the radio buttons.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(fullImageButton);
        buttonGroup.add(selectedProdButton);

        selectPanel.add(fullImageButton);
        selectPanel.add(selectedProdButton);
        panel.add(selectPanel, gbc);
    }

	/**
	 * Sets which message key the GUI uses for a missing internet connection on this page, and
	 * re-reads the directory field before the superclass activation runs.
	 */
	@Override
	public void activate() {
		InstallerGUI.getInstance()
				.setNoInternetKey(StaticLanguageBundleKey.NO_INTERNET_CONNECTION_IGNORE_USE_PREV_DOWNLOADED_PAYLOAD);
		updateDownloadDir();
		super.activate();
	}

	/**
	 * Returns true at once only when the client version passes, the user is authorized and, in
	 * download-only mode, the location is already valid. Otherwise it returns false and may start
	 * a worker that calls next() itself once every check passes. A call made while that worker is
	 * running returns false immediately.
	 */
	@Override
	public boolean isCancelAllowed() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		final String clientVersion = api.getVersion2();
		final InstallData.ProductLine prodline = api.getInstallData().getProductLine();
		// The version check is skipped when no client info is available. A failing check shows an
		// error and blocks the page before any login work starts.
		if (InternetConnectionChecker.getInstance().getInstallClientInfo() != null) {
			if (!InternetConnectionChecker.getInstance().getInstallClientInfo().validateClientVersion(prodline,
					clientVersion)) {
				LOGGER.error("The install web client version " + clientVersion
						+ " is no longer valid for ExampleVendor SW Suite" + prodline);
				GuiUtils.showErrorMessage(StaticLanguageBundleKey.WEBCLIENT_NO_LONGER_VALID_TITLE,
						StaticLanguageBundleKey.WEBCLIENT_NO_LONGER_VALID_MSG, InstallerGUI.getInstance());
				return false;
			}
			LOGGER.debug("The install web client version " + clientVersion + " is valid.");
		}

		if (authorizedUser) {
			// check if the saved token is for the current user
			if (!isUserMatched()) {
				authorizedUser = false;
				LOGGER.debug("Not the same user, needs to re-authenticate again.");
			}
		}

		if (!authorizedUser) {
			// Once a saved authorization is rejected or absent, any current session token counts
			// as authorization.
			authorizedUser = AuthSessionHolder.getInstance().getSession().getToken() != null;
		}

		// For example, download-and-install with a token skips the worker and returns true.
		// Download-only with a token but validLocation false starts the worker and returns false.
		if (!authorizedUser || (installType == InstallMode.DownloadOnly && !validLocation)) {
			if (checkRunning) {
				return false;
			}
			checkRunning = true;
			// Login and validation run on this separate thread, and advancing the wizard happens
			// only through the invokeLater call below.
			Thread t = new Thread() {
				@Override()
				public void run() {
                    try {
                    // Returns true at once when a session token already exists; otherwise it makes
                    // a login attempt.
                    boolean ok = ensureLoggedIn(true);
                    // download directory only available for download only
                    if (ok && installType == InstallMode.DownloadOnly) {
						if (api.isDefaultEnabled()) {
							LOGGER.debug("Download Full Image.");
							api.setInstallType(InstallConsts.InstallType.DownloadOnly);
						} else {
							LOGGER.debug("Download Selected Product.");
							api.setInstallType(InstallConsts.InstallType.DownloadSelectedProd);
						}
                        // The archive flag and platform are applied only in download-only mode.
                        // Platforms are checked before the directory, so a missing platform stops
                        // the check before any directory dialog appears.
                        updateArchiveOption();
						ok = validatePlatforms();
						if (ok) {
							updatePlatformSelection();
							ok = validateDownloadDir();
						}

                    }

                    if (ok) {
                        // Wizard navigation is a Swing call, so it runs on the event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                InstallerGUI.getInstance().next();
                            }
                        });
                    }
                    } finally {
                        // Clearing this in finally means an exception during login or validation
                        // does not leave later calls stuck returning false.
                        checkRunning = false;
                    }
                }
            };
            t.start();
        }
		// This is evaluated from the state as read here, not after the worker finishes; inside the
		// branch above it is false, because that branch is entered only when one of these
		// conditions fails.
		return installType == InstallMode.DownloadOnly ? (authorizedUser && validLocation) : authorizedUser;
    }

	/**
	 * Passes when Windows, Linux or both are ticked; the zip box does not count. With neither
	 * ticked, it clears validLocation and shows a message.
	 */
	private boolean validatePlatforms() {
		boolean ok = true;
		if (!winPlat.isSelected()) {
			if (!linPlat.isSelected()) {
				validLocation = false;
				ok = false;
				GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_PLATFORM_TITLE, true),
						LocaleManager.getLocalizedString(StaticLanguageBundleKey.PLATFORM_SELECT_ATLEAST_ONE, true),
						InstallerGUI.getInstance());
			}
		}
		return ok;
	}

	/**
	 * Asks the API to validate downloadDir. A valid but missing directory can be created after the
	 * user confirms. An existing one is checked for use by another download and then for
	 * emptiness. When it is not empty, the user is offered a versioned subfolder, and declining
	 * rejects the location. An accepted directory becomes the install dir and decides which panels
	 * the wizard shows.
	 */
	private boolean validateDownloadDir() {

		final InstallerBaseAPI api = InstallerFactory.getInstance(null);

		// check the directory path
		result = api.validateDownloadDir(downloadDir);
		// The later steps below only lower this value, except the non-empty case, which sets it
		// again.
		validLocation = result != null && result.isValid();
		if (result != null && result.isValid()) {
			// Directory does not exists
			if (!result.isExists()) {
				if (GuiUtils.confirmYesNoText(
						LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_DOES_NOT_EXISTS, false,
								downloadDir),
						LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_DESTINATION_DIRECTORY, false,
								downloadDir),
						InstallerGUI.getInstance())) {

					// createDirectory records its outcome in result, which here is the object
					// returned by validateDownloadDir.
					if (!createDirectory(downloadDir)) {
						GuiUtils.showInfoMessage(
								LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY,
										true, downloadDir),
								LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR_CREAT_FAIL,
										true, downloadDir),
								InstallerGUI.getInstance());
						validLocation = false;
					}
				} else {
					validLocation = false;
				}
			} else {
				// The in-use check replaces result; if it fails, its message is shown and the
				// location stays invalid.
				result = api.checkDownloadDirInUse(downloadDir);
				validLocation = result != null && result.isValid();
				if (validLocation) {
					result = InstallerFactory.getInstance(null)
							.validateDownloadDirEmpty(downloadDir);
					validLocation = result != null && result.isValid();
					// check if the directory is empty
					if (!validLocation) {
						// still allow it for non-empty dir
						validLocation = true;
						final String title = LocaleManager.getLocalizedString(
								StaticLanguageBundleKey.DOWNLOAD_DIR_NOT_EMPTY_ERROR_TITLE, true);
						final String message = result.getMessage();

						// rather create a new directory under the chosen one
						String new_dir = downloadDir + File.separator + "ExampleVendor" + File.separator
								+ InstallerFactory.getInstance(null).getVersion2();
						// For example, if the chosen directory D is not empty and the user
						// confirms, the target becomes D, then a fixed folder name, then the API
						// version. If creating it fails, the location is rejected.
						if (GuiUtils.confirmYesNoText(title, message, InstallerGUI.getInstance())) {
							if (!createDirectory(new_dir)) {
								GuiUtils.showInfoMessage(
										LocaleManager.getLocalizedString(
												StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY, true, new_dir),
										LocaleManager.getLocalizedString(
												StaticLanguageBundleKey.DOWNLOAD_DIR_CREAT_FAIL, true, new_dir),
										InstallerGUI.getInstance());
								validLocation = false;
							}
						} else {
							validLocation = false;
						}
						if (validLocation) {
							downloadDir = new_dir;
							syncDownloadDir(downloadLocation);
							// syncDownloadDir set the field text, which fired DownloadDirListener;
							// its updateDownloadDir call cleared validLocation, so it is set back
							// to true here.
							validLocation = true;
						}
					}
				} else {
					GuiUtils.showInfoMessage(
							LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_DIRECTORY_TITLE, true),
							result.getMessage(), InstallerGUI.getInstance());
				}
			}
			// Only a validated directory becomes the install dir. Full-image downloads skip the
			// default panels; selected-product downloads skip only EULA and destination.
			if (validLocation) {
				LOGGER.debug("Download directory is validated.");
				// After a subfolder switch, downloadDir holds the normalized path read back from
				// the field.
				api.setInstallDir(downloadDir);
				if (InstallerFactory.getInstance(null).isDefaultEnabled()) {
                    InstallerGUI.getInstance().skipDefaultPanels();
				} else {
                    InstallerGUI.getInstance().showDefaultPanels();
                    InstallerGUI.getInstance().skipEulaAndDestination();
				}
			}
		} else if (result != null && !(result.isValid())) {
			GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_DIRECTORY_TITLE, true),
					result.getMessage(), InstallerGUI.getInstance());
		}
		return validLocation;
	}

	/**
	 * Succeeds when the directory already exists or mkdirs creates it along with missing parents.
	 * Any Throwable, such as a SecurityException, becomes a localized message in result and a
	 * false return.
	 */
	private boolean createDirectory(String dir) {
		File toCreate = new File(dir);
		try {
			boolean status = toCreate.exists() || toCreate.mkdirs();
			result.setExists(status);
			if (!status) {
				result.setMessage(LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY_FOR_UNKNOW_REASON,
						true, dir));
			}
			return status;
		} catch (Throwable e) {
			result.setMessage(LocaleManager.getLocalizedString(
					StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY,
					true, dir, e.getMessage()));
			return false;
		}
	}

	/**
	 * Copies the zip box state onto the API's include-archives flag.
	 */
	private void updateArchiveOption() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		if (zipArchive.isSelected()) {
			api.setIncludeArchives(true);
		} else {
			api.setIncludeArchives(false);
        }
	}

	/**
	 * Both ticked gives All and one ticked gives that family. The OS-based starting value applies
	 * only when neither is ticked, a case validatePlatforms rejects before this is called.
	 */
	private void updatePlatformSelection() {
		RuntimeUtilities.OsFamily family = RuntimeUtilities.IS_WINDOWS ? RuntimeUtilities.OsFamily.Windows
				: RuntimeUtilities.OsFamily.Linux;
		// Get the platform
		if (winPlat.isSelected()) {
			if (linPlat.isSelected()) {
				family = RuntimeUtilities.OsFamily.All;
			} else {
				family = RuntimeUtilities.OsFamily.Windows;
			}
		} else if (linPlat.isSelected()) {
			family = RuntimeUtilities.OsFamily.Linux;
		}
		InstallerFactory.getInstance(null).setPlatform(family);
	}

	/**
	 * Falls back to the API default when downloadDir is empty, then writes the normalized absolute
	 * path. For example, a relative "a/../b" becomes "b" resolved against the working directory.
	 */
	private void syncDownloadDir(JTextField downloadLocation) {
		if (downloadDir == null || downloadDir.isEmpty()) {
			downloadDir = InstallerFactory.getInstance(null).getDefaultDownloadDir();
		}
		downloadLocation.setText(normalizeFile(new File(downloadDir)).getAbsolutePath());
	}

	private File normalizeFile(File file) {
		return file.toPath().normalize().toFile();
	}

	/**
	 * Returns false when there is no GUI instance, and true when a session token exists or ensure
	 * is false. Otherwise it disables Next and Back during the login attempt, stores the outcome
	 * in authorizedUser, and leaves the login panel enabled only on failure.
	 */
	private boolean ensureLoggedIn(boolean ensure) {
		if (InstallerGUI.getInstance() == null) {
			return false;
		}
		boolean ok = true;
		if (AuthSessionHolder.getInstance().getSession().getToken() == null) {
			if (ensure) {
                // disable Next/Back buttons while the login is in progress
				InstallerGUI.getInstance().getNextButton().setEnabled(false);
				InstallerGUI.getInstance().getBackButton().setEnabled(false);

				authorizedUser = mainLoginPanel.attemptLogin();
				ok = authorizedUser;
				mainLoginPanel.setEnabled(!ok);
				InstallerGUI.getInstance().getNextButton().setEnabled(true);
				InstallerGUI.getInstance().getBackButton().setEnabled(true);
			}
		}
		return ok;
    }

	/**
	 * Every row constraint created here starts at column 0.
	 */
	private static GridBagConstraints createRowConstraints(int rowIndex) {
		return createConstraints(rowIndex, 0);
	}

	/**
	 * Returns false when there is no GUI instance. In download-only mode it resets the API payload
	 * state, clears validLocation, reads the field and returns whether the text is non-blank. In
	 * the other mode it changes nothing and returns true.
	 */
	private boolean updateDownloadDir() {
		if (InstallerGUI.getInstance() == null) {
			return false;
		}
		boolean ok = true;
		if (installType == InstallMode.DownloadOnly) {
			// download only
			InstallerFactory.getInstance(null).resetPayloadState();
			validLocation = false;
			downloadDir = downloadLocation.getText();
			ok = downloadDir != null && downloadDir.trim().length() > 0;
			LOGGER.debug("download directory is set to " + downloadDir);
		}
		return ok;
	}

	/**
	 * All three events copy the whole document text into downloadDir and then call
	 * updateDownloadDir. After a BadLocationException, downloadDir keeps its previous value, but
	 * updateDownloadDir still runs.
	 */
	private class DownloadDirListener implements DocumentListener {

		@Override
		public void insertUpdate(DocumentEvent de) {
			try {
			    downloadDir = de.getDocument().getText(0, de.getDocument().getLength());
			} catch (BadLocationException e) {
				LOGGER.debug("Bad Download Location: ", e);
			}
			updateDownloadDir();
		}

		@Override
		public void removeUpdate(DocumentEvent de) {
			try {
			    downloadDir = de.getDocument().getText(0, de.getDocument().getLength());
			} catch (BadLocationException e) {
				LOGGER.debug("Bad Download Location: ", e);
			}
			updateDownloadDir();
		}

		@Override
		public void changedUpdate(DocumentEvent de) {
			try {
			    downloadDir = de.getDocument().getText(0, de.getDocument().getLength());
			} catch (BadLocationException e) {
				LOGGER.debug("Bad Download Location: ", e);
			}
			updateDownloadDir();
		}
	}
}
