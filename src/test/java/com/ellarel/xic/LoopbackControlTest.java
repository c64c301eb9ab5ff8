/*
 * Checks that other processes reach an XIC already running in this JVM. The first test closes
 * XIC's window, waits until it is hidden, and runs the install's xic script again; it expects exit
 * 11 and the window showing once more. It then adds a Tips notification to the served list, runs
 * the install's xsetup with Add, and requires the Tips row, before a second install into dest2.
 * The second test leaves a lock file naming a loopback port that accepts and closes at once, and
 * expects an install to end with 0.
 */
package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.*;
import static com.ellarel.xic.XicEnv.row;
import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;

import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A second start, an install's refreshXic and shutdownXic reach the running XIC. */
public class LoopbackControlTest {

    @Test(timeout = 300000)
    public void aSecondStartAndTheCommandLineControlTheRunningXic() throws Exception {
        XicEnv x = new XicEnv();
        x.startXic();
        XIC xic = find(XIC.class, f -> true);
        // A WINDOW_CLOSING event is dispatched rather than calling dispose. The following wait
        // shows that closing only hides the frame.
        SwingUtilities.invokeAndWait(() -> xic.dispatchEvent(new WindowEvent(xic, WindowEvent.WINDOW_CLOSING)));
        waitFor("hidden", () -> !xic.isShowing());

        Result second = x.env.run(x.dest, null, List.of(x.dest.resolve("xic/xic").toString()));
        assertEquals(second.toString(), 11, second.exit);
        waitFor("shown again", xic::isShowing);

        x.serve("<notification id=\"Tips\" type=\"INFO_NOTIFICATION_E\"><name>Tips</name><version>2026.1</version>"
                + "<date>2026-12-02T10:00:00Z</date><appliesToEdition>Standard_PCKG</appliesToEdition></notification>");
        Result add = x.env.xsetup(x.dest.resolve(".xinstall/Standard_2026.1"), null, "-b", "Add", "-c",
                x.env.config("Edition=Ellarel Tools Standard", "Modules=Core Tools:1,Extras:1").toString());
        assertEquals(add.toString(), 0, add.exit);
        // Tips is served only after XIC started, so finding its row means XIC fetched the list
        // again after the Add run.
        row("Tips");

        Result install = x.env.install(x.env.dir.resolve("dest2"), "Edition=Ellarel Tools Enterprise");
        assertEquals(install.toString(), 0, install.exit);
        assertEquals(0, exitStatus());
    }

    /** A lock file left behind, whose port now closes without answering, stops no install. */
    @Test(timeout = 300000)
    public void aStaleLockWhosePortAnswersNothingStopsNoInstall() throws Exception {
        TestEnv env = new TestEnv();
        // Port 0 picks a free port and the backlog is 50; the socket is bound to loopback only.
        try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Each accepted socket is closed at once with nothing written. The loop ends when
                // accept throws, which happens once the outer try closes the server socket.
                while (true) {
                    try (Socket closed = other.accept()) {
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // The lock file holds nothing but the port number as decimal text.
            Files.writeString(env.home.resolve(".XIC.lock"), Integer.toString(other.getLocalPort()));
            Result install = env.install(env.dir.resolve("dest"), "Edition=Ellarel Tools Standard");
            assertEquals(install.toString(), 0, install.exit);
        }
    }
}
