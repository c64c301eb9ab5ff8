/*
 * Runs the image's xsetup as a separate process from the test folder. A WizardAgent, loaded
 * through JAVA_TOOL_OPTIONS, is given a script: step to the licences, open the licence link, save
 * the shown text, then close the text and cancel the wizard. The test then reads the image's
 * language bundle to find which licence file it names. It compares that file's contents with what
 * the agent saved.
 */
package com.ellarel.installer.gui;

import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.WizardAgent;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class EulaDialogTest {

    /** The wizard started by the image's xsetup from another folder shows the licence file its bundle names. */
    @Test(timeout = 300000)
    public void licenceLinkOpensTheLicenceText() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        Path agent = env.dir.resolve("agent");
        // The agent option is appended to the environment's own tool options, so those stay in
        // force for the child process.
        env.env.put("JAVA_TOOL_OPTIONS", env.javaToolOptions() + " " + WizardAgent.option(agent,
                "Next >", "link Ellarel End User License Agreement", "save shown.txt", "Close", "Cancel", "Yes"));
        Result r = env.run(env.dir, null, List.of(env.image().resolve("xsetup").toString()));

        Properties bundle = new Properties();
        try (FileReader in = new FileReader(env.image().resolve("data/dynamic_language_bundle.properties").toFile())) {
            bundle.load(in);
        }
        // The licence file name comes from the bundle's property, resolved against the image's
        // data folder, exactly as the wizard resolves what it shows.
        String licence = Files.readString(env.image().resolve("data").resolve(bundle.getProperty("ELLAREL_LICENSE_FILE")));
        // The process result is the assertion message, so a mismatch also shows the child's output
        // and exit status.
        assertEquals(r.toString(), licence, Files.readString(agent.resolve("shown.txt")));
    }
}
