/*
 * Installs an edition from the command line, then runs the wizard in this JVM from the install's
 * record folder with INSTALLATION_MODE=NetworkInstall. This is expected to give the user a record
 * and registry entry of their own, plus a second set of shortcuts. The test reads the uninstall
 * command from that entry and runs it as a separate xsetup process, driven by key presses. That
 * must remove only the network parts, leaving the original install's shortcuts and registry entry
 * in place.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.api.InstallerLauncher;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The wizard's network install from an install (INSTALLATION_MODE=NetworkInstall) and its uninstall. */
public class NetworkInstallWizardTest {

    @Test(timeout = 300000)
    public void networkInstallSetsUpTheUserAndItsUninstallTakesThatAway() throws Exception {
        TestEnv env = new TestEnv();
        Path dest = env.dir.resolve("dest");
        Result r = env.install(dest, "Edition=Ellarel Tools Standard");
        assertEquals(r.toString(), 0, r.exit);
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");
        // The shortcut count before the network install is the base. The network install must
        // double it, and its uninstall must bring it back.
        int shortcuts = env.shortcuts(dest).size();

        env.startServer();
        env.env.put("INSTALLATION_MODE", "NetworkInstall");
        start(env, xinstall);
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");
        find(JLabel.class, l -> "Installation Summary of Ellarel Tools Standard 2026.1".equals(l.getText()));
        click("Install");
        find(JLabel.class, l -> "The network installation is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());

        // a record and registry entry of the user's own, and shortcuts to the install
        Path netXinstall;
        try (Stream<Path> dirs = Files.list(env.home.resolve(".Ellarel"))) {
            // The per-user folder is found by its name prefix under the home's settings folder.
            // findFirst().get() throws if the network install made none.
            netXinstall = dirs.filter(d -> d.getFileName().toString().startsWith(".network_installs")).findFirst().get()
                    .resolve(".xinstall/Standard_2026.1");
        }
        Path record = netXinstall.resolve("data/instRecord.dat");
        assertTrue(Files.exists(record));
        String entry = env.registryEntry(netXinstall);
        // The entry must start the install's own xsetup, with the per-user record as its data
        // file.
        assertTrue(entry, entry.contains("<uninstallString>" + xinstall + "/xsetup -Uninstall -INSTALLATION_DATA_FILE " + record));
        assertEquals(2 * shortcuts, env.shortcuts(dest).size());

        // the uninstall that entry starts, as a process driven by the keys (Uninstall, Continue,
        // OK); the lock file goes as the stopped wizard's exit would have removed it
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        Files.delete(RuntimeUtilities.getLockFile(InstallerGUI.class).toPath());
        // The mode is cleared both from the environment passed to child processes and, through
        // setEnv with null, from this process's own environment.
        env.env.remove("INSTALLATION_MODE");
        setEnv("INSTALLATION_MODE", null);
        FutureTask<Result> uninstall = new FutureTask<>(
                () -> env.xsetup(xinstall, null, "-Uninstall", "-INSTALLATION_DATA_FILE", record.toString()));
        // The uninstall runs on its own thread so this thread can press keys while it waits.
        new Thread(uninstall).start();
        // The first key group presses Alt+U, then Enter is pressed until the task is done; the
        // returned result is the process's.
        r = pressKeysUntilDone(uninstall, new int[] {KeyEvent.VK_ALT, KeyEvent.VK_U}, new int[] {KeyEvent.VK_ENTER});
        assertEquals(r.toString(), 0, r.exit);
        assertNull(env.registryEntry(netXinstall));
        assertFalse(Files.exists(netXinstall));
        assertEquals(shortcuts, env.shortcuts(dest).size());
        // The original install's registry entry must still exist after the network uninstall.
        assertNotNull(env.registryEntry(xinstall));
    }
}
