/*
 * Runs the launcher of the sample image with no standard input and checks the exit code and
 * printed text for -h and for an unknown option. Both tests share one TestEnv, built once for the
 * class.
 */
package com.ellarel.installer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher's command line: usage and option errors. */
public class InstallerLauncherTest {

    /**
     * Shared by both tests. It is created once in setUp and not reset between them.
     */
    private static TestEnv env;

    @BeforeClass
    public static void setUp() throws Exception {
        env = new TestEnv();
    }

    @Test
    public void helpPrintsTheUsageWithTheOptionTexts() throws Exception {
        Result r = env.xsetup(env.image(), null, "-h");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("usage: xsetup"));
        // The option texts are matched with their exact column spacing, so any change to the usage
        // layout breaks these checks.
        assertTrue(r.out, r.out.contains("-b,--batch <arg>      Batch action"));
        assertTrue(r.out, r.out.contains("-c,--config <arg>     Configuration file"));
    }

    @Test
    public void anUnknownOptionPrintsTheErrorAndTheUsage() throws Exception {
        Result r = env.xsetup(env.image(), null, "-z");
        // An unknown option must exit with 1 and still print the usage after the error line.
        assertEquals(r.toString(), 1, r.exit);
        assertTrue(r.out, r.out.contains("Unrecognized option: -z"));
        assertTrue(r.out, r.out.contains("usage: xsetup"));
    }
}
