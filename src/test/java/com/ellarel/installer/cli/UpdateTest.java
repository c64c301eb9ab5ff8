/*
 * Installs the Standard and Enterprise editions once for the class and applies the update image to
 * them with -b Update and -b ForceUpdate. Update must be told the Destination when more than one
 * install could take it. ForceUpdate also needs XInstallDirectory. assertUpdated checks four signs
 * of an applied update: the tool script text, the record's version, the copied udata.dat, and the
 * registry entry's display and build versions. A copy of the update image with a rewritten
 * applies-to version must be refused, leaving the install unchanged.
 */
package com.ellarel.installer.cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.BeforeClass;
import org.junit.Test;

/** The update image (data/udata.dat applies to 2026.1 build 1001) on installs of the sample image: -b Update and -b ForceUpdate. */
public class UpdateTest {

    private static TestEnv env;
    private static Path standard;
    private static Path enterprise;

    @BeforeClass
    public static void setUp() throws Exception {
        env = new TestEnv();
        standard = env.dir.resolve("standard");
        // Both installs can take the update, which makes the first Update run ambiguous. Only
        // enterprise is updated, and standard must stay at 2026.1 for every test in the class.
        enterprise = env.dir.resolve("enterprise");
        Result r = env.install(standard, "Edition=Ellarel Tools Standard", "ProgramGroupFolder=Standard");
        assertEquals(r.toString(), 0, r.exit);
        r = env.install(enterprise, "Edition=Ellarel Tools Enterprise", "ProgramGroupFolder=Enterprise");
        assertEquals(r.toString(), 0, r.exit);
    }

    @Test
    public void updateAppliesTheArchivesToTheInstallNamedByDestinationAndRaisesItsVersion() throws Exception {
        Result r = env.xsetup(env.updateImage(), null, "-b", "Update");
        // With two matching installs and no config, Update refuses with exit 1 instead of choosing
        // one.
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("More than one installation can take this update. Set Destination"));

        r = env.xsetup(env.updateImage(), null, "-b", "Update", "-c", env.config("Destination=" + enterprise).toString());
        assertEquals(r.toString(), 0, r.exit);
        assertUpdated(enterprise, enterprise.resolve(".xinstall/Enterprise_2026.1"));
        // The closing quote in the match fails on 2026.1.1, so this shows the standard install was
        // left unchanged.
        assertTrue(Files.readString(standard.resolve("tools/bin/tool.sh")).contains("Ellarel Tools 2026.1\""));
    }

    @Test
    public void forceUpdateUpdatesTheNamedInstallAndAModuleAddedLaterGetsItsUpdateToo() throws Exception {
        // A separate install, so forcing the update leaves the shared ones alone. Shortcuts are
        // off, so it adds no program group.
        Path dest = env.dir.resolve("forced");
        Result r = env.install(dest, "Edition=Ellarel Tools Standard", "CreateProgramGroupShortcuts=0");
        assertEquals(r.toString(), 0, r.exit);
        Path xinstall = dest.resolve(".xinstall/Standard_2026.1");
        r = env.xsetup(env.updateImage(), null, "-b", "ForceUpdate", "-c", env.config("Destination=" + dest).toString());
        // Destination alone is not enough for ForceUpdate: it must exit 1 and ask for
        // XInstallDirectory.
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("XInstallDirectory must be set"));

        r = env.xsetup(env.updateImage(), null, "-b", "ForceUpdate", "-c",
                env.config("Destination=" + dest, "XInstallDirectory=" + xinstall).toString());
        assertEquals(r.toString(), 0, r.exit);
        assertUpdated(dest, xinstall);

        // the record's version differs from the original one, so the install's installer adds the module's update
        r = env.xsetup(xinstall, null, "-b", "Add", "-c",
                env.config("Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:1").toString());
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(Files.exists(dest.resolve("extras/bin/extra.sh")));
        assertTrue(Files.exists(dest.resolve("extras/share/extras-update.txt")));
    }

    @Test
    public void updateIsRefusedWithoutAnInstallItAppliesTo() throws Exception {
        // Update run from the plain install image must be refused with exit 1, since that image
        // carries no update.
        Result r = env.xsetup(env.image(), null, "-b", "Update");
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("This image does not contain an update."));

        // The copy applies to 2025.2, which neither install has, so even with Destination set no
        // match is found. Any non-zero exit passes.
        r = env.xsetup(updateImageFor("2025.2"), null, "-b", "Update", "-c", env.config("Destination=" + standard).toString());
        assertNotEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("No installation was found that this update applies to."));
        assertTrue(Files.readString(standard.resolve("tools/bin/tool.sh")).contains("Ellarel Tools 2026.1\""));
    }

    private static void assertUpdated(Path dest, Path xinstall) throws Exception {
        assertTrue(Files.readString(dest.resolve("tools/bin/tool.sh")).contains("Ellarel Tools 2026.1.1"));
        // The leading space and quotes match the version attribute itself, not other text that
        // happens to contain the version.
        assertTrue(Files.readString(xinstall.resolve("data/instRecord.dat")).contains(" version=\"2026.1.1\""));
        assertTrue(Files.exists(xinstall.resolve("data/udata.dat")));
        String entry = env.registryEntry(xinstall);
        // The build number must change to 1002 along with the display version.
        assertTrue(entry, entry.contains("<displayVersion>2026.1.1</displayVersion>") && entry.contains("<buildVersion>1002</buildVersion>"));
    }

    /** A copy of the update image whose udata.dat applies to another version. */
    private static Path updateImageFor(String version) throws Exception {
        // Files.copy is given no REPLACE_EXISTING and throws if the target exists, so each version
        // can be used once per TestEnv.
        Path copy = env.dir.resolve("update-" + version);
        try (Stream<Path> files = Files.walk(env.updateImage())) {
            // The walk is collected first and still lists parents before children, so each
            // directory exists before files are copied into it.
            for (Path f : files.collect(Collectors.toList())) {
                Files.copy(f, copy.resolve(env.updateImage().relativize(f).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // udata.dat is opened as a zip. Its udata.xml entry is read, removed, and added back with
        // the changed text, all in the copy's archive.
        ZipFile udata = new ZipFile(copy.resolve("data/udata.dat").toFile());
        String xml;
        try (InputStream in = udata.getInputStream(udata.getFileHeader("udata.xml"))) {
            xml = new String(in.readAllBytes(), UTF_8);
        }
        udata.removeFile("udata.xml");
        ZipParameters entry = new ZipParameters();
        entry.setFileNameInZip("udata.xml");
        // The trailing < keeps the match to exactly 2026.1, so a longer version such as 2026.1.1
        // in the XML is not rewritten.
        udata.addStream(new ByteArrayInputStream(xml.replace("<appliesToVersion>2026.1<", "<appliesToVersion>" + version + "<").getBytes(UTF_8)), entry);
        return copy;
    }
}
