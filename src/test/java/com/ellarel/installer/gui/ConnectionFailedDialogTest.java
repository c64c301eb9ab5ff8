/*
 * Drives the connection-failed dialog through three situations in one wizard run on the web image.
 * At startup the connection may be ignored. At sign-in, Try Again must reach the server once it
 * runs again. At install time the download cannot do without it, so Abort ends the run. A server
 * is started only to learn its port and stopped at once, so the wizard starts offline. Restarting
 * on that same port later lets the wizard reach it again. failedDialogShown scans every window so
 * the test can wait for the dialog to close before pressing Next.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.server.VendorServer;

public class ConnectionFailedDialogTest {

    private static final String FAILED = "Connection Failed";

    @Test(timeout = 300000)
    public void tryAgainIgnoreAndAbort() throws Exception {
        TestEnv env = new TestEnv();
        VendorServer server = env.startServer();
        int port = server.getPort();
        // The server is stopped before the wizard starts, so the first connection check fails.
        server.stop();
        start(env, env.webImage());
        InstallerLauncher.main(new String[0]);

        // at the start: offline, the connection can be ignored
        find(JDialog.class, d -> FAILED.equals(d.getTitle()));
        find(JLabel.class, l -> "No internet connection. You can continue without it.".equals(l.getText()));
        click(dialogButton("Try Again"));
        click(dialogButton("Ignore")); // once the test has failed
        // Next is clicked only once no showing dialog has the failed title, so the click reaches
        // the wizard page.
        waitFor("the dialog to close", () -> !failedDialogShown());
        click("Next >");

        // signing in needs the connection: Try Again succeeds once the server is back
        JTextField user = find(JTextField.class, f -> "username".equals(f.getName()));
        JPasswordField password = find(JPasswordField.class, f -> "userPasswd".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> {
            user.setText("user@example.com");
            password.setText("secret");
        });
        click("Next >");
        find(JDialog.class, d -> FAILED.equals(d.getTitle()));
        // Reusing the port the wizard already knows lets the retried sign-in reach the new server.
        server = env.startServer(port);
        click(dialogButton("Try Again"));
        find(JLabel.class, l -> "Accept License Agreements".equals(l.getText()));

        click(find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Ellarel")));
        click(find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Third")));
        // Four pages lie between the licences and the destination page: product, edition, and the
        // edition's own page. Each is left by one Next.
        for (int i = 0; i < 4; i++) {
            click("Next >");
        }
        JTextField destination = find(JTextField.class, f -> "destinationFolder".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> destination.setText(env.dir.resolve("dest").toString()));
        click("Next >");
        // Answers the confirmation asked after the destination is accepted.
        click(dialogButton("Yes"));
        find(JLabel.class, l -> "Installation Summary of Ellarel Tools Standard 2026.1".equals(l.getText()));

        // the connection is lost (a changed proxy setting finds no server): the download cannot be ignored
        server.stop();
        click("Preferences");
        click(find(JRadioButton.class, b -> "Direct connection (no proxy)".equals(b.getText())));
        // OK stores the direct-connection choice while the server is down, so Install's download
        // finds no connection.
        click(dialogButton("OK"));
        click("Install");
        find(JLabel.class, l -> "The installer needs an internet connection. Check your network and proxy settings.".equals(l.getText()));
        click(dialogButton("Abort"));
        // Confirms the abort. The run then ends with the status checked below.
        click(dialogButton("Yes"));
        assertEquals(5, exitStatus());
    }

    /**
     * Window.getWindows also returns disposed and hidden windows, so isShowing keeps only a dialog
     * that is still on screen.
     */
    private static boolean failedDialogShown() {
        return Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing() && FAILED.equals(((JDialog) w).getTitle()));
    }
}
