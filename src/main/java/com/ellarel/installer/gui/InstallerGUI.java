/*
 * Builds and runs the installer's main Swing window as one instance, created in the class's static
 * initializer. The constructor reports each startup step on the splash screen, restores a saved
 * sign-in session, gets the install API from InstallerFactory to set the title and icons, and
 * exits the process on any loading error. initialize() then loads the wizard panels, brings the
 * header, buttons and title in line with the current panel, and shows the window. Back and Next
 * move through the WizardPanelContainer, and after each move updateSidePanel, updateButtons and
 * updateTitle read the current panel again. Cancel and closing the window ask for confirmation
 * before System.exit, and notifyExistingInstance contacts an instance that is already running and
 * exits this one when that works.
 */
package com.ellarel.installer.gui;

import app.auth.AuthSession;
import app.auth.Authenticator2;
import app.dialogs.InternetConnectionHelper;
import app.errors.SingletonException;
import app.net.CookieSerializer;
import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpgraderAPI;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.HeaderPanel;
import com.ellarel.installer.gui.panel.HyperlinkPanel;
import com.ellarel.installer.gui.preferences.PreferenceSettingsDialog;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;
import com.ellarel.xic.XIC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;

public class InstallerGUI extends InstallerFrame implements WizardNavigationListener {
    /**
     * Shared by all instances and also used as the lock object in the static initializer.
     */
    private static final Logger log = LogUtils.getLogger("com.ellarel.installer.gui.InstallerGUI");
    /**
     * Never assigned; all splash updates go through SplashScreenManager.getInstance() instead.
     */
    private SplashScreenManager progress;
    private static final long serialVersionUID = 1L;
    private JButton backButton;
    private JButton nextButton;
    private JButton cancelButton;
    private JButton prefButton;
    private ColoredPanel contentPanel;
    /**
     * Set once at the end of the constructor; every navigation and button update reads its current
     * panel.
     */
    private final WizardPanelContainer wizard;
    private HeaderPanel headerPanel;
    /**
     * Title chosen from the install type in the constructor; updateTitle appends the current
     * panel's title to it.
     */
    private String baseTitle;
    /**
     * Assigned by the static initializer and nowhere else, so it stays null for the whole
     * constructor run.
     */
    private static InstallerGUI instance;
    /**
     * Returned by getNextKey when the network check failed; setNoInternetKey replaces it and
     * resetNoInternetKey puts this default back.
     */
    private LanguageBundleKey noInternetKey = StaticLanguageBundleKey.NO_INTERNET_CONNECTION_IGNORE;

    static {
        // The window is created when the class is initialized. A SingletonException shows a dialog
        // about the lock file and exits with status 1, and any other Throwable is printed to
        // stderr before exiting with status 1.
        try {
            synchronized(log) {
                if (instance == null) {
                    instance = new InstallerGUI();
                }

            }
        } catch (SingletonException e) {
            GuiUtils.showErrorMessage("Could Not Start the Application", "Could not delete: " + RuntimeUtilities.getLockFile(InstallerGUI.class) + ". This may happen if your computer hadn't been correctly shutdown. Please delete the file and try again.", null);
            System.exit(1);
        } catch (Throwable t) {
            System.err.println("ERROR: Installer could not be started. " + t.getMessage());
            t.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Steps run in a fixed order: splash, close handling, look and feel, session restore, API and
     * title, icons, interactive check, then content panel, wizard and layout. Each failure path
     * ends in System.exit(1).
     */
    private InstallerGUI() throws SingletonException {
        super(null);
        this.initProgress();
        SplashScreenManager.getInstance().setMessage("Checking architecture");
        // Reports the architecture step on the splash screen; the returned value is not used here.
        RuntimeUtilities.is64Bit();
        // The window listener decides. When the install mode forbids cancel, closing the window
        // does nothing.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                // A close request only leads to the cancel confirmation while the install mode
                // reports running; otherwise it is ignored.
                if (InstallerFactory.getInstance(InstallerGUI.this).getInstallMode().isRunning()) {
                    InstallerGUI.this.checkExistingInstance();
                }

            }
        });
        SplashScreenManager.getInstance().setMessage("Updating Look&Feel");
        // Reapplies the current look and feel to this frame's component tree.
        SwingUtilities.updateComponentTreeUI(this);

