/*
 * Installs from the sample image with -b Install and inspects what is left behind: module files,
 * the install record, settings scripts, shortcuts, the menu and the registry entry. One install
 * made in setUp is shared. The main test checks its result, and the second-install test depends on
 * it holding the information center. The other tests install to destinations of their own under
 * env.dir, so they don't disturb it. They check that a refusal leaves nothing behind, and what
 * EnableDiskUsageOptimization changes.
 */
package com.ellarel.installer.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fresh installs from the sample image with -b Install: the result, the refusals, disk usage optimization. */
public class InstallTest {

    private static TestEnv env;
    /**
     * Destination of the shared install from setUp. The second-install test reads its
     * .xinstall/xic directory.
     */
    private static Path dest;
    /** The first install of the home, so the information center goes to its destination. */
    private static Result installed;

    @BeforeClass
    public static void setUp() throws Exception {
        env = new TestEnv();
        dest = env.dir.resolve("install");
        // Extras:0 installs only Core Tools, which the main test relies on when it expects no
        // extras directory.
        installed = env.install(dest, "Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:0",
                "ProgramGroupFolder=Ellarel Tools Install", "EnableDiskUsageOptimization=0");
    }

    @Test
    public void installPutsTheModulesRecordSettingsShortcutsAndRegistryEntryInPlace() throws Exception {
        // The exit is checked here rather than in setUp, so a failed install fails this test with
        // the run's output as the message.
        assertEquals(installed.toString(), 0, installed.exit);
        assertTrue(Files.exists(dest.resolve("tools/bin/tool.sh")));
        assertFalse(Files.exists(dest.resolve("extras")));
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");
        assertTrue(Files.isExecutable(xinstall.resolve("xsetup")));
        String record = Files.readString(xinstall.resolve("data/instRecord.dat"));
        // Only the opening tag followed by the image path is matched for origImagePath, so the
        // path must appear exactly as env.image() prints.
        assertTrue(record, record.contains("<key>Tools_Core</key>") && record.contains("<origImagePath>" + env.image()));
        // settings64.sh must name the per-module script by its absolute path. That sh script must
        // put DEST/tools/bin on PATH, and its csh twin must guard on PATH being set.
        assertTrue(Files.readString(dest.resolve("tools/settings64.sh")).contains(dest + "/tools/.settings64-Core_Tools.sh"));
        assertTrue(Files.readString(dest.resolve("tools/.settings64-Core_Tools.sh")).contains("PATH=\"" + dest + "/tools/bin"));
        assertTrue(Files.readString(dest.resolve("tools/.settings64-Core_Tools.csh")).contains("if ( $?PATH ) then"));
        assertEquals(2, env.shortcuts(dest).size());
        assertTrue(Files.exists(env.home.resolve(".config/menus/applications-merged/Ellarel Tools Install.menu")));
        String entry = env.registryEntry(xinstall);
        assertNotNull(entry);
        assertTrue(entry, entry.contains("<displayVersion>2026.1</displayVersion>")
                && entry.contains("<uninstallString>" + xinstall + "/xsetup -Uninstall</uninstallString>"));
        // the information center is a standalone module with its own installer, record and entry
        assertTrue(Files.exists(dest.resolve("xic/xic")));
        assertTrue(Files.exists(dest.resolve(".xinstall/xic/data/instRecord.dat")));
        assertNotNull(env.registryEntry(dest.resolve(".xinstall/xic")));
    }

    @Test
    public void aSecondInstallGetsShortcutsToItsOwnFilesAndSharesTheInformationCenterOfTheFirst() throws Exception {
        Path second = env.dir.resolve("second");
        // The config has no Modules line, so the edition's own module choice applies; the analyzer
        // check shows Analyzer is part of it. setUp always runs before this, so the information
        // center already belongs to the first install.
        Result r = env.install(second, "Edition=Ellarel Tools Enterprise", "ProgramGroupFolder=Ellarel Tools Second");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(Files.exists(second.resolve("analyzer/bin/analyze.sh")));
        assertEquals(2, env.shortcuts(second).size());
        // No xic directory here, while the first install's information center entry is still
        // registered: the second install shares it rather than installing another.
        assertFalse(Files.exists(second.resolve("xic")));
        assertNotNull(env.registryEntry(dest.resolve(".xinstall/xic")));
    }

    @Test
    public void installRefusesUnlessBothAgreementsAreAccepted() throws Exception {
        Path target = env.dir.resolve("no-eula");
        Path cfg = env.config("Edition=Ellarel Tools Standard");
        // Three refused cases: no -a at all, only one of the two agreements, and both plus an
        // extra name. Each must exit 1 with the same message.
        for (List<String> agree : List.<List<String>>of(List.of(), List.of("-a", "EllarelEULA"), List.of("-a", "EllarelEULA,3rdPartyEULA,WebTalkTerms"))) {
            List<String> args = new ArrayList<>(List.of("-b", "Install", "-c", cfg.toString(), "-l", target.toString()));
            args.addAll(agree);
            Result r = env.xsetup(env.image(), null, args.toArray(new String[0]));
            assertEquals(r.toString(), 1, r.exit);
            assertTrue(r.out, r.out.contains("The license agreements must be accepted"));
        }
        // Checked after all three runs: a refused install must not even create the destination.
        assertFalse(Files.exists(target));
    }

    @Test
    public void installRefusesADestinationItCannotWriteOrThatHoldsTheModules() throws Exception {
        // root may write anywhere: a path below a regular file and one in /proc are unwritable all the same
        Path file = Files.writeString(env.dir.resolve("a-file"), "");
        Result r = env.install(file.resolve("dest"), "Edition=Ellarel Tools Standard");
        assertNotEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("is a file, not a directory"));
        // For the /proc path, the error only has to start with ERROR: and name the path; its
        // wording is left open.
        r = env.install(Path.of("/proc/ellarel-dest"), "Edition=Ellarel Tools Standard");
        assertNotEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("ERROR: ") && r.out.contains("/proc/ellarel-dest"));

        Path used = env.dir.resolve("used");
        // A tools directory that already exists makes the destination count as holding Core Tools.
        // The refusal must come before .xinstall is written.
        Files.createDirectories(used.resolve("tools"));
        r = env.install(used, "Edition=Ellarel Tools Standard");
        assertNotEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("Core Tools 2026.1 is already installed in " + used));
        assertFalse(Files.exists(used.resolve(".xinstall")));
    }

    @Test
    public void diskUsageOptimizationHardLinksTheFilesTwoModulesShare() throws Exception {
        // Runs once with the option off and once with it on. common.txt must have the same content
        // in both modules either way, and be one hard-linked file only when optimize is 1.
        for (int optimize = 0; optimize <= 1; optimize++) {
            Path dir = env.dir.resolve("optimize" + optimize);
            Result r = env.install(dir, "Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:1",
                    "CreateProgramGroupShortcuts=0", "EnableDiskUsageOptimization=" + optimize);
            assertEquals(r.toString(), 0, r.exit);
            Path core = dir.resolve("tools/share/common.txt");
            Path extras = dir.resolve("extras/share/common.txt");
            assertEquals(Files.readString(core), Files.readString(extras));
            assertEquals(optimize == 1, Files.isSameFile(core, extras));
        }
        // Only 0 and 1 are accepted. yes must be rejected with exit 1 and a message naming the key
        // and the value.
        Result r = env.install(env.dir.resolve("optimize-yes"), "Edition=Ellarel Tools Standard", "EnableDiskUsageOptimization=yes");
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("Invalid value for EnableDiskUsageOptimization in the configuration file: yes"));
    }
}
