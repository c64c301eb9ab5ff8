/*
 * Shows a modal warning after a failed internet connectivity check and offers three ways out:
 * retry, change the connection settings, or ignore/abort. Retry starts a ConnectionTestWorker with
 * the stored proxy settings; when the worker finds a connection, it calls setVisible(false), which
 * disposes this dialog. Change settings opens the reusable ProxySettingsDialog modally and closes
 * this dialog if that dialog's own test succeeded. Callers open the dialog with setVisible(true),
 * which blocks until it closes, and then read isIgnored() and isSettingsSaved().
 */
package com.ellarel.installer.gui.internetsettings;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.ColoredPanel;

import app.net.InternetConnectionChecker;

import app.resources.GuiUtils;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The dialog displayed when the internet connection failed, offering to retry,
 * change the connection settings, or ignore/abort.
 *
 */
public class ConnectionFailedDialog extends JDialog {

    private static final long serialVersionUID = -8727419964083881534L;

    private ProxySettingsDialog proxySettingsDialog;
    final InstallerFrame parent;
    private JButton ignoreOrAbortButton;
    private JButton retryButton;
    private JButton changeSettingsButton;
    private boolean ignored = false;
    private boolean ignorable = false;
    private JLabel messageLabel;
    private final LanguageBundleKey abortTitleKey;
    private final LanguageBundleKey abortMessageKey;
    private boolean settingsSaved = false;

    public ConnectionFailedDialog(InstallerFrame parent, boolean ignorable) {
        // The message key comes from parent.getNextKey(ignorable), and the abort confirmation
        // title and text keys come from getBackKey and getFinishKey.
        this(parent, ignorable, parent.getNextKey(ignorable), parent.getBackKey(ignorable), parent.getFinishKey(ignorable));
    }

    public ConnectionFailedDialog(InstallerFrame parent, boolean ignorable, LanguageBundleKey customMessage, LanguageBundleKey abortTitleKey, LanguageBundleKey abortMessageKey) {
        super(parent, true);
        this.parent = parent;
        this.ignorable = ignorable;
        this.abortTitleKey = abortTitleKey;
        this.abortMessageKey = abortMessageKey;
        // Created once and shown again on each press of change settings, so its fields keep what
        // was entered on earlier visits.
        this.proxySettingsDialog = new ProxySettingsDialog(parent);

        setIconImages(InstallerFrame.getDefaultIconImages());
        setTitle(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_TITLE, true));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Without a connection, closing goes through abortInstall, which only asks for
                // confirmation when the dialog is not ignorable. A window close never sets
                // ignored.
                if (!InternetConnectionChecker.getInstance().isConnected()) {
                    abortInstall();
                } else {
                    dispose();
                }
            }
        });
        setResizable(false);
        setContentPane(new ColoredPanel(new GridBagLayout()));
        messageLabel = new JLabel(LocaleManager.getLocalizedString(customMessage, true),
                UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEFT);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 10));

        int row = 0;
        // Single column: message in row 0, buttons in row 1, glue in row 2.
        add(messageLabel, createConstraints(row++));
        add(createButtonPanel(), createConstraints(row++));
        add(Box.createVerticalGlue(), createConstraints(row++));
    }

    public void close() {
        dispose();
    }

    @Override
    public void setVisible(final boolean fVisible) {
        if (fVisible) {
            // Reset on every show, so an Ignore from an earlier showing does not carry over.
            ignored = false;
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog(fVisible);
            } else {
                try {
                    // showDialog must run on the event thread. invokeAndWait also blocks the
                    // calling thread until the modal dialog closes, so that caller can read the
                    // result flags right after this returns. Both exceptions are swallowed, and
                    // the flags then keep their last values.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(fVisible);
                        }
                    });
                } catch (InvocationTargetException | InterruptedException ex) {
                    // ignore
                }
            }
        } else {
            // Hiding disposes the dialog; ConnectionTestWorker.done relies on this when a retry
            // succeeds.
            ConnectionFailedDialog.this.dispose();
        }
    }

    private void showDialog(boolean visible) {
        if (visible) {
            // Packing first gives the dialog its final size, so centering uses real dimensions.
            pack();
            GuiUtils.centerOnScreen(ConnectionFailedDialog.this);
        }
        super.setVisible(visible);
    }

    private ColoredPanel createButtonPanel() {
        ColoredPanel p = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));

        retryButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.TRY_AGAIN, true));
        retryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                retryButton.setEnabled(false);
                changeSettingsButton.setEnabled(false);
                ignoreOrAbortButton.setEnabled(false);
                // A null proxy config makes the worker apply the stored proxy settings or
                // auto-detect. The worker calls execute() itself, so no reference is kept, and its
                // done() re-enables these three buttons.
                new ConnectionTestWorker(parent, ConnectionFailedDialog.this, false, new JButton[]{ignoreOrAbortButton, changeSettingsButton, retryButton});
            }
        });
        p.add(retryButton);

        changeSettingsButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHANGE_CONNECTION_SETTINGS, true));
        changeSettingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                proxySettingsDialog.pack();
                GuiUtils.centerOnScreen(proxySettingsDialog);
                proxySettingsDialog.pack();
                // The proxy dialog is modal, so this blocks until it closes; isConnected() then
                // reflects the last test run there, or false if none was run.
                proxySettingsDialog.setVisible(true);
                settingsSaved = proxySettingsDialog.isConnected();
                if (settingsSaved) {
                    dispose();
                }
            }
        });

        p.add(changeSettingsButton);
        String btnLabel = ignorable ? LocaleManager.getLocalizedString(StaticLanguageBundleKey.IGNORE, true)
                : LocaleManager.getLocalizedString(StaticLanguageBundleKey.ABORT, true);
        ignoreOrAbortButton = new JButton(btnLabel);
        ignoreOrAbortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // ignored is set before dispose so the blocked caller sees it once setVisible
                // returns.
                if (ignorable) {
                    ignored = true;
                    dispose();
                } else {
                    abortInstall();
                }
            }
        });
        p.add(ignoreOrAbortButton);

        return p;
    }

    public boolean isSettingsSaved() {
        return settingsSaved;
    }

    public boolean isIgnored() {
        return ignored;
    }

    private void abortInstall() {
        // Exits only in non-ignorable mode and after a yes answer; the exit status is the ordinal
        // of UserAbort.
        if (!ignorable && GuiUtils.confirmYesNo(this, abortTitleKey, abortMessageKey)) {
            System.exit(InstallConsts.ExitCode.UserAbort.ordinal());
        }
    }

    /**
     * One column at gridx 0, stretched horizontally, with a 10-pixel inset on the top, left and
     * right.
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

}