        // When an SSO token was saved, the auth session gets the token, the cookie token as its
        // password, the user name and, if present, the cookie rebuilt from its serialized string.
        // Any failure here is swallowed, so startup goes on without the restored values.
        if (RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.SSOToken) != null) {
            SplashScreenManager.getInstance().setMessage("Re-authenticating");
            try {
                this.getPanel().setToken(RuntimeUtilities.InstallerSetting.SSOToken.getValue());
                this.getPanel().setPassword(RuntimeUtilities.InstallerSetting.SSOCookieToken.getValue());
                this.getPanel().setUsername(RuntimeUtilities.InstallerSetting.UserName.getValue());
                String cookieStr = RuntimeUtilities.InstallerSetting.XiSSOCookieSTR.getValue();
                log.debug("cookie string from xic present: " + (cookieStr != null));
                if (cookieStr != null) {
                    Cookie cookie = CookieSerializer.deserialize(cookieStr);
                    this.getPanel().setCookie(cookie);
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            SplashScreenManager.getInstance().setMessage("Instantiating API");
            InstallerBaseAPI installerAPI = InstallerFactory.getInstance(this);
            installerAPI.setGuiCallback(this);
            InstallType installType = installerAPI.getInstallType2();
            SplashScreenManager.getInstance().setMessage("Instantiated " + installType.name());
            // The title key is built from the install type's name, so InstallType.Install looks up
            // INSTALL_INSTALLER_TITLE.
            DynamicLanguageBundleKey dynamicKey = new DynamicLanguageBundleKey(installType.name().toUpperCase() + "_INSTALLER_TITLE");
            if (installType != InstallType.Upgrade) {
                this.setTitleFromKey(dynamicKey, new Object[0]);
            } else {
                // Upgrade titles take the target version as their only format argument; the
                // factory result is cast to UpgraderAPI for this.
                this.setTitleFromKey(dynamicKey, new Object[]{((UpgraderAPI)InstallerFactory.getInstance(null)).getTargetVersion()});
            }

            // Captured after setTitleFromKey so that updateTitle has a fixed prefix to build on.
            this.baseTitle = this.getTitle();
            installerAPI.restoreInstallRoot();
        } catch (UnsatisfiedLinkError e) {
            log.error("Could not find all expected libraries.", e);
            StaticLanguageBundleKey titleKey = StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE;
            StaticLanguageBundleKey messageKey = StaticLanguageBundleKey.UNEXPECTED_ERROR_MSG;
            GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(titleKey, true), LocaleManager.getLocalizedString(messageKey, true, new Object[]{System.getProperty("LOG_FILE")}), null);
            System.exit(1);
        } catch (LocalizedException e) {
            log.error("Error instantiating InstallerAPI!.", e);
            // A LocalizedException that carries a message key supplies both title and message
            // keys, plus its arguments when it has any. Without one, the generic load-error keys
            // are used and the exception text is appended to the message.
            boolean isLocalized = e.getMessageKey() != null;
            LanguageBundleKey titleKey = isLocalized ? e.getMessageKey() : StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_TITLE;
            LanguageBundleKey messageKey = isLocalized ? e.getDetailKey() : StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_MSG;
            if (isLocalized) {
                Object[] args = new Object[0];
                if (e.getMessageArgs() != null && e.getMessageArgs().length > 0) {
                    args = e.getMessageArgs();
                    messageKey.setArgs(args);
                }

                GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(titleKey, true), LocaleManager.getLocalizedString(messageKey, true, args), null);
            } else {
                GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(titleKey, true), LocaleManager.getLocalizedString(messageKey, true, new Object[]{System.getProperty("LOG_FILE")}) + e.getMessage(), null);
            }

            System.exit(1);
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("There was an unexpected error: ", t);
            StaticLanguageBundleKey titleKey = StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_TITLE;
            StaticLanguageBundleKey messageKey = StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_MSG;
            GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(titleKey, true), LocaleManager.getLocalizedString(messageKey, true, new Object[]{System.getProperty("LOG_FILE")}), null);
            System.exit(1);
        }

        InstallerBaseAPI installerAPI = InstallerFactory.getInstance(null);
        // Uninstall and NetworkUnInstall use the uninstall icon set; every other type uses the
        // setup set. Setup icons are added only when the lookup returns one, so the list can hold
        // fewer than four images.
        if (installerAPI.getInstallType2() != InstallType.Uninstall && installerAPI.getInstallType2() != InstallType.NetworkUnInstall) {
            List<Image> icons = new ArrayList<>();
            ImageIcon icon = GuiUtils.getLocalizedIcon(ResourceKey.SetupWindowLogo16x16);
            if (icon != null) {
                icons.add(icon.getImage());
            }

            icon = GuiUtils.getLocalizedIcon(ResourceKey.SetupWindowLogo32x32);
            if (icon != null) {
                icons.add(icon.getImage());
            }

            icon = GuiUtils.getLocalizedIcon(ResourceKey.SetupWindowLogo64x64);
            if (icon != null) {
                icons.add(icon.getImage());
            }

            icon = GuiUtils.getLocalizedIcon(ResourceKey.SetupWindowLogo128x128);
            if (icon != null) {
                icons.add(icon.getImage());
            }

            this.setIconImages(icons);
        } else {
            List<Image> icons = new ArrayList<>();
            ImageIcon icon = GuiUtils.getLocalizedIcon(ResourceKey.UninstallWindowLogo16x16);
            icons.add(icon.getImage());
            icon = GuiUtils.getLocalizedIcon(ResourceKey.UninstallWindowLogo32x32);
            icons.add(icon.getImage());
            icon = GuiUtils.getLocalizedIcon(ResourceKey.UninstallWindowLogo64x64);
            icons.add(icon.getImage());
            icon = GuiUtils.getLocalizedIcon(ResourceKey.UninstallWindowLogo128x128);
            icons.add(icon.getImage());
            this.setIconImages(icons);
        }

        // Non-interactive runs cannot use this window. getInstance() still returns null here, so the
        // dialog has no parent.
        if (!installerAPI.isInteractive()) {
            GuiUtils.showErrorMessage(StaticLanguageBundleKey.NO_VALID_UPDATE_TITLE, StaticLanguageBundleKey.NO_VALID_UPDATE_MSG, getInstance());
            log.error(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_VALID_UPDATE_MSG, true));
            System.exit(1);
        }

        // The content panel must exist before buildLayout adds the button bar to it; the wizard
        // itself is placed in the centre later, by setupWizardPages.
        this.contentPanel = new ColoredPanel(new BorderLayout());
        this.contentPanel.setBorder(null);
        this.setContentPane(this.contentPanel);
        this.wizard = new WizardPanelContainer(this);
        this.buildLayout();
    }

    public static InstallerGUI getInstance() {
        return instance;
    }

    /**
     * True when the port read for the XIC class is positive.
     */
    public boolean isXicRunning() {
        return RuntimeUtilities.readXicPort(XIC.class) > 0;
    }

    private void buildLayout() {
        ColoredPanel buttonPanel = new ColoredPanel(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        buttonPanel.add(this.createButtonPanel(), "Center");
        buttonPanel.add(this.createFooter(), "West");
        this.contentPanel.add(buttonPanel, "Last");
    }

    private ColoredPanel createFooter() {
        HyperlinkPanel footer = new HyperlinkPanel(new FlowLayout(FlowLayout.LEFT));
        int iconSize = -2;
        int fontSize;
        switch (RuntimeUtilities.getWindowsDpiSetting()) {
            case Smaller:
            case Medium:
                fontSize = -2;
                break;
            default:
                fontSize = -1;
                break;
        }

        HtmlTextPane copyRight = new HtmlTextPane("text/html;charset=UTF-8", LocaleManager.getLocalizedString(StaticLanguageBundleKey.COPY_RIGHT, true, new Object[]{fontSize, RuntimeUtilities.YEAR_STRING}));
        copyRight.setBackground(footer.getBackground());
        copyRight.setOpaque(false);
        copyRight.addHyperlinkListener(footer);
        copyRight.setEditable(false);
        footer.add(copyRight);
        return footer;
    }

    private ColoredPanel createButtonPanel() {
        // Right alignment. Buttons appear left to right in the order they are
        // added below.
        ColoredPanel buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
        this.backButton = GuiUtils.createButton(StaticLanguageBundleKey.BACK_BUTTON, StaticLanguageBundleKey.BACK_BUTTON_MNEMONIC);
        this.backButton.setEnabled(false);
        this.backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                InstallerGUI.this.previous();
                InstallerGUI.this.showTooltip(InstallerGUI.this.backButton);
            }
        });
        this.nextButton = GuiUtils.createButton(StaticLanguageBundleKey.NEXT_BUTTON, StaticLanguageBundleKey.NEXT_BUTTON_MNEMONIC);
        this.nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                InstallerGUI.this.next();
                InstallerGUI.this.showTooltip(InstallerGUI.this.nextButton);
            }
        });
        this.cancelButton = GuiUtils.createButton(StaticLanguageBundleKey.CANCEL_BUTTON, StaticLanguageBundleKey.CANCEL_BUTTON_MNEMONIC);
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The confirm-and-exit check runs on a new non-daemon thread, not inside the
                // button's event handler.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        InstallerGUI.this.checkExistingInstance();
                    }
                };
                t.setDaemon(false);
                t.start();
            }
        });
        this.prefButton = GuiUtils.createButton(StaticLanguageBundleKey.PREF_BUTTON, StaticLanguageBundleKey.PREF_BUTTON_MNEMONIC);
        this.prefButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                InstallerGUI.this.showPreferences();
            }
        });
        // Add order gives the visible order left to right: Preferences, Back, Next, Cancel.
        buttonPanel.add(this.prefButton);
        buttonPanel.add(this.backButton);
        buttonPanel.add(this.nextButton);
        buttonPanel.add(this.cancelButton);
        this.prefButton.setFocusPainted(false);
        this.backButton.setFocusPainted(false);
        this.nextButton.setFocusPainted(false);
        this.cancelButton.setFocusPainted(false);
        return buttonPanel;
    }

    private void initProgress() {
        // Called only to make sure the splash manager exists before the constructor's first
        // setMessage.
        SplashScreenManager.getInstance();
    }

    private void showWindow() {
        // The splash closes first, then the first wizard panel is shown and the frame is packed,
        // made visible and centred.
        SplashScreenManager.getInstance().closeSplash();
        this.bringToFront();
        this.wizard.showFirstPanel();
        this.pack();
        this.setVisible(true);
        InstallerBaseAPI instance = InstallerFactory.getInstance(this);
        GuiUtils.centerOnScreen(this);
        // A fresh install starts the latest-version check. An upgrade with a missing payload opens
        // the internet connection helper at once; otherwise the connection check runs on its own
        // thread so the window is not held up.
        if (instance.getInstallType2().equals(InstallType.Install)) {
            new CheckForLatestSWVersion(this);
        } else if (instance.getInstallType2().equals(InstallType.Upgrade)) {
            if (instance.isPayloadMissing()) {
                new InternetConnectionHelper(getInstance(), true);
            } else {
                Thread t = new Thread("NonBlockingDetectInternetConnection") {
                    @Override
                    public void run() {
                        InternetConnectionChecker.getInstance().checkInternetConnection();
                    }
                };
                t.start();
            }
        }

    }

    /**
     * Must run after construction: it fills the wizard, then updates header and buttons from the
     * first panel before the window is shown. A failure to load the panels shows the load-error
     * dialog and exits with status 1.
     */
    public void initialize() {
        try {
            this.setupWizardPages();
        } catch (LocalizedException e) {
            StaticLanguageBundleKey titleKey = StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_TITLE;
            StaticLanguageBundleKey messageKey = StaticLanguageBundleKey.ERROR_LOADING_INSTALL_DATA_MSG;
            GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(titleKey, true), LocaleManager.getLocalizedString(messageKey, true, new Object[]{System.getProperty("LOG_FILE")}), this);
            System.exit(1);
        }

        this.updateSidePanel();
        this.updateButtons();
        this.setPreferredSize(GuiUtils.getDialogSize());
        this.setMinimumSize(GuiUtils.getDialogSize());
        this.setResizable(true);
        this.showWindow();
        // Centred again after showWindow, using the preferred and minimum size set just above from
        // GuiUtils.getDialogSize().
        GuiUtils.centerOnScreen(this);
        this.updateTitle();
    }

    /**
     * Briefly sets always-on-top and then clears it, which raises the window above others without
     * keeping it pinned. Runs later on the event thread.
     */
    private void bringToFront() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                InstallerGUI.this.setAlwaysOnTop(true);
                InstallerGUI.this.toFront();
                InstallerGUI.this.repaint();
                InstallerGUI.this.requestFocus();
                InstallerGUI.this.setAlwaysOnTop(false);
            }
        });
    }

    @Override
    public void checkExistingInstance() {
        // Only InstallType.Uninstall gets the uninstall wording from getTitleKey and
        // getMessageKey; every other type gets the install wording. On Yes, the current panel is
        // deactivated and the process exits with the UserAbort ordinal as its status.
        if (GuiUtils.confirmYesNo(getInstance(), this.getTitleKey(), this.getMessageKey())) {
            this.wizard.getCurrentPanel().deactivate();
            System.exit(ExitCode.UserAbort.ordinal());
        }

    }

    @Override
    protected LanguageBundleKey getTitleKey() {
        return InstallerFactory.getInstance(null).getInstallType2() == InstallType.Uninstall ? StaticLanguageBundleKey.CANCEL_UNINSTALL_TITLE : StaticLanguageBundleKey.CANCEL_INSTALL_TITLE;
    }

    @Override
    protected LanguageBundleKey getMessageKey() {
        return InstallerFactory.getInstance(null).getInstallType2() == InstallType.Uninstall ? StaticLanguageBundleKey.CANCEL_UNINSTALL_MSG : StaticLanguageBundleKey.CANCEL_INSTALL_MSG;
    }

    private void showTooltip(JButton jbutton) {
        // The shared tooltip dismiss delay is set to the current panel's getDefaultWidth value
        // before the tooltip is triggered.
        ToolTipManager.sharedInstance().setDismissDelay(this.wizard.getCurrentPanel().getDefaultWidth());
        // A synthetic move at (0,0) makes ToolTipManager show the
        // button's tooltip.
        MouseEvent event = new MouseEvent(jbutton, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 0, 0, 0, false);
        ToolTipManager.sharedInstance().mouseMoved(event);
    }

    /**
     * Each of the four buttons is shown, labelled, given a mnemonic and a tooltip from the current
     * panel's keys when that panel enables it, and hidden otherwise. Enabled state is left to the
     * setNextEnabled style callbacks.
     */
    public void updateButtons() {
        if (this.wizard.getCurrentPanel().isNextButtonEnabled()) {
            this.nextButton.setText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getNextButtonKey(), true));
            GuiUtils.setMnemonicFromKey(this.nextButton, this.wizard.getCurrentPanel().getNextButtonMnemonicKey());

            this.nextButton.setToolTipText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getNextButtonTooltipKey(), false));
            this.nextButton.setVisible(true);
        } else {
            this.nextButton.setVisible(false);
        }

        if (this.wizard.getCurrentPanel().isBackButtonEnabled()) {
            this.backButton.setText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getBackButtonKey(), true));
            GuiUtils.setMnemonicFromKey(this.backButton, this.wizard.getCurrentPanel().getBackButtonMnemonicKey());

            this.backButton.setToolTipText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getBackButtonTooltipKey(), false));
            this.backButton.setVisible(true);
        } else {
            this.backButton.setVisible(false);
        }

        if (this.wizard.getCurrentPanel().isCancelButtonEnabled()) {
            this.cancelButton.setText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getCancelButtonKey(), true));
            GuiUtils.setMnemonicFromKey(this.cancelButton, this.wizard.getCurrentPanel().getCancelButtonMnemonicKey());

            this.cancelButton.setToolTipText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getCancelButtonTooltipKey(), false));
            this.cancelButton.setVisible(true);
        } else {
            this.cancelButton.setVisible(false);
        }

        if (this.wizard.getCurrentPanel().isPreferenceButtonEnabled()) {
            this.prefButton.setText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getPreferenceButtonKey(), true));
            GuiUtils.setMnemonicFromKey(this.prefButton, this.wizard.getCurrentPanel().getPreferenceButtonMnemonicKey());

            this.prefButton.setToolTipText(LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getPreferenceButtonTooltipKey(), false));
            this.prefButton.setVisible(true);
        } else {
            this.prefButton.setVisible(false);
        }

    }

    /**
     * With a selected package, the panel title key gets the package name stripped of HTML and the
     * version as arguments; without one, only the version. The result is stripped again and
     * appended, so a base title "Setup" and a panel title "Destination" give "Setup -
     * Destination". A null panel title leaves just the base title.
     */
    private void updateTitle() {
        Object currentPanelTitle = null;
        InstallerBaseAPI instance = InstallerFactory.getInstance(this);
        String name;
        if (instance.getSelectedPackage2() != null) {
            name = TextTimeVersionUtils.stripHtml(instance.getSelectedPackage2().getName());
            name = LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getTitleKey(), false, new Object[]{name, instance.getVersion2()});
        } else {
            name = LocaleManager.getLocalizedString(this.wizard.getCurrentPanel().getTitleKey(), false, new Object[]{instance.getVersion2()});
        }

        // The header exists only after the first updateSidePanel call, so the first call from
        // initialize skips this.
        if (this.headerPanel != null) {
            this.headerPanel.setTitles(this.wizard.getCurrentPanel().getTitleKey(), this.wizard.getCurrentPanel().getTitleMessageKey());
        }

        if (name != null) {
            name = TextTimeVersionUtils.stripHtml(name);
            this.setTitle(this.baseTitle + " - " + name);
        } else {
            this.setTitle(this.baseTitle);
        }

    }

    private void setupWizardPages() throws LocalizedException {
        SplashScreenManager.getInstance().setMessage("Setting up Wizard Pages");
        // The wizard goes into the centre of the content panel before any panels are added to it.
        this.contentPanel.add(this.wizard, "Center");
        List<BasePanel> list = PanelFactory.createPanels(this);
        PanelFactory.getPackagesPanel();
        Iterator<BasePanel> it = list.iterator();

        while(it.hasNext()) {
            this.wizard.addPanel(it.next());
        }

        SplashScreenManager.getInstance().setMessage("Initializing products");
        this.initProducts();
        // Resuming from a partial download skips the product and package panels.
        if (InstallerFactory.getInstance(null).hasDownloadRecord()) {
            this.skipProductAndPackage();
            log.debug("Skip Panels with install from the Partially Downloaded Image.");
        }

    }

    /**
     * Skips the fixed set of default panels. Product and package panels are touched only when
     * PanelFactory created them; showDefaultPanels undoes the same set.
     */
    public void skipDefaultPanels() {
        this.wizard.setPanelSkipped("EULAPanel_Install", true);
        if (PanelFactory.getProductsPanel() != null) {
            this.wizard.setPanelSkipped("ProductPanel_Install", true);
        }

        if (PanelFactory.getPackagesPanel() != null) {
            this.wizard.setPanelSkipped("PackagePanel_Install", true);
        }

        this.wizard.setPanelSkipped("ModulesPanel_Install", true);
        this.wizard.setPanelSkipped("DestinationPanel_Install", true);
    }

    public void showDefaultPanels() {
        this.wizard.setPanelSkipped("EULAPanel_Install", false);
        if (PanelFactory.getProductsPanel() != null) {
            this.wizard.setPanelSkipped("ProductPanel_Install", false);
        }

        if (PanelFactory.getPackagesPanel() != null) {
            this.wizard.setPanelSkipped("PackagePanel_Install", false);
        }

        this.wizard.setPanelSkipped("ModulesPanel_Install", false);
        this.wizard.setPanelSkipped("DestinationPanel_Install", false);
    }

    public void skipEulaAndDestination() {
        this.wizard.setPanelSkipped("EULAPanel_Install", true);
        this.wizard.setPanelSkipped("DestinationPanel_Install", true);
    }

    public void skipProductAndPackage() {
        if (PanelFactory.getProductsPanel() != null) {
            this.wizard.setPanelSkipped("ProductPanel_Install", true);
        }

        if (PanelFactory.getPackagesPanel() != null) {
            this.wizard.setPanelSkipped("PackagePanel_Install", true);
        }

    }

    /**
     * Runs only when a products panel exists. The package panel is skipped when the mode's product
     * has exactly one package, and then the modules panel is checked again.
     */
    public void initProducts() {
        if (PanelFactory.getProductsPanel() != null) {
            Product product = InstallerFactory.getInstance(null).getInstallMode().getProduct();
            boolean singlePackageProduct = product.getPackages().size() == 1;
            log.debug("Selected product: " + product.getRefKey() + " package selected: " + product.getSelectedPackage().getRefKey() + " Hide Package Panel: " + singlePackageProduct);
            this.wizard.setPanelSkipped("PackagePanel_Install", singlePackageProduct);
            this.updateModulesPanel();
        }

    }

    public void updateModulesPanel() {
        // Stays true while every visible module and its visible scripts are read-only.
        boolean noSelection = true;
        // Hidden modules are ignored. A visible editable module ends the search at once; for a
        // visible read-only module, its post-install scripts and then its pre-install scripts are
        // checked for one that is visible and editable.
        for (IDataEltDecorator module : InstallerFactory.getInstance(null).getInstallData().getSelectedPackage().getAllModules()) {
            if (!module.isVisible()) {
                continue;
            }

            if (!module.isReadOnly()) {
                noSelection = false;
                break;
            }

            // The decorated element is cast to Module to reach its script lists.
            for (IDataEltDecorator script : (List<IDataEltDecorator>) ((com.ellarel.installer.data.Module) module.getElement())
                    .getPostInstallScriptsToExecute()) {
                if (script.isVisible() && !script.isReadOnly()) {
                    noSelection = false;
                    break;
                }
            }

            if (noSelection) {
                for (IDataEltDecorator scriptPreRO : (List<IDataEltDecorator>) ((com.ellarel.installer.data.Module) module.getElement())
                        .getPreInstallScriptsToExecute()) {
                    if (!scriptPreRO.isVisible() || scriptPreRO.isReadOnly()) {
                        continue;
                    }

                    noSelection = false;
                    break;
                }
            }

            // Stops at the first module that offers something to change. For example, a hidden
            // module followed by a read-only module with one visible editable post-install script
            // sets this to false and shows the panel.
            if (!noSelection) {
                break;
            }
        }

        this.wizard.setPanelSkipped("ModulesPanel_Install", noSelection);
    }

    /**
     * The header is created once and then only added or removed. It is shown only while the
     * current panel asks for it.
     */
    private void updateSidePanel() {
        if (this.headerPanel == null) {
            this.headerPanel = new HeaderPanel();
        }

        if (this.wizard.getCurrentPanel().isHeaderShown()) {
            this.contentPanel.add(this.headerPanel, "First");
        } else {
            this.contentPanel.remove(this.headerPanel);
        }

        // Refreshes the content panel after the header is added or removed so the layout reflects
        // the change.
        this.contentPanel.updateUI();
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        this.nextButton.setEnabled(enabled);
    }

    @Override
    public void setPreviousEnabled(boolean enabled) {
        this.backButton.setEnabled(enabled);
    }

    @Override
    public void setFinishEnabled(boolean enabled) {
        // The finish state is shown on the Cancel button; there is no separate finish button.
        this.cancelButton.setEnabled(enabled);
    }

    @Override
    public void previous() {
        // The panel change comes first so the header, buttons and title that follow read the new
        // current panel.
        this.wizard.showPreviousPanel();
        this.updateSidePanel();
        this.updateButtons();
        this.updateTitle();
    }

    @Override
    public void next() {
        this.wizard.showNextPanel();
        this.updateSidePanel();
        this.updateButtons();
        this.updateTitle();
    }

    /**
     * Only redisplays the current panel on the event thread and refreshes the layout; it does not
     * move through the wizard.
     */
    @Override
    public void finish() {
        log.info("refresh current wizard panel" + this.wizard.getCurrentPanel().getRefKey2());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                InstallerGUI.this.wizard.showCurrentPanel();
                InstallerGUI.this.contentPanel.updateUI();
            }
        });
    }

    /**
     * Opens the preferences dialog centred on screen; it is packed again after centring.
     */
    public void showPreferences() {
        log.debug("Set preferences");
        PreferenceSettingsDialog prefSettings = new PreferenceSettingsDialog(this);
        prefSettings.pack();
        GuiUtils.centerOnScreen(prefSettings);
        prefSettings.pack();
        prefSettings.setVisible(true);
    }

    public JButton getBackButton() {
        return this.backButton;
    }

    public void setBackButton(JButton backButton) {
        this.backButton = backButton;
    }

    public JButton getNextButton() {
        return this.nextButton;
    }

    public void setNextButton(JButton nextButton) {
        this.nextButton = nextButton;
    }

    public JButton getCancelButton() {
        return this.cancelButton;
    }

    public void setCancelButton(JButton cancelButton) {
        this.cancelButton = cancelButton;
    }

    @Override
    protected LanguageBundleKey getCancelKey() {
        // Title key for the dialog shown when another installer instance is already running.
        return StaticLanguageBundleKey.SINGLETON_INSTALLER_TITLE;
    }

    @Override
    protected LanguageBundleKey getExitKey() {
        return StaticLanguageBundleKey.SINGLETON_INSTALLER_MSG;
    }

    /**
     * Sends a greeting to the instance listening on xicPort. If that fails, this instance just
     * carries on. If it works, the single-instance dialog is shown without a parent and the
     * process exits with the SingletonInstaller ordinal.
     */
    @Override
    protected void notifyExistingInstance(int xicPort) {
        try {
            RuntimeUtilities.sendXicMessage("HELLO", xicPort);
        } catch (IOException e) {
            log.debug("Could not talk to the other instance, will resume normal operation.", e);
            return;
        }

        GuiUtils.showErrorMessage(this.getCancelKey(), this.getExitKey(), (Window)null);
        System.exit(ExitCode.SingletonInstaller.ordinal());
    }

    @Override
    protected void handleMessage(String msg) {
    }

    @Override
    public LanguageBundleKey getNextKey(boolean isNetWorkFailed) {
        return (LanguageBundleKey)(!isNetWorkFailed ? StaticLanguageBundleKey.INSTALLER_NO_INTERNET_CONNECTION : this.noInternetKey);
    }

    public void setNoInternetKey(LanguageBundleKey noInternetKey) {
        this.noInternetKey = noInternetKey;
    }

    public void resetNoInternetKey() {
        this.noInternetKey = StaticLanguageBundleKey.NO_INTERNET_CONNECTION_IGNORE;
    }

    /**
     * Returns the same key whatever the argument; getFinishKey below does the same.
     */
    @Override
    public LanguageBundleKey getBackKey(boolean backButtonPressed) {
        return StaticLanguageBundleKey.CANCEL_INSTALL_TITLE;
    }

    @Override
    public LanguageBundleKey getFinishKey(boolean cancelButtonPressed) {
        return StaticLanguageBundleKey.CANCEL_INSTALL_MSG;
    }

    /**
     * The session the constructor fills with the restored token, user name and cookie.
     */
    @Override
    public AuthSession getPanel() {
        return Authenticator2.getInstance();
    }

    /**
     * Forwards each line of progress text to the splash screen message.
     */
    @Override
    public void printLine(String input) {
        SplashScreenManager.getInstance().setMessage(input);
    }
}
