/*
 * Checks that a notification fetch left without an answer does not block a later refresh. XIC
 * starts against a loopback socket that accepts the first fetch and never replies. While that
 * connection is still open, the notification URL is set back to the working server, and View >
 * Refresh must bring up the update row.
 */
package com.ellarel.xic;

import static com.ellarel.xic.XicEnv.menu;
import static com.ellarel.xic.XicEnv.row;

import com.ellarel.installer.GuiDriver;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A notification server that takes the connection and never answers (XIC is one per JVM, so its own class). */
public class SilentNotificationServerTest {

    @Test(timeout = 300000)
    public void aFetchThatGetsNoAnswerHoldsNoLaterRefresh() throws Exception {
        XicEnv x = new XicEnv();
        // The working URL is saved before it is replaced, so it can be restored later.
        String served = x.env.env.get("ELLAREL_NOTIFICATION_URL");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            x.env.env.put("ELLAREL_NOTIFICATION_URL", "http://127.0.0.1:" + silent.getLocalPort() + "/swhelp");
            x.env.env.put("READ_TIMEOUT", "1000");
            x.startXic();
            // The fetch's connection stays open with no reply until the row is found, so the
            // refresh runs while the first fetch still waits.
            try (Socket fetch = silent.accept()) {
                GuiDriver.setEnv("ELLAREL_NOTIFICATION_URL", served);
                menu("Refresh");
                row("Ellarel Tools 2026.1.1 Update");
            }
        }
    }
}
