/*
 * Checks internet connectivity on a SwingWorker thread as soon as it is constructed. It falls back
 * through stored proxy settings, a direct connection and an automatic proxy attempt, and when all
 * of these fail it asks the user through a connection-failed dialog. checkConnection runs off the
 * event thread and uses invokeAndWait only for the prompt. done then disposes the progress dialog
 * and wakes any thread waiting on the object returned by getLock. The skipped flag records whether
 * the user chose to ignore the failure, and isSkipped reads it.
 */
package app.dialogs;

import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.internetsettings.ConnectionFailedDialog;
import com.ellarel.installer.gui.panel.progress.ProgressDialog;
import com.ellarel.installer.gui.panel.progress.ProgressTask;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class InternetConnectionHelper extends SwingWorker implements ProgressTask {
    private final InstallerFrame parent;
    private final boolean modal;
    private final Object lock;
    private ProgressDialog progressDialog;

    private boolean skipped = false;

    public InternetConnectionHelper(InstallerFrame parent, boolean modal) {
        this.parent        = parent;
        this.modal         = modal;
        // The progress dialog is created here, but this class only hides it during the prompt and
        // disposes it in done, whatever the result.
        progressDialog     = new ProgressDialog(parent, false, StaticLanguageBundleKey.CHECKING_INTERNET_CONNECTIVITY_TITLE, StaticLanguageBundleKey.WAIT_MSG);
        this.lock          = new Object();
        // Starting the worker in the constructor means the check begins before the caller holds
        // the reference, so a caller that needs the outcome waits on getLock, which done notifies.
        this.execute();
    }

    protected Boolean checkConnection() {
        Thread.currentThread().setName("InternetConnectionHelperSwingWorker");

        boolean isConnected = InternetConnectionChecker.getInstance().isConnected();
        String proxy = InternetConnectionChecker.getInstance().getProxyHost();

        // The fallbacks run in this order: stored proxy settings, then a direct attempt only when
        // the checker reported no proxy host, then an automatic attempt. A stored proxy server
        // that fails goes straight to the user prompt and skips the other two.
        if(!isConnected) {
            // Try with the proxy stored in the installer settings
            String proxyServer = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyServer);
            String proxyPort = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPort);
            String proxyUser = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyUser);
            String proxyPwd = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.ProxyPwd);
            if (proxyServer != null) {
                isConnected = tryProxy(proxyServer, proxyPort, proxyUser, proxyPwd);
                if(!isConnected) {
                    return promptForConnection();
                }
            }

            if (!isConnected && proxy == null) {
                isConnected = tryDirectConnection();
                proxy = InternetConnectionChecker.getInstance().getProxyHost();
            }

            if (!isConnected) {
                isConnected = tryAutoProxy();
            }
        }

        // Any path still offline ends in the prompt, whose result becomes the worker's value.
        if(!isConnected) {
            return promptForConnection();
        }
        return isConnected;
    }

    @Override
    protected void done() {
        // get rethrows any exception from doInBackground; logging it here lets the dialog cleanup
        // and the lock notification below still run.
        try {
            get();
        } catch(Throwable t) {
            LogUtils.getLogger("com.ellarel.installer.gui.network.InternetConnectionHelper").trace("", t);
        }
        progressDialog.dispose();
        LogUtils.getLogger("com.ellarel.installer.gui.network.InternetConnectionHelper").trace("DONE!");
        LogUtils.getLogger("com.ellarel.installer.gui.network.InternetConnectionHelper").trace("isDone: " + isDone());
        // notifyAll wakes every thread blocked in wait on the lock, after the dialog has already
        // been disposed.
        synchronized (lock) {
            lock.notifyAll();
        }
        super.done();
    }

    private boolean promptForConnection() {
        try {
            // invokeAndWait runs the dialog loop on the event dispatch thread while this worker
            // thread blocks until the loop ends.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisible(false);
                    skipped = false;
                    // The dialog is shown again only when it was closed without ignoring, without
                    // saving settings and while still offline.
                    while (!skipped && !isConnected()) {
                        ConnectionFailedDialog networkDialog = new ConnectionFailedDialog(parent, modal);
                        networkDialog.setVisible(true);
                        skipped             = networkDialog.isIgnored();
                        if (skipped || networkDialog.isSettingsSaved() || isConnected()) {
                            break;
                        }
                    }
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {}

        // Connectivity is queried again because the dialog may have changed the settings.
        boolean isConnected = InternetConnectionChecker.getInstance().isConnected();
        // While still offline and not ignored, shows the error once; the dialog loop above already
        // prompts again until connected, ignored or settings saved.
        if(!isConnected && !skipped) {
            if(!isConnected) {
                GuiUtils.showErrorMessage(StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_TITLE,
                        StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_MSG, parent);
            }
            return isConnected;
        }
        return isConnected;
    }

    public static boolean isConnected() {
        return InternetConnectionChecker.getInstance().isConnected();
    }

    public static boolean tryAutoProxy() {
        // Passes null for every proxy field; checkConnection uses this as its last attempt before
        // prompting.
        return InternetConnectionChecker.getInstance().setProxy(null, null, null, null);
    }

    public static boolean tryDirectConnection() {
        return InternetConnectionChecker.getInstance().autoDetectConnection();
    }

    public boolean tryProxy(final String proxyServer, final String proxyPort, final String proxyUser, final String proxyPwd) {
        return InternetConnectionChecker.getInstance().setProxy(proxyServer, proxyPort, proxyUser, proxyPwd);
    }

    public static void resetConnectionSettings() {
        InternetConnectionChecker.getInstance().disconnect();
    }

    public Object getLock() {
        return lock;
    }

    public boolean isSkipped() {
        return skipped;
    }

    @Override
    protected Object doInBackground() throws Exception {
       return checkConnection();
    }
}
