/*
 * Keeps a per-class port record in a settings file so that a second launch of the same frame class
 * can contact the running one over a loopback socket. The constructor reads that file: if it
 * already holds a positive port, the subclass's notifyExistingInstance gets that port, then the
 * file is deleted and replaced with this instance's own port. Published ports come from a listener
 * thread that reads one line per connection, replies OK and passes the line to handleMessage. A
 * shutdown hook stops the listener and removes the file.
 */
package singleton;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.Settings;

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

import org.apache.log4j.Logger;

public abstract class SingletonFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogConfig.getLogger("com.ellarel.installer.gui.singletonapp.SingletonFrame");

    private ServerSocket serverSocket;

    private Thread listenerThread;

    /**
     * Shared between the listener thread and the shutdown hook, hence volatile; cleared only by
     * cleanup.
     */
    private volatile boolean running = true;

    public SingletonFrame() throws HeadlessException, SingletonException {
        super();

        // Runs before the shutdown hook is registered, so a SingletonException here leaves no hook
        // behind.
        this.checkExistingInstance();

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                cleanup();
            }
        });

    }

    protected abstract void notifyExistingInstance(int port);

    protected abstract void handleMessage(String message);

    private void cleanup() {
        // Cleared before the socket is closed, so the accept failure that the close causes is not
        // logged as an error by the listener loop.
        running = false;
        Settings.getSettingsFile(SingletonFrame.this.getClass()).delete();

        if (listenerThread != null) {
            if (listenerThread.isAlive()) {
                listenerThread.interrupt();
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e1) {
                logger.trace(e1);
            }
        }
    }

    private int startServer() throws IOException {
        // Port 0 lets the system pick a free port; the backlog is 50 and only loopback clients can
        // connect.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int localPort = serverSocket.getLocalPort();
        serverSocket.setReceiveBufferSize(1024);
        startListening();
        return localPort;
    }

    private void startListening() throws IOException {
        logger.debug("Starting to listen");
        listenerThread = new Thread("NewHandleThread") {
            public void run() {
                while (running) {
                    try {
                        Socket s = serverSocket.accept();

                        // A connection accepted while shutting down is left unhandled.
                        if (!running) {
                            continue;
                        }

                        logger.trace("Got socket connection from: " + s.getInetAddress().getHostName() + ":" +
                                     s.getPort());
                        s.setReceiveBufferSize(1024);
                        s.setSendBufferSize(1024);
                        logger.trace("Socket recieve buffer size: " + s.getReceiveBufferSize());
                        // Bounds the readLine in handleConnection to 10 seconds; a timeout arrives
                        // there as an IOException and is only logged.
                        s.setSoTimeout(10000);
                        handleConnection(s);
                    } catch (Throwable e) {
                        if (running) {
                            logger.error("There was an error while handling: ", e);
                        }
                    }
                }
            }


        };

        listenerThread.setDaemon(true);
        listenerThread.start();

    }

    private void handleConnection(Socket s) {

        PrintWriter pw = null;
        BufferedReader br = null;

        try {
            pw = new PrintWriter(s.getOutputStream(), true);
            br = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Only the first line is read; it is null if the peer closes without sending, and that
            // null still reaches handleMessage.
            String newHandle = br.readLine();
            logger.debug("Read: " + newHandle);
            // The acknowledgement goes out before handleMessage runs, so the sender is not held up
            // by the subclass's handling.
            pw.println("OK");

            handleMessage(newHandle);

        } catch (IOException e) {
            logger.debug(e);
        } finally {
            if (pw != null) {
                pw.close();
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.debug(e);
                }
            }

            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    logger.debug(e);
                }
            }
        }
    }

    private void checkExistingInstance() throws SingletonException {
        File settingsFile = Settings.getSettingsFile(this.getClass());

        if (settingsFile.exists()) {
            try {
                String ports = FileUtilities.readFile(settingsFile.getAbsolutePath());
                try {
                    Integer port = Integer.parseInt(ports);

                    // A file holding -1, written when a server could not start, fails this test,
                    // so nothing is notified or published and no listener runs.
                    if (port != null && port > 0) {
                        notifyExistingInstance(port);

                        // This instance takes over the record; if the file cannot be deleted,
                        // construction fails.
                        if (settingsFile.delete()) {
                            publishPort(settingsFile);
                        } else {
                            throw new SingletonException();
                        }
                    }

                } catch (NumberFormatException e) {
                    // ignore
                }
            } catch (IOException e1) {
                logger.debug(e1);
            }
        } else {
            publishPort(settingsFile);
        }
    }

    private void publishPort(File settingsFile) {
        int port;
        try {
            port = startServer();
        } catch (IOException e1) {
            logger.debug("Could not start socket, ignoring", e1);
            // The file still gets written, with -1, so later launches skip notification.
            port = -1;
        }
        try {
            FileUtilities.writeFile(settingsFile.getAbsolutePath(), port + "");
        } catch (IOException e) {
            // Exits with the ordinal of the SingletonInstaller exit code when the port cannot be
            // recorded.
            System.exit(InstallConsts.ExitCode.SingletonInstaller.ordinal());
        }
    }
}
