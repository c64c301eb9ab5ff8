package com.ellarel.installer.gui.internetsettings;

import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.progress.ProgressDialog;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.net.InternetConnectionChecker;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

/**
 * A simple worker thread used to run the internet connectivity test and
 * disable the buttons while the thread is running.
 *
 */
public class ConnectionTestWorker extends SwingWorker {

    /**
     * Runs one connectivity test with either an explicit ProxyConfig or the stored settings, and
     * shows a progress dialog while it runs.
     */
    private ProgressDialog progressDialog;
    private final JDialog parent;
    private final JButton[] buttons;
    private final ProxyConfig proxyConfig;
    private final Object lock;

    /**
     * Uses no ProxyConfig, so the stored settings are tested, and no lock, so no thread waits for
     * completion.
     */
    public ConnectionTestWorker(InstallerFrame parent, JDialog mainPanel, boolean autoDetect, JButton... buttons) {
        this(parent, mainPanel, null, autoDetect, null, buttons);
    }

    /*
    * dlg: The dialog to hide, once the connection test succeeded.
    * proxyCfg: The proxy settings to test, or null to use the stored ones.
    */
    public ConnectionTestWorker(InstallerFrame parent, JDialog dlg, ProxyConfig proxyCfg, boolean autoDetect, Object lock, JButton... buttons) {
        // Buttons are disabled before execute() and re-enabled in done().
        if (buttons != null) {
            for (JButton button : buttons) {
                button.setEnabled(false);
            }
        }
        progressDialog = new ProgressDialog(parent, autoDetect, StaticLanguageBundleKey.CHECKING_INTERNET_CONNECTIVITY_TITLE, StaticLanguageBundleKey.WAIT_MSG);
        this.parent = dlg;
        this.proxyConfig = proxyCfg;
        this.lock = lock;
        this.buttons = buttons;
        // The test starts as soon as the worker is constructed. Callers only keep a reference to
        // poll isDone().
        execute();
    }

    protected Void runConnectionTest() throws Exception {
        Thread.currentThread().setName("ConnectionTester");
        // An explicit config overrides the stored settings. BrowserSetting and any other mode fall
        // through to auto-detection.
        if (proxyConfig != null) {
            switch (proxyConfig.getMode()) {
                case CustomSetting:
                    InternetConnectionChecker.getInstance().setProxy(proxyConfig.getHost(), proxyConfig.getPort(), proxyConfig.getUser(), proxyConfig.getPassword());
                    break;
                case DirectConnect:
                    InternetConnectionChecker.getInstance().setProxy(null, null, null, null);// will reset the proxy configuration to none
                    break;
                default:
                    InternetConnectionChecker.getInstance().autoDetectConnection();
                    break;
            }
            return null;
        }

        // No proxy settings given: use the stored ones
        String proxyServer = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyServer);
        String proxyPort = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPort);
        String proxyUser = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyUser);
        String proxyPasswd = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPwd);

        // A stored server means that proxy is used. With no stored server, auto-detect runs if the
        // checker has no host yet; otherwise the checker is reset to a direct connection.
        if (proxyServer != null) {
            InternetConnectionChecker.getInstance().setProxy(proxyServer, proxyPort, proxyUser, proxyPasswd);
        } else {
            if (InternetConnectionChecker.getInstance().getProxyHost() == null) {
                InternetConnectionChecker.getInstance().autoDetectConnection();
            } else {
                InternetConnectionChecker.getInstance().setProxy(null, null, null, null);// will reset the proxy configuration to none
            }
        }
        return null;
    }

    @Override
    public void done() {
        super.done();

        // close the progress bar dialog, enable the buttons and hide the internet settings dialog in case of positive result
        progressDialog.dispose();
        for (JButton button : buttons) {
            button.setEnabled(true);
        }

        //wake up the thread waiting for the test
        if (lock != null) {
            // notifyAll must hold the lock's monitor. The waiter also polls isDone(), so an early
            // notify is not lost.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        if (parent != null) {
            if (InternetConnectionChecker.getInstance().isConnected()) {
                // The dialog is only hidden on success and never disposed here; closing it is left
                // to its owner.
                parent.setVisible(false);
            }
        }
    }

    @Override
    protected Object doInBackground() throws Exception {
        // The return value is always null. Callers read the outcome from
        // InternetConnectionChecker.
        return runConnectionTest();
    }

}
