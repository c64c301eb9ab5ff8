package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.click;
import static com.ellarel.installer.GuiDriver.find;
import static com.ellarel.installer.GuiDriver.waitFor;
import static com.ellarel.xic.XicEnv.button;
import static com.ellarel.xic.XicEnv.row;
import static org.junit.Assert.assertTrue;

import app.auth.Authenticator2;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** An UPDATE notification downloads the update and starts its installer, which updates the install. */
public class UpdateFromNotificationTest {

    @Test(timeout = 300000)
    public void updateSignsInDownloadsAndRunsTheUpdateInstaller() throws Exception {
        XicEnv x = new XicEnv();
        x.startXic();
        x.clickInStartedInstallers("Next >", "Install", "Continue", "OK");
        Path archive = x.env.images.resolve("downloads/EllarelTools_2026.1.1.xz");
        byte[] bytes = Files.readAllBytes(archive);
        try {
            // a download that fails the MD5 check starts nothing
            Files.write(archive, new byte[bytes.length]);
            JButton update = button(row("Ellarel Tools 2026.1.1 Update"), "Update");
            click(update);
            // no token yet: the sign-in dialog
            JPasswordField password = find(JPasswordField.class, f -> true);
            JTextField user = find(JTextField.class, f -> !(f instanceof JPasswordField)
                    && SwingUtilities.getWindowAncestor(f) == SwingUtilities.getWindowAncestor(password));
            SwingUtilities.invokeAndWait(() -> {
                user.setText("user@example.com");
                password.setText("secret");
            });
            click("Sign In");
            waitFor("the failed download reported", () -> x.server.getMetrics().stream().anyMatch(m -> m.contains("\"download_status\":\"ERROR\"")));
            waitFor("the update given up", update::isEnabled);
            assertTrue(x.installers().isEmpty());

            Files.write(archive, bytes);
            click(update);
            // links, download, MD5 check, extraction, then the update's own xsetup updates the
            // install and makes XIC refresh: the update no longer applies
            NotificationListPanel list = (NotificationListPanel) find(JTabbedPane.class, t -> true).getComponentAt(0);
            waitFor("the update installed", () -> x.registry("installedSW.xml").contains("<displayVersion>2026.1.1</displayVersion>"));
            waitFor("XIC refreshed", () -> list.items.stream().noneMatch(
                    p -> ((NotificationPanel) p).getNotification().getName().contains("Update")));
            // the hand-off settings reached the update installer
            String token = Authenticator2.getInstance().getToken();
            assertTrue(x.installers().stream().map(XicEnv::read).anyMatch(
                    e -> e.contains("SSO_TOKEN=" + token + "\n") && e.contains("USER_NAME=user@example.com\n")));
        } finally {
            x.stopInstallers();
        }
    }
}
