/*
 * Checks that an expired sign-in session is recovered during install. The test signs in on the web
 * image and walks the pages to the summary. It then replaces the server with a new one on the same
 * port, which does not know the earlier session, so Install's download is refused and a Sign In
 * dialog opens. Submitting that dialog with an empty password brings up a prompt message. After
 * the password is entered, the download goes on, the install completes and the tool script exists.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.server.VendorServer;

public class LoginDialogTest {

    @Test(timeout = 300000)
    public void expiredSessionSignsInAgainAndTheDownloadGoesOn() throws Exception {
        TestEnv env = new TestEnv();
        VendorServer server = env.startServer();
        start(env, env.webImage());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");
        JTextField user = find(JTextField.class, f -> "username".equals(f.getName()));
        JPasswordField password = find(JPasswordField.class, f -> "userPasswd".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> {
            user.setText("user@example.com");
            password.setText("secret");
        });
        click("Next >");
        click(find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Ellarel")));
        click(find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Third")));
        // Each Next is followed by a wait for the page's heading, so the next click lands on the
        // page just shown.
        for (String page : new String[] {"Select Product to Install", "Select Edition to Install", "Ellarel Tools Standard 2026.1"}) {
            click("Next >");
            find(JLabel.class, l -> page.equals(l.getText()));
        }
        // Leaves the edition page for the destination page.
        click("Next >");
        Path dest = env.dir.resolve("dest");
        JTextField destination = find(JTextField.class, f -> "destinationFolder".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> destination.setText(dest.toString()));
        click("Next >");
        click(dialogButton("Yes"));
        find(JLabel.class, l -> "Installation Summary of Ellarel Tools Standard 2026.1".equals(l.getText()));

        // a new stand-in knows no session: the download service refuses the old one
        int port = server.getPort();
        server.stop();
        // The new server gets the old port, so the wizard still reaches it, but without the
        // earlier session.
        env.startServer(port);
        click("Install");

        find(JDialog.class, d -> "Sign In".equals(d.getTitle()));
        // Matching an empty password picks the dialog's field rather than the wizard's, which
        // still holds the earlier password.
        JPasswordField again = find(JPasswordField.class, f -> "userPasswd".equals(f.getName()) && f.getPassword().length == 0);
        // Submitting with the password empty must give the prompt below instead of signing in.
        click(dialogButton("Sign In"));
        find(JLabel.class, l -> "Enter your e-mail address and password.".equals(l.getText()));
        click(dialogButton("OK"));
        // The password is filled only after OK closes the prompt, so the second Sign In carries
        // it.
        SwingUtilities.invokeAndWait(() -> again.setText("secret"));
        click(dialogButton("Sign In"));

        find(JLabel.class, l -> "The installation is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());
        assertTrue(Files.exists(dest.resolve("tools/bin/tool.sh")));
    }
}
