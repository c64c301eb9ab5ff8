/*
 * Keeps one running instance per lock file. The constructor reads a port number from the lock file
 * and passes it to the subclass to contact the running instance. It then opens its own loopback
 * server socket and writes that port to the file. A daemon listener thread accepts connections,
 * reads one line from each, answers OK and hands the line to handleMessage. A shutdown hook clears
 * the running flag, deletes the lock file, interrupts the listener and closes the socket, which
 * also releases a blocked accept.
 */
package app.errors;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * Frame that coordinates with an already running instance through a lock file holding a local socket port.
 */
public abstract class SingletonFrame extends JFrame {
    /**
     * Serial Version UID
     */
	@SuppressWarnings("javadoc")
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogUtils.getLogger("com.ellarel.installer.gui.singletonapp.SingletonFrame");

    private ServerSocket serverSocket;
    private Thread listenerThread;
    /**
     * Volatile because the shutdown hook thread writes it while the listener thread reads it.
     */
    private volatile boolean running = true;

    public SingletonFrame() throws HeadlessException, SingletonException {
        // This runs before any subclass constructor body, so notifyExistingInstance overrides
        // called from here see subclass fields still unassigned.
        checkExistingInstance();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                shutdown();
            }
        });
    }

    protected abstract void notifyExistingInstance(int port);

    protected abstract void handleMessage(String message);

    private void shutdown() {
        running = false;
        File lockFile = RuntimeUtilities.getLockFile(getClass());
        lockFile.delete();
        if (listenerThread != null && listenerThread.isAlive()) {
            listenerThread.interrupt();
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.trace("", e);
            }
        }
    }

    private int startServer() throws IOException {

        // Port 0 lets the system pick a free port, with a backlog of 50, bound to the loopback
        // address so only connections from this machine are accepted.
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = serverSocket.getLocalPort();
        this.serverSocket.setReceiveBufferSize(1024);
        startListening();
        return port;
    }

    private void startListening() throws IOException {
        log.debug("Starting to listen");

        this.listenerThread = new Thread("NewHandleThread") {
            @Override
            public void run() {
                while (running) {
                    try {
                        Socket socket = serverSocket.accept();
                        // Once shutdown closes the server socket, accept throws, and a connection
                        // accepted after running is cleared is not handled.
                        if (!running) {
                            continue;
                        }
                        log.trace("Got socket connection from: " + socket.getInetAddress().getHostName() + ":" + socket.getPort());
                        socket.setReceiveBufferSize(1024);
                        socket.setSendBufferSize(1024);
                        log.trace("Socket recieve buffer size: " + socket.getReceiveBufferSize());
                        // The 10000 ms read timeout stops a silent client from blocking the single
                        // listener thread for good; the timeout surfaces as an IOException that
                        // handleConnection logs.
                        socket.setSoTimeout(10000);
                        handleConnection(socket);
                    } catch (Throwable err) {
                        // Errors raised after shutdown starts come from the closed socket and are
                        // not logged.
                        if (running) {
                            log.error("There was an error while handling: ", err);
                        }
                    }
                }
            }
        };

        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    private void handleConnection(Socket socket) {
        PrintWriter output = null;
        BufferedReader input = null;
        try {
            output = new PrintWriter(socket.getOutputStream(), true);
            input = new BufferedReader(
                new InputStreamReader(socket.getInputStream()));
            // Only the first line is read; a client that closes without sending one yields null,
            // which still reaches handleMessage.
            String message = input.readLine();
            log.debug("Read: " + message);
            // The reply goes out before handleMessage runs, and handleMessage runs on the listener
            // thread rather than the event dispatch thread.
            output.println("OK");
            handleMessage(message);
        } catch (IOException err) {
            log.debug("", err);
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException err) {
                    log.debug("", err);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException err) {
                    log.debug("", err);
                }
            }
        }
    }

    private void checkExistingInstance() throws SingletonException {
        File lockFile = RuntimeUtilities.getLockFile(getClass());
        // A positive port notifies the running instance, deletes the file and falls through to
        // publish this instance's port; for example, the text 51234 calls
        // notifyExistingInstance(51234). Zero, a negative value, unparsable text or a read error
        // returns without publishing. A failed delete throws SingletonException out of the
        // constructor.
        if (lockFile.exists()) {
            try {
                String text = FileUtilities.readText(lockFile.getAbsolutePath());
                Integer intLineo = null;
                try {
                    intLineo = Integer.parseInt(text.trim());

                    if (intLineo != null && intLineo > 0) {
                        notifyExistingInstance(intLineo);
                        if (!lockFile.delete()) {
                            throw new SingletonException();
                        }
                    } else {
                        return;
                    }
                } catch (NumberFormatException nfe) {
                    // the line in the lock file is not a valid integer
                    return;
                }
            } catch (IOException err) {
                log.debug("", err);
                return;
            }
        }
        publishPort(lockFile);
    }

    private void publishPort(File lockFile) {

        int port;
        try {
            port = startServer();
        } catch (IOException e) {
            log.debug("Could not start socket, ignoring", e);
            // Writing -1 makes a later instance take the non-positive branch and return without
            // notifying.
            port = -1;
        }
        try {
            FileUtilities.writeText(lockFile, "" + port);
        } catch (IOException e) {
            // If the lock file cannot be written, the process exits with the ordinal of the
            // SingletonInstaller exit code.
            System.exit(InstallConsts.ExitCode.SingletonInstaller.ordinal());
        }
    }

}
