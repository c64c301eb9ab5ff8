/*
 * Runs the ListEditions and ConfigGen batch jobs on the sample image and checks what they print or
 * write. The ConfigGen test then passes the written config to an Install run, so the generated
 * file must also install, not just contain the expected lines.
 */
package com.ellarel.installer.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs that read the install data of the sample image: ListEditions and ConfigGen. */
public class ImageDataTest {

    private static TestEnv env;

    @BeforeClass
    public static void setUp() throws Exception {
        env = new TestEnv();
    }

    @Test
    public void listEditionsPrintsEachEditionWithItsModulesAndScripts() throws Exception {
        Result r = env.xsetup(env.image(), null, "-b", "ListEditions");
        assertEquals(r.toString(), 0, r.exit);
        // The Standard block is cut out as the text between the two edition names, so its checks
        // cannot match lines of the Enterprise block. This needs Standard to be printed before
        // Enterprise, or substring gets a negative range and throws.
        String standard = r.out.substring(r.out.indexOf("Ellarel Tools Standard"), r.out.indexOf("Ellarel Tools Enterprise"));
        assertTrue(r.out, standard.contains("Core Tools:1"));
        assertTrue(r.out, standard.contains("Extras:0"));
        assertTrue(r.out, standard.contains("Set up the tools:1"));
        assertTrue(r.out, r.out.substring(r.out.indexOf("Ellarel Tools Enterprise")).contains("Analyzer:1"));
    }

    @Test
    public void configGenAsksAgainOnAWrongChoiceAndWritesAConfigThatInstalls() throws Exception {
        // The answers are read one a line. 7 is meant to be refused so the job asks again, and the
        // remaining answers must lead to the Enterprise edition with Core Tools and Analyzer, as
        // the checks below require.
        Result r = env.xsetup(env.image(), "7\n1\n2\n", "-b", "ConfigGen");
        assertEquals(r.toString(), 0, r.exit);
        Path config = env.home.resolve(".Ellarel/install_config.txt");
        String text = Files.readString(config);
        assertTrue(text, text.contains("Edition=Ellarel Tools Enterprise"));
        assertTrue(text, text.contains("Modules=Core Tools:1,Extras:0,Analyzer:1"));

        Path dest = env.dir.resolve("configgen-dest");
        r = env.xsetup(env.image(), null, "-b", "Install", "-a", "EllarelEULA,3rdPartyEULA", "-c", config.toString(), "-l", dest.toString());
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(Files.exists(dest.resolve("analyzer/bin/analyze.sh")));
        assertTrue(Files.exists(dest.resolve(".xinstall/Enterprise_2026.1/data/instRecord.dat")));
    }

    @Test
    public void configGenEndsWithAnErrorWhenItsInputEnds() throws Exception {
        // Empty standard input leaves ConfigGen with no answer at all. Any non-zero exit passes,
        // because the exact code is not checked.
        Result r = env.xsetup(env.image(), "", "-b", "ConfigGen");
        assertNotEquals(r.toString(), 0, r.exit);
    }
}
