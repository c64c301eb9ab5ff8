/*
 * Lets the user choose a direct connection, auto-detected (browser) settings or a manual proxy,
 * and test that choice. Manual host, port, user and password fields sit in a collapsible panel,
 * and radio-button listeners keep proxyMode in step with the selection. Pressing the test button
 * starts a plain thread, which builds a ProxyConfig, starts a ConnectionTestWorker and waits on
 * the shared lock until the worker is done. It then records the result in connected and either
 * closes the dialog or shows an error. Callers show the dialog modally and read isConnected()
 * afterwards.
 */
package com.ellarel.installer.gui.internetsettings;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.net.InternetConnectionChecker;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import collapsible.CollapsibleBorder;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ProxySettingsDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    InstallerFrame parent;
    private ColoredPanel connectionPanel;
    private JTextField hostField;
    private JTextField portField;
    private JPasswordField passwordField;
    private JTextField userField;
    /**
     * Starts from the stored setting and is later overwritten by the radio listeners and by the
     * manual preselection in createConnectionPanel.
     */
    private InstallConsts.ConnectionMode proxyMode = RuntimeUtilities.getProxySetting();
    /**
     * Shared with ConnectionTestWorker: its done() calls notifyAll on this object, waking the wait
     * in runConnectionTest.
     */
    private final Object lock = new Object();
    /**
     * Saved so the wait cursor set by the test button can be reverted once the test ends.
     */
    private Cursor defaultCursor;
    /**
     * False until a test completes, and rewritten after each test.
     */
    private boolean connected;

    public ProxySettingsDialog(InstallerFrame parent) {
        this(parent, null);
    }

    public ProxySettingsDialog(InstallerFrame parent, String warningMessage) {
        super(parent, true);
        this.parent = parent;
        defaultCursor = getCursor();
        setIconImages(InstallerFrame.getDefaultIconImages());
        setTitle(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHANGE_CONNECTION_SETTINGS, true));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        ColoredPanel p = new ColoredPanel(new BorderLayout(10, 10));

        // With a null warning message, no warning strip is added above the options.
        if (warningMessage != null) {
            ColoredPanel warnPane = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
            JLabel iconLabel = new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.WarningIcon));
            warnPane.add(iconLabel);
            JLabel msgLabel = new JLabel(warningMessage);
            warnPane.add(msgLabel);
            warnPane.setBorder(BorderFactory.createEmptyBorder(15, 10, 5, 10));
            p.add(warnPane, BorderLayout.PAGE_START);
        }

        // Must run before the panel is added below, because it assigns connectionPanel and,
        // through createProxyFieldsPanel, the text fields that runConnectionTest reads.
        createConnectionPanel();

        setContentPane(p);
        p.add(connectionPanel, BorderLayout.WEST);
        p.add(createButtonPanel(), BorderLayout.PAGE_END);
    }

    private ColoredPanel createButtonPanel() {
        ColoredPanel p = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));

        final JButton changeBtn = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHANGE_CONNECTION_SETTINGS, true));
        changeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                changeBtn.setEnabled(false);
                if (!connectionPanel.isVisible()) {
                    connectionPanel.setVisible(true);
                    connectionPanel.updateUI();
                    pack();
                }
            }
        });

        final JButton cancelBtn = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANCEL_BUTTON, true));
        final JButton testBtn = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_TEST, true));
        testBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The test starts only when the dialog has a parent frame; opened from main with a
                // null parent, pressing this button starts nothing.
                if (parent != null) {
                    // show the progress dialog and start the check
                    new Thread() {
                        @Override
                        public void run() {
                            runConnectionTest(testBtn, changeBtn, cancelBtn);
                        }
                    }.start();
                }
            }
        });
        p.add(testBtn);

        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose(); // If the cancel button is clicked, close the connection dialog.
            }
        });

        p.add(cancelBtn);
        return p;
    }

    private void runConnectionTest(JButton... buttons) {
        // Converts the password field's char[] into a String for ProxyConfig.
        final String password = String.valueOf(passwordField.getPassword());
        LogUtils.getLogger("com.ellarel.installer.gui.internetsettings.ProxySettingsDialog").debug("internet setting option is " + proxyMode.toString());
        // Records the chosen mode's label as a system property under the ProxySetting key.
        System.setProperty(RuntimeUtilities.InstallerSetting.ProxySetting.getKey(), proxyMode.getLabel());
        // All four fields are passed whatever the mode. The worker uses them only for
        // CustomSetting, resets the proxy for DirectConnect, and auto-detects for any other mode.
        ProxyConfig cfg = new ProxyConfig(hostField.getText(), portField.getText(), userField.getText(), password, proxyMode);
        // The constructor disables the buttons and starts the worker. Passing this dialog lets
        // done() hide it on success, and passing lock lets done() wake the loop below.
        ConnectionTestWorker ctw = new ConnectionTestWorker(parent, this, cfg, true, lock, buttons);
        //Wait for the internet connection test to finish
        synchronized (lock) {
            // The 100 ms timeout makes the loop recheck isDone() even if notifyAll fired before
            // wait began. Interrupts are ignored, so the loop keeps waiting until the worker is
            // done.
            while (!ctw.isDone()) {
                try {
                    lock.wait(100);
                } catch (InterruptedException ex) {
                    //ignore
                }
            }
        }
        // The result is read from the shared InternetConnectionChecker instance, not from the
        // worker.
        connected = InternetConnectionChecker.getInstance().isConnected();

        setCursor(defaultCursor);

        switch (proxyMode) {
            // Only in browser mode are the fields refreshed from the stored settings after a
            // successful test; the other modes leave them as typed.
            case BrowserSetting:
                //Show the auto-detected proxy settings
                if (connected) {
                    hostField.setText(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyServer));
                    portField.setText(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPort));
                    userField.setText(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyUser));
                    passwordField.setText(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPwd));
                }
                break;
        }
        if (connected) {
            // When connected, the worker's done() has already hidden this dialog. Disposing it
            // here still leaves connected readable through isConnected().
            dispose();
        } else {
            // If a proxy URL is set, the error text includes it through the HTTP failure message;
            // otherwise the generic failure message is shown. In both cases the owner frame is the
            // message parent.
            if (InternetConnectionChecker.getInstance().getProxyUrl() != null) {
                final String message = LocaleManager.getLocalizedString(
                        StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_HTTP_MSG, true, InternetConnectionChecker.getInstance().getProxyUrl());
                GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_TITLE, true), message, getOwner());
            } else {
                GuiUtils.showErrorMessage(StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_TITLE, StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_MSG, getOwner());
            }
        }
    }

    /**
     * Returns true if the connection settings are valid (ie. can connect to a test server with the given settings).
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Creates a panel with the connection options (direct/auto/manual). If the Proxy
     * settings are manually set a text fields will appear for each Proxy
     * setting.
     */
    private void createConnectionPanel() {

        connectionPanel = new ColoredPanel(new GridBagLayout());
        connectionPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CONNECTION_SETTINGS, true)));

        // equals is called on this value for each mode, so the stored setting must not be null
        // here. A label that matches no mode leaves all three buttons unselected.
        String proxySetting = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxySetting);

        int row = 0;
        Border padding = BorderFactory.createEmptyBorder(0, 8, 0, 0);
        final JRadioButton directButton = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECT_CONNECTION, true));
        directButton.setBorder(padding);
        directButton.setBackground(getBackground());
        directButton.setOpaque(false);
        directButton.setFocusPainted(false);
        directButton.setSelected(proxySetting.equals(InstallConsts.ConnectionMode.DirectConnect.getLabel()));
        connectionPanel.add(directButton, createConstraints(row++));

        final JRadioButton browserButton = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION, true));
        browserButton.setSelected(proxySetting.equals(InstallConsts.ConnectionMode.BrowserSetting.getLabel()));
        browserButton.setBorder(padding);
        browserButton.setBackground(getBackground());
        browserButton.setOpaque(false);
        browserButton.setFocusPainted(false);

        // Puts the browser option and an info icon in one row; the icon's tooltip text depends on
        // whether the platform is Windows.
        ColoredPanel browserSettingsPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        browserSettingsPanel.add(browserButton);
        JLabel iconOnlyBtn = new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.Info16x16));
        if (RuntimeUtilities.IS_WINDOWS) {
            iconOnlyBtn.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION_TOOLTIP_WIN, true));
        } else {
            iconOnlyBtn.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION_TOOLTIP_LIN, true));
        }
        browserSettingsPanel.add(iconOnlyBtn);
        GridBagConstraints gbc = createConstraints(row++);
        // A left inset of 0 plus the FlowLayout's leading 10-pixel gap lines this row up with the
        // others, which use a 10-pixel inset.
        gbc.insets = new Insets(10, 0, 0, 10);

        connectionPanel.add(browserSettingsPanel, gbc);

        // Built before the border because the CollapsibleBorder is given this panel through
        // setPanel.
        final ColoredPanel proxySettings = createProxyFieldsPanel();
        final JRadioButton manualButton = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.MANUAL_CONNECTION, true));
        boolean manualConfig = proxySetting.equals(InstallConsts.ConnectionMode.CustomSetting.getLabel());
        manualButton.setSelected(manualConfig);
        manualButton.setBackground(getBackground());
        manualButton.setFocusPainted(false);

        // Add a separate collapsible box for the manual options and associate it with the manualButton radio button:
        final CollapsibleBorder border = new CollapsibleBorder(manualButton, BorderFactory.createTitledBorder(""));
        border.setExpanded(manualConfig);
        proxySettings.setBorder(border);
        border.setPanel(proxySettings);

        GridBagConstraints gbc3 = createConstraints(row++);
        connectionPanel.add(proxySettings, gbc3);

        // Keeps proxyMode consistent with a preselected manual button, even if getProxySetting
        // reported something else.
        if (manualConfig) {
            proxyMode = InstallConsts.ConnectionMode.CustomSetting;
        }

        // Grouping makes the three modes mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(manualButton);
        group.add(browserButton);
        group.add(directButton);

        // Selecting direct or browser collapses the manual fields; the manual listener only sets
        // the mode and redraws, without changing the expanded state.
        final ActionListener directConnActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                border.setExpanded(false);
                proxyMode = InstallConsts.ConnectionMode.DirectConnect;
                proxySettings.updateUI(); // redraw the panel
            }
        };

        final ActionListener browserSettingsActionListener = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        border.setExpanded(false);
                        proxyMode = InstallConsts.ConnectionMode.BrowserSetting;
                        proxySettings.updateUI(); // redraw the panel
                    }
            };

        final ActionListener manualConnActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proxyMode = InstallConsts.ConnectionMode.CustomSetting;
                proxySettings.updateUI(); // redraw the panel
            }
        };
        browserButton.addActionListener(browserSettingsActionListener);
        directButton.addActionListener(directConnActionListener);
        manualButton.addActionListener(manualConnActionListener);
    }

    /**
     * Create a panel with proxy fields
     *
     * @return the panel with the proxy labels and text fields
     */
    private ColoredPanel createProxyFieldsPanel() {
        // Labels fill column 0 in rows 0 to 3, fields fill column 1 in the same rows, and row 4
        // holds a 5-pixel strut.
        ColoredPanel proxyFieldsPanel = new ColoredPanel(new GridBagLayout());

        int row = 0;
        GridBagConstraints gbc = createConstraints(row++);
        proxyFieldsPanel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_HOST, true)), gbc);
        proxyFieldsPanel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_PORT, true)), createConstraints(row++));
        proxyFieldsPanel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_USER, true)), createConstraints(row++));
        JLabel passwordLabel = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_PASS, true));
        GridBagConstraints gbcPass = createConstraints(row++);
        // The large vertical weight gives the password row any extra height in the panel.
        gbcPass.weighty = 10;
        proxyFieldsPanel.add(passwordLabel, gbcPass);

        // Add the text fields with the proxy settings:
        String proxyServer = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyServer);
        String proxyPort = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPort);
        String proxyUser = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyUser);
        String proxyPass = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPwd);

        // Reset so each field lands in the same row as its label.
        row = 0;
        // Each field is prefilled with the stored value, and a null value leaves it empty; 20
        // columns sets the preferred width.
        hostField = new JTextField(proxyServer, 20);
        GridBagConstraints gbc1 = createConstraints(row++);
        gbc1.gridx = 1;
        proxyFieldsPanel.add(hostField, gbc1);
        portField = new JTextField(proxyPort, 20);
        GridBagConstraints gbc2 = createConstraints(row++);
        gbc2.gridx = 1;
        proxyFieldsPanel.add(portField, gbc2);
        userField = new JTextField(proxyUser, 20);
        GridBagConstraints gbc3 = createConstraints(row++);
        gbc3.gridx = 1;
        proxyFieldsPanel.add(userField, gbc3);
        passwordField = new JPasswordField(proxyPass, 20);
        GridBagConstraints gbc4 = createConstraints(row++);
        gbc4.gridx = 1;
        proxyFieldsPanel.add(passwordField, gbc4);

        GridBagConstraints gbc5 = createConstraints(row++);
        proxyFieldsPanel.add(Box.createVerticalStrut(5), gbc5);

        return proxyFieldsPanel;
    }

    /**
     * Identical to the layout helper in ConnectionFailedDialog: one column stretched horizontally,
     * with a 10-pixel top, left and right inset.
     */
    private static GridBagConstraints createConstraints(int y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.ipady = 0;
        gbc.weightx = 0.5;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(10, 10, 0, 10);
        gbc.gridx = 0;
        gbc.gridy = y;
        return gbc;
    }

    /**
     * Shows the dialog on its own.
     */
    public static void main(String[] args) {
        // With no parent frame the options can be viewed, but the test button starts no test.
        ProxySettingsDialog dlg = new ProxySettingsDialog(null);
        dlg.pack();
        GuiUtils.centerOnScreen(dlg);
        dlg.setVisible(true);
    }

}
