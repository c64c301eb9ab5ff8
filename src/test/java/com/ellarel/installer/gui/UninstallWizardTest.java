/*
 * Installs an edition from the command line, then runs the wizard in this JVM from the install's
 * record folder with INSTALLATION_MODE=Uninstall. The wizard opens straight on the uninstall
 * summary, which must list the tools folder. After Uninstall and the Continue confirmation, the
 * test waits for the registry step and the completion message. It then checks that the tools
 * folder, the record folder and the registry entry are all gone.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.api.InstallerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.Test;

/** The wizard's uninstall, as "xsetup -Uninstall" in an install starts it. */
public class UninstallWizardTest {

    @Test(timeout = 300000)
    public void uninstallShowsTheSummaryAndRemovesTheFilesAndTheRegistryEntry() throws Exception {
        TestEnv env = new TestEnv();
        Path dest = env.dir.resolve("dest");
        Result r = env.install(dest, "Edition=Ellarel Tools Standard");
        assertEquals(r.toString(), 0, r.exit);
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");
        // The entry exists before the uninstall, so its absence at the end is the wizard's doing.
        assertNotNull(env.registryEntry(xinstall));

        env.startServer();
        env.env.put("INSTALLATION_MODE", "Uninstall");
        start(env, xinstall);
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Uninstall Summary".equals(l.getText()));
        // The summary must list the install's tools folder as something to remove.
        find(JLabel.class, l -> dest.resolve("tools").toString().equals(l.getText()));
        click("Uninstall");
        // Confirms the uninstall in the dialog Uninstall raises.
        click(dialogButton("Continue"));
        find(JLabel.class, l -> "Registry entries removed".equals(l.getText()));
        find(JLabel.class, l -> "The uninstallation is complete.".equals(l.getText()));
        click("OK");
        // After OK, the wizard must exit with status 0.
        assertEquals(0, exitStatus());
        assertFalse(Files.exists(dest.resolve("tools")));
        assertFalse(Files.exists(xinstall));
        assertNull(env.registryEntry(xinstall));
    }
}
