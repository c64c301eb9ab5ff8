/*
 * Drives the installer wizard down its download-only path on an image whose payload folder has
 * been emptied. The test starts the test server and the launcher, picks the second install type by
 * sending mouse events to its section, and fills in the user, password and location fields. It
 * then confirms, downloads and closes the wizard. At the end it checks that the exit status is 0
 * and that each of five archives in the chosen folder has the same size as the server's copy under
 * images/downloads.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import collapsible.CollapsibleBorder;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The wizard on an image without payload: the install-type page, sign-in and the download. */
public class WebInstallWizardTest {

    @Test(timeout = 300000)
    public void installTypePageSignsInAndDownloadsTheImage() throws Exception {
        TestEnv env = new TestEnv();
        Path payload = env.image().resolve("payload");
        // The listing is collected into a list before any delete runs, and try-with-resources
        // closes the directory stream. Files.delete throws on a subfolder that still has entries.
        try (Stream<Path> archives = Files.list(payload)) {
            for (Path p : archives.collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");

        // the two install types are the toggles drawn in the borders of their sections
        find(JPanel.class, p -> section(p, "Download and Install Now"));
        JPanel downloadOnly = find(JPanel.class, p -> section(p, "Download Image (Install Separately)"));
        // Events are built and dispatched on the event thread. Both a press and a release are sent
        // with BUTTON1 and a click count of 1, at x 10, y 5, near the panel's top-left corner,
        // where its border draws the toggle.
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                downloadOnly.dispatchEvent(new MouseEvent(downloadOnly, id, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        JTextField user = find(JTextField.class, f -> "username".equals(f.getName()));
        JPasswordField password = find(JPasswordField.class, f -> "userPasswd".equals(f.getName()));
        JTextField location = find(JTextField.class, f -> "downloadLocation".equals(f.getName()));
        Path download = env.dir.resolve("download");
        // invokeAndWait fills all three fields on the event thread before the next click runs, so
        // Next sees the values.
        SwingUtilities.invokeAndWait(() -> {
            user.setText("user@example.com");
            password.setText("secret");
            location.setText(download.toString());
        });
        click("Next >");
        // Yes answers the dialog that follows this Next.
        click("Yes");

        find(JLabel.class, l -> "Download Summary".equals(l.getText()));
        click("Download");
        find(JLabel.class, l -> "The download is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());
        // The archive name is the assertion message, so a failure names the file. Only sizes are
        // compared, not contents.
        for (String archive : new String[] {"installer.xz", "xic.xz", "tools_core.xz", "tools_extras.xz", "tools_analyzer.xz"}) {
            assertEquals(archive, Files.size(env.images.resolve("downloads").resolve(archive)),
                    Files.size(download.resolve("payload").resolve(archive)));
        }
    }

    /**
     * This is false for a panel with no border or another border type, because instanceof is false
     * for null. The && skips the cast in that case.
     */
    private static boolean section(JPanel panel, String toggle) {
        return panel.getBorder() instanceof CollapsibleBorder
                && toggle.equals(((CollapsibleBorder) panel.getBorder()).getToggleButton().getText());
    }
}
