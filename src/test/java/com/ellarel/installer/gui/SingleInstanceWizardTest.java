/*
 * With one wizard running in this JVM on its welcome page, the test starts the image's xsetup as a
 * second process on its own thread. That process must still be running after five seconds, waiting
 * on its message. Pressing Enter until it finishes must end it with exit status 11, while the
 * first wizard stays on its welcome page.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.api.InstallerLauncher;

import java.awt.event.KeyEvent;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;

import org.junit.Test;

/** A second wizard, started as a process while one runs in the test. */
public class SingleInstanceWizardTest {

    @Test(timeout = 300000)
    public void aSecondWizardShowsTheSingleInstanceMessageAndExitsWith11() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));

        FutureTask<Result> second = new FutureTask<>(() -> env.xsetup(env.image(), null));
        new Thread(second).start();
        // it waits on its message until that is closed
        Thread.sleep(5000);
        // The process is not done after five seconds, so it did not exit without the message being
        // closed.
        assertFalse(second.isDone());
        Result r = pressKeysUntilDone(second, new int[] {KeyEvent.VK_ENTER});
        assertEquals(r.toString(), 11, r.exit);
        // The first wizard is still on its welcome page after the second one exits.
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
    }
}
