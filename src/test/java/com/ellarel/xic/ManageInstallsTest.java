/*
 * Opens the install list tab of a running XIC and works on the Standard edition's row. Upgrade
 * must start an installer whose recorded environment names the install's .xinstall folder as
 * INSTALLER_ROOT_DIR. Uninstall must start the installed xsetup, which is clicked through, and
 * afterwards the list must be empty and installedSW.xml must no longer mention Standard_PCKG.
 * Installers are killed between the phases and in finally.
 */
package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.click;
import static com.ellarel.installer.GuiDriver.find;
import static com.ellarel.installer.GuiDriver.waitFor;
import static com.ellarel.xic.XicEnv.button;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Upgrade and Uninstall of an installed edition from the Manage-installs tab. */
public class ManageInstallsTest {

    @Test(timeout = 300000)
    public void upgradeStartsTheInstallsXsetupAndUninstallRemovesTheEdition() throws Exception {
        XicEnv x = new XicEnv();
        x.startXic();
        XIC xic = find(XIC.class, f -> true);
        JTabbedPane tabs = find(JTabbedPane.class, t -> true);
        // The tab is switched on the event thread before the row inside it is looked up.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        InstalledListPanel list = (InstalledListPanel) tabs.getComponentAt(1);
        InstalledItemPanel row = find(InstalledItemPanel.class, p -> "Ellarel Tools Standard".equals(p.getTitle()));
        Path xinstall = x.dest.resolve(".xinstall/Standard_2026.1");
        try {
            // Given no buttons, installers started from here on only record their pid and
            // environment.
            x.clickInStartedInstallers();
            click(button(row, "Upgrade"));
            waitFor("the install's own installer", xic::isInstallerRunning);
            // The trailing newline makes the match end at the path, so a longer path that starts
            // with it does not count.
            assertTrue(x.installers().stream().map(XicEnv::read).anyMatch(e -> e.contains("INSTALLER_ROOT_DIR=" + xinstall + "\n")));
            x.stopInstallers();
            waitFor("the installer ended", () -> !xic.isInstallerRunning() && list.isReady());

            // the uninstall string: the installed xsetup -Uninstall, whose wizard is clicked through
            x.clickInStartedInstallers("Uninstall", "Continue", "OK");
            click(button(row, "Uninstall"));
            waitFor("the list refreshed", () -> list.items.isEmpty());
            assertFalse(x.registry("installedSW.xml").contains("Standard_PCKG"));
        } finally {
            // Runs even when an assertion fails, so no started installer outlives the test.
            x.stopInstallers();
        }
    }
}
