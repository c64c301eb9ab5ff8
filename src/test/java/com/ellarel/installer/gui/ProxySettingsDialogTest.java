/*
 * Checks the proxy settings dialog reached from the failed-connection dialog. The wizard starts
 * with the server stopped on a port it remembers. The test opens the connection settings, clicks
 * the radio options, expands the manual proxy box and fills host, port, user and password. The
 * first Test Connection fails with a message. After the server is restarted on the same port, the
 * second test succeeds and closes every dialog. The manual proxy values must then be stored as
 * system properties, and the wizard goes on to the licences.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import collapsible.CollapsibleBorder;
import stubs.server.VendorServer;

public class ProxySettingsDialogTest {

    @Test(timeout = 300000)
    public void testReportsTheFailureAndKeepsTheManualProxyThatReachesTheServer() throws Exception {
        TestEnv env = new TestEnv();
        VendorServer server = env.startServer();
        int port = server.getPort();
        server.stop();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);

        // the user takes longer to read the message than the check's wait dialog waits to show
        dialogButton("Change Connection Settings");
        // Sleeping half a second past the progress delay puts the click after the point where the
        // check's wait dialog would show.
        Thread.sleep(RuntimeUtilities.getProgressDelayMillis() + 500);
        click(dialogButton("Change Connection Settings"));
        find(JDialog.class, d -> "Change Connection Settings".equals(d.getTitle()));
        click(find(JRadioButton.class, b -> "Direct connection (no proxy)".equals(b.getText())));
        click(find(JRadioButton.class, b -> "Use the system proxy settings".equals(b.getText())));
        // the manual option is the title of the box around the proxy fields
        JComponent fields = find(JComponent.class, c -> c.getBorder() instanceof CollapsibleBorder);
        // A press and release are sent at x 10, y 5, near the top left of the box where its title
        // is drawn. They are resent on each poll until the border's toggle button reads as
        // selected.
        waitFor("the manual option", () -> { // a click on it once the box is painted
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                fields.dispatchEvent(new MouseEvent(fields, id, System.currentTimeMillis(), 0, 10, 5, 1, false, MouseEvent.BUTTON1));
            }
            return ((CollapsibleBorder) fields.getBorder()).getToggleButton().isSelected();
        });
        // host, port, user and password, in this order
        String[] values = {"127.0.0.1", "3128", "proxyuser", "proxypass"};
        SwingUtilities.invokeAndWait(() -> {
            int i = 0;
            // Text fields are filled in component order, so the box must hold them as host, port,
            // user, password. No more than four may exist, or values[i++] runs past the array.
            for (Component c : fields.getComponents()) {
                if (c instanceof JTextField) {
                    ((JTextField) c).setText(values[i++]);
                }
            }
        });

        click(dialogButton("Test Connection"));
        // The first test fails because no server is listening on the port yet.
        find(JLabel.class, l -> "No internet connection. Check your network and proxy settings.".equals(l.getText()));
        click(dialogButton("OK"));
        // Restarting on the remembered port lets the second test reach the server through the
        // stored settings.
        env.startServer(port);
        click(dialogButton("Test Connection"));
        // A successful test closes the settings dialog and the failed-connection dialog, so no
        // dialog is left showing.
        waitFor("the dialogs to close", () -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));

        // The custom choice and all four entered values must be stored under the standard proxy
        // property names.
        assertEquals("CustomSetting", System.getProperty("PROXY_SETTINGS"));
        assertEquals("127.0.0.1", System.getProperty("proxyHost"));
        assertEquals("3128", System.getProperty("proxyPort"));
        assertEquals("proxyuser", System.getProperty("http.proxyUser"));
        assertEquals("proxypass", System.getProperty("http.proxyPassword"));
        click("Next >");
        find(JLabel.class, l -> "Accept License Agreements".equals(l.getText()));
    }
}
