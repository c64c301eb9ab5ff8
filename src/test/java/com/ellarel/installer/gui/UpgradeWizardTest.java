/*
 * Installs the Standard edition without the Extras module from the command line, then runs the
 * wizard in this JVM from the install's record folder with no mode set. The edition page must
 * preselect the installed edition. In the module tree the test ticks Extras with a synthetic mouse
 * click on its row. The summary must list the extras folder. After the install, the extras script
 * must exist, the tools script must still be there, and the record must hold the Extras key.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.api.InstallerLauncher;
import com.ellarel.installer.gui.panel.packages.simple.ModuleSelectionTree;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The wizard started by the install's own xsetup, as XIC's Upgrade starts it: adding a module. */
public class UpgradeWizardTest {

    @Test(timeout = 300000)
    public void upgradeShowsTheInstalledEditionAndAddsAModuleFromTheOriginalImage() throws Exception {
        TestEnv env = new TestEnv();
        Path dest = env.dir.resolve("dest");
        // Extras is given 0 at install time, so the upgrade has a module to add.
        Result r = env.install(dest, "Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:0");
        assertEquals(r.toString(), 0, r.exit);
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");

        env.startServer();
        start(env, xinstall);
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");
        JRadioButton installed = find(JRadioButton.class, b -> "Ellarel Tools Standard".equals(b.getText()));
        assertTrue(installed.isSelected());
        click("Next >");

        // tick Extras in the module tree, where the user clicks its check box
        ModuleSelectionTree tree = find(ModuleSelectionTree.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            // getRowCount counts only visible rows, so Extras must be shown, with its parent
            // expanded, for the loop to find it.
            for (int row = 0; row < tree.getRowCount(); row++) {
                if ("Extras".equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
                    // The click goes 10 pixels in from the row's left edge, at its vertical
                    // middle. For example, bounds at x 20, y 36, height 18 give the point 30, 45.
                    Rectangle cell = tree.getRowBounds(row);
                    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                        // dispatchEvent runs inside invokeAndWait, so the tree handles both events
                        // on the event thread before Next is clicked.
                        tree.dispatchEvent(new MouseEvent(tree, id, 0, InputEvent.BUTTON1_DOWN_MASK,
                                cell.x + 10, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                }
            }
        });
        click("Next >");
        find(JLabel.class, l -> "Installation Summary of Ellarel Tools Standard 2026.1".equals(l.getText()));
        // The summary must list the new module's folder under the install.
        find(JLabel.class, l -> dest.resolve("extras").toString().equals(l.getText()));
        click("Install");
        find(JLabel.class, l -> "The upgrade is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());

        assertTrue(Files.exists(dest.resolve("extras/bin/extra.sh")));
        assertTrue(Files.exists(dest.resolve("tools/bin/tool.sh")));
        // The install record must now list the Extras module's key.
        assertTrue(Files.readString(xinstall.resolve("data/instRecord.dat")).contains("<key>Tools_Extras</key>"));
    }
}
