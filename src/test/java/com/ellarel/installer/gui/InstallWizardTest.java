/*
 * Drives a complete in-process install from the product image: welcome, licences, product,
 * edition, edition page, destination, confirmation, summary and install. On the way it checks that
 * Next stays disabled until both agreements are ticked, and that invalid destinations show their
 * errors and keep Next disabled. Afterwards it checks for the files and the registry entry that a
 * command-line install of the same edition produces. One Next button reference, taken on the
 * licence page, is clicked on every later page.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The wizard's fresh install from the product image, page by page. */
public class InstallWizardTest {

    @Test(timeout = 300000)
    public void installThroughAllPagesWritesWhatTheCommandLineInstallWrites() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");

        // licences: Next only once every agreement is ticked
        JCheckBox eula = find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Ellarel"));
        JCheckBox thirdParty = find(JCheckBox.class, b -> b.getText().startsWith("I agree to the Third"));
        JButton next = button("Next >");
        assertFalse(next.isEnabled());
        click(eula);
        // Waiting until the first box reads as ticked means the disabled check below sees the
        // state after the tick, not before it was handled.
        waitFor("ticked", eula::isSelected);
        assertFalse(next.isEnabled());
        click(thirdParty);
        click(next);

        find(JLabel.class, l -> "Select Product to Install".equals(l.getText()));
        click(next);
        find(JLabel.class, l -> "Select Edition to Install".equals(l.getText()));
        click(next);
        find(JLabel.class, l -> "Ellarel Tools Standard 2026.1".equals(l.getText()));
        click(next);

        // destination: an empty path and a path below a file show their errors and block Next
        JTextField dest = find(JTextField.class, f -> "destinationFolder".equals(f.getName()));
        Path file = Files.createFile(env.dir.resolve("file"));
        Path target = env.dir.resolve("dest");
        // Each pair holds the text typed and the error label it must produce. An empty path gives
        // the empty-directory message. A path under the plain file just created, for example
        // "<dir>/file/dest", gives the is-a-file message.
        String[][] cases = {{"", "The directory must not be empty."},
                {file.resolve("dest").toString(), "The path " + file.resolve("dest") + " is a file, not a directory."}};
        for (String[] c : cases) {
            // Text is set on the event thread. find then waits until the matching error label
            // appears.
            SwingUtilities.invokeAndWait(() -> dest.setText(c[0]));
            find(JLabel.class, l -> c[1].equals(l.getText()));
            assertFalse(next.isEnabled());
        }
        SwingUtilities.invokeAndWait(() -> dest.setText(target.toString()));
        click(next);
        // Accepts the confirmation the wizard asks for after the destination page.
        click("Yes");

        find(JLabel.class, l -> "Installation Summary of Ellarel Tools Standard 2026.1".equals(l.getText()));
        click("Install");
        find(JLabel.class, l -> "The installation is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());

        // the same files, record and registry entry as the command-line install
        for (String f : new String[] {"tools/bin/tool.sh", "tools/settings64.sh", "xic/xic",
                ".xinstall/Standard_2026.1/xsetup", ".xinstall/Standard_2026.1/data/instRecord.dat"}) {
            assertTrue(f, Files.exists(target.resolve(f)));
        }
        String registry = Files.readString(env.home.resolve(".Ellarel/registry/installedSW.xml"));
        // The entry must name the install record folder under the destination as its xinstall
        // path.
        assertTrue(registry, registry.contains("<xinstallPath>" + target.resolve(".xinstall/Standard_2026.1") + "</xinstallPath>"));
    }
}
