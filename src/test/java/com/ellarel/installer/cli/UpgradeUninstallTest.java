/*
 * Uses the installer copy an install keeps in its .xinstall directory. setUp installs Standard
 * with both modules. The uninstall test removes that install with its kept installer, then removes
 * the information center with its own. Once both are gone, the destination itself must be gone.
 * The add test uses a separate install without Extras and adds Extras through the kept installer.
 */
package com.ellarel.installer.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** The installer an install keeps in DEST/.xinstall/KEY_VERSION: -b Add (the upgrade path) and -b Uninstall. */
public class UpgradeUninstallTest {

    private static TestEnv env;
    /** Installed first, so the information center goes there too. */
    private static Path dest;

    @BeforeClass
    public static void setUp() throws Exception {
        env = new TestEnv();
        dest = env.dir.resolve("uninstall");
        Result r = env.install(dest, "Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:1",
                "ProgramGroupFolder=Ellarel Tools Uninstall");
        assertEquals(r.toString(), 0, r.exit);
    }

    @Test
    public void addTakesTheAddedModuleFromTheOriginalImageAndRecordsBothModules() throws Exception {
        // A destination of its own, so the add cannot change the install the uninstall test
        // removes; JUnit 4 sets no order between the two tests.
        Path added = env.dir.resolve("add");
        Result r = env.install(added, "Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:0",
                "ProgramGroupFolder=Ellarel Tools Add");
        assertEquals(r.toString(), 0, r.exit);
        Path xinstall = added.resolve(".xinstall/Standard_2026.1");
        r = env.xsetup(xinstall, null, "-b", "Add", "-c",
                env.config("Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:1").toString());
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("Upgrade Edition: Ellarel Tools Standard"));
        // the install's own installer has no payload: the archive comes from the image it was installed from
        assertFalse(Files.exists(xinstall.resolve("payload")));
        assertTrue(Files.exists(added.resolve("extras/bin/extra.sh")));
        String record = Files.readString(xinstall.resolve("data/instRecord.dat"));
        assertTrue(record, record.contains("<key>Tools_Core</key>") && record.contains("<key>Tools_Extras</key>")
                && record.contains("<installPaths>" + added.resolve("extras") + "</installPaths>"));
    }

    @Test
    public void uninstallRemovesFilesShortcutsAndRegistryEntryAndLeavesTheInformationCenterToItsOwnInstaller() throws Exception {
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");
        Path menu = env.home.resolve(".config/menus/applications-merged/Ellarel Tools Uninstall.menu");
        // The menu and shortcuts are checked before uninstalling, so their absence afterwards is
        // known to come from the uninstall.
        assertTrue(Files.exists(menu));
        assertEquals(2, env.shortcuts(dest).size());

        Result r = env.xsetup(xinstall, null, "-b", "Uninstall");
        assertEquals(r.toString(), 0, r.exit);
        // The check fails if either module directory or the kept installer is left.
        assertFalse(Files.exists(dest.resolve("tools")) || Files.exists(dest.resolve("extras")) || Files.exists(xinstall));
        assertEquals(0, env.shortcuts(dest).size());
        assertFalse(Files.exists(menu));
        assertNull(env.registryEntry(xinstall));

        Path xic = dest.resolve(".xinstall/xic");
        // The information center's entry outlives the edition's uninstall, and only its own
        // installer removes it. Once that is gone too, nothing is left, so dest itself must be
        // deleted.
        assertNotNull(env.registryEntry(xic));
        r = env.xsetup(xic, null, "-b", "Uninstall");
        assertEquals(r.toString(), 0, r.exit);
        assertNull(env.registryEntry(xic));
        assertFalse(Files.exists(dest));
    }
}
