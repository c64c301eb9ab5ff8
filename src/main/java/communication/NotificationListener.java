/*
 * Receives notifications pushed by local processes: a loopback server socket on a free port
 * accepts connections, and each connection carries one XML notification that is parsed and passed
 * to every registered listener. The singleton opens the socket and starts the accept thread in its
 * constructor, and callers learn the chosen port through getPort. Each connection is handled on
 * its own daemon thread, while the accept thread is not a daemon.
 */
package communication;

import com.ellarel.installer.utils.LogUtils;
import com.ellarel.xic.data.Notification;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;

/**
 * The Class NotificationListener.
 */
public class NotificationListener {
	/**
	 * getPort returns this value when the server socket could not be opened.
	 */
	public static final int UNSET_PORT = -1;
	ServerSocket serverSocket;
	private int port = UNSET_PORT;
	Thread listenThread;
	/**
	 * Volatile because the accept thread reads it while other threads may change it.
	 */
	volatile boolean running = true;
	private final int bufferSize = 5 * 1024;
	public static final int SOCKET_TIMEOUT_MILLIS = 60000;

	/** The logger. */
	static final Logger logger = LogUtils
			.getLogger("com.ellarel.xic.communication.NotificationListener");
	/** The Listeners.. */
	private List<app.notify.NotificationListener> listeners;

	/** The instance of {@link NotificationListener}. */
	private static final NotificationListener instance = new NotificationListener();

	/**
	 * Instantiates a new notification listener.
	 */
	private NotificationListener() {
		// Copy-on-write lets connection threads iterate over the listeners while addListener adds
		// to them.
		listeners = new CopyOnWriteArrayList<app.notify.NotificationListener>();
		try {
			openServerSocket();
			startListening();
		} catch (IOException e) {
			// A failure here is only logged, so the singleton still exists, and if the socket was
			// never opened getPort returns UNSET_PORT.
			logger.error("FATAL There was an error starting server / listening socekt",
					e);
		}					
	}
		
	public int getPort(){
		return port;
	}
	public void addListener(app.notify.NotificationListener listener) {
		// A listener already in the list is not added a second time.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	private void startListening() throws IOException {
		logger.debug("Starting to listen");
		listenThread = new Thread("NewHandleThread") {
		  public void run() {
					while (NotificationListener.this.running) {
						try {
							Socket socket = serverSocket.accept();
							// A connection accepted after running is cleared is not handled.
							if (!running)
								continue;
							logger.trace("Got socket connection from: "
									+ socket.getInetAddress().getHostName()
									+ ":" + socket.getPort());
							socket.setReceiveBufferSize(bufferSize);
							socket.setSendBufferSize(bufferSize);
							logger.trace("Socket recieve buffer size: "
									+ bufferSize);
							// A client that stops sending holds its handler thread for at most 60
							// seconds before the read fails.
							socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
							final Socket finalSocket = socket;
							Thread t = new Thread() {
		          public void run() {
										handleConnection(finalSocket);
									}
							};
							t.setDaemon(true);
							t.start();
						} catch (Throwable e) {
							// Errors are logged only while running, so errors thrown during
							// shutdown of the socket are not reported.
							if (running) {
								logger.error(
										"There was an error while handling: ", e);
							}
						}
					}
		  }
		};
		listenThread.setDaemon(false);
		listenThread.start();
	}

	/**
	 * Gets the single instance of NotificationListener.
	 * 
	 * @return single instance of NotificationListener
	 */
	public static NotificationListener getInstance() {
		return instance;
	}

	/**
	 * Handle connection.
	 * 
	 * @param socket
	 *            the socket
	 */
	private void handleConnection(Socket socket) {
		InputStream is = null;
		try {
			// Each connection yields exactly one Notification, and each listener receives it in
			// its own single-element list.
			JAXBContext context = JAXBContext.newInstance(Notification.class);
			is = socket.getInputStream();
			Unmarshaller unmarshaller = context.createUnmarshaller();
			// No DTDs or external entities in the received XML
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			Notification notification = (Notification) unmarshaller
					.unmarshal(xmlInputFactory.createXMLStreamReader(is));
			for (app.notify.NotificationListener nl : listeners) {
				List<Notification> ns = new ArrayList<Notification>();
				ns.add(notification);
				nl.onNotificationsChanged(ns);
			}
		} catch (JAXBException | XMLStreamException e) {
			logger.error("There was an error while creating notification: ", e);
		} catch (IOException e) {
			logger.error("There was an error while reading socket content", e);
		} finally {
			// Closing the socket's input stream also closes the socket.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error(
							"There was an error while closing socket input stream",
							e);
				}
			}
		}
	}

	/**
	 * Open server socket.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void openServerSocket() throws IOException {
		logger.debug("StartingServerSocket");
		// Port 0 lets the operating system pick a free port, the backlog allows 50 pending
		// connections, and binding to loopback means only this machine can connect.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = serverSocket.getLocalPort();
		serverSocket.setReceiveBufferSize(bufferSize);
	}

}
