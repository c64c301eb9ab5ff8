/*
 * Decides whether the installer can reach its server by downloading a data file over the current
 * network route, and keeps the result in a shared connected flag. checkInternetConnection tries
 * proxy settings from the installer configuration, then the system proxy, then a direct
 * connection. Each route passes through setProxy or detectSystemProxy, which parse a proxy string,
 * apply it through ProxySettings and call testConnection. A successful download is unmarshalled
 * into InstallClientInfo. One eagerly built instance holds all this state.
 */
package app.net;

import com.ellarel.installer.data.InstallClientInfo;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.swig.SystemProxy;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;

public class InternetConnectionChecker {
	private static final String PROXY_DIRECT = "DIRECT";
	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.network.DetectInternetConnection");
	private File testFile;
	private InstallClientInfo installClientInfo = null;
	private boolean connected = false;
	/**
	 * Static, so it guards the flag for every caller; testConnection and checkInternetConnection
	 * both hold it, which makes a check wait for any test already running.
	 */
	private static final Object lock = new Object();
	private String proxyHost, proxyPort;
	private Downloader downloader;

	private InternetConnectionChecker() {

	}

	private static final InternetConnectionChecker instance = new InternetConnectionChecker();

	public static InternetConnectionChecker getInstance() {
		return instance;
	}

	/**
	 * A null host is rejected before any lookup. On a failed DNS lookup the error is logged at
	 * error level only when logError is set, always at debug, and then rethrown.
	 */
	private static void checkProxyHost(String proxyHost, boolean logError) throws UnknownHostException {
		if (proxyHost == null) {
			throw (new UnknownHostException("Proxy host is null!"));
		}
		try {
			InetAddress.getByName(proxyHost);
		} catch (UnknownHostException e) {
			String msg = "The proxy host: " + proxyHost + " is invalid";
			if (logError) {
				logger.error(msg);
			}
			logger.debug(msg, e);
			throw e;
		}
	}

	/**
	 * When the system proxy does not resolve, no test runs and the flag is returned as it was.
	 */
	public boolean autoDetectConnection() {
		try {
			detectSystemProxy();
			testConnection();
		} catch (UnknownHostException e) {
			// invalid system proxy, report as not connected
		}
		return connected;
	}

	public boolean isConnected() {
		synchronized (lock) {
			return connected;
		}
	}

	public boolean setProxy(String proxyHost, String proxyPort, String proxyUser, String proxyPwd) {
		
		if(proxyHost!=null && proxyHost.trim().length()>0){
			logger.debug("Got proxy host from user input: "+proxyHost);
			int colon_index = proxyHost.lastIndexOf(":");
			int forward_slash = proxyHost.indexOf("//");
			if(colon_index == -1){
				this.proxyHost=proxyHost;
			}else{
				if(forward_slash == -1){
					this.proxyHost = proxyHost.substring(0,colon_index);
					proxyPort = proxyHost.substring(colon_index+1);
				}else if(colon_index == proxyHost.indexOf(":")){
					this.proxyHost = proxyHost.substring(forward_slash+2);
				}else{
					this.proxyHost = proxyHost.substring(forward_slash+2,colon_index);
					proxyPort = proxyHost.substring(colon_index+1);
				}
			}
		}else{
			this.proxyHost = proxyHost;
		}

		//handle the unknownhostexception
		try{
			// The port is stored only after the host resolves. A null host, as passed for a direct
			// connection, throws here and falls through so that no proxy is applied. DIRECT is
			// cleared to null the same way. Any other host that does not resolve returns the
			// current flag without a test.
			checkProxyHost(this.proxyHost, true);
			this.proxyPort=proxyPort;
		}catch (UnknownHostException e) {
			logger.debug("Unknown host exception: "+e.getMessage());
			if(this.proxyHost!=null){
				//handle the case when proxy is DIRECT
				if(this.proxyHost.trim().toUpperCase().equals(PROXY_DIRECT)){
					logger.debug("Proxy host is DIRECT, will reset the proxy to use direct connection");
					this.proxyHost=null;
				}else{
					//not DIRECT, give up without testing the connection
					return connected;
				}
			}
		}
		
		// The route is applied before the test so the download goes through it.
		ProxySettings.applyProxy( this.proxyHost, proxyPort, proxyUser, proxyPwd );
		testConnection();

		return connected;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	String getProxyPort() {
		return proxyPort;
	}

	public void detectSystemProxy() throws UnknownHostException {
		SystemProxy getProxy = new SystemProxy();
		String proxy = getProxy.getProxy();
		if (proxy != null && proxy.trim().length() > 0) {
			// need to remove http:// or https:
			logger.debug("Got proxy settings from system "+proxy);
			// Port 80 is assumed when the system proxy string names none.
			proxyPort = "80";
			int colon_index = proxy.lastIndexOf(":");
			int forward_slash = proxy.indexOf("//");
			if(colon_index == -1){
				proxyHost = proxy;
			}else{
				if(forward_slash == -1){
					proxyHost = proxy.substring(0,colon_index);
					proxyPort = proxy.substring(colon_index+1);
				}else if(colon_index == proxy.indexOf(":")){
					proxyHost = proxy.substring(forward_slash+2);
				}else{
					proxyHost = proxy.substring(forward_slash+2,colon_index);
					proxyPort = proxy.substring(colon_index+1);
				}
			}
			try{
				checkProxyHost(proxyHost, true);
			}catch (UnknownHostException e) {
				if(proxyHost==null){
					throw e;
				}
				if(proxyHost.trim().toUpperCase().equals(PROXY_DIRECT)){
					logger.debug("Proxy host is DIRECT, will reset the proxy to use direct connection");
					proxyHost=null;
				}else{
					throw e;
				}
			}
			// System proxies are applied with empty credentials; a host that does not resolve and
			// is not DIRECT has already thrown, so nothing is applied for it.
			ProxySettings.applyProxy(proxyHost, proxyPort, "", "");
		} else {
			logger.debug("Could not auto detect proxy settings");
		}
	}

	public InstallClientInfo getInstallClientInfo() {
		return installClientInfo;
	}

	/**
	 * Each call removes the previous test file and its directory, then builds a fresh directory
	 * named by the current millisecond time under the temp dir. The Downloader is created once,
	 * from the server URL setting plus the file name; later calls only retarget it to the new
	 * path. If the URL is malformed or construction fails, downloader stays null, and the next
	 * test ends in its catch-all with the flag false.
	 */
	private void createTestFile() {
		String dataFile = getTestFileName();
		long l = System.currentTimeMillis();
		if (testFile != null && testFile.exists()) {
			testFile.delete();
			testFile.getParentFile().delete();
		}
		testFile = new File(RuntimeUtilities.getTempDir(), "" + l);
		// Registered before the file, so when deleteOnExit runs in reverse order the file goes
		// first and the directory is empty by its turn.
		testFile.deleteOnExit();
		testFile = new File(testFile, dataFile);
		testFile.deleteOnExit();
		if (testFile.exists()) {
			boolean deleted = testFile.delete();
			if (!deleted) {
				logger.debug("Failed deleting the local used for testing internet connection." + testFile.getAbsolutePath());
			}
		}
		testFile.getParentFile().mkdirs();
		if (downloader == null) {
			URL url = null;
			String ellarelUrl = RuntimeUtilities.getSettingValue(InstallerSetting.EllarelURL);
			String urlString = ellarelUrl + "/" + dataFile;
			logger.debug("ELLAREL_URL is set to  " + ellarelUrl);
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				logger.error("Download error, invalid downlaod url: " + urlString);
			}

			if (url != null) {
				try {
					downloader = new Downloader(url, null, -1L, testFile, new ProgressListener() {

						@Override
						public void onProgress(long totalRead, boolean downloadCompleted) {
							// progress is not needed for the connection test
						}
					});
				} catch (InstallerException e) {
					logger.error("Unexpected Error", e);
				}
				logger.debug("Will download " + urlString);
			}
		} else {
			downloader.setFilePath(testFile.getAbsolutePath());
		}
	}

	/**
	 * A proxy server from the configuration decides the result on its own, with no direct
	 * fallback. Auto-detection runs only when no proxy host is recorded yet, and a direct attempt
	 * follows whenever the earlier routes did not connect.
	 */
	public boolean checkInternetConnection() {
		synchronized (lock) {
			// previously verified
			if (connected) {
				return connected;
			}

			boolean connect = InternetConnectionChecker.getInstance().isConnected();
			String proxy = InternetConnectionChecker.getInstance().getProxyHost();
			if (!connect) {
				String proxyServer = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyServer);
				String proxyPort = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPort);
				String proxyUser = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyUser);
				String proxyPwd = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPwd);
				

				if (proxyServer != null) {
					// using user-specified proxy settings
					connect = InternetConnectionChecker.getInstance().setProxy(proxyServer, proxyPort, proxyUser, proxyPwd);

					if (!connect) {
						logger.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_INTERNET_CONNECTION_SPECIFIED_PROXY_SETTINGS, true));
					}

					return connect;
				} else if (!connect && proxy == null) {
					// no user-specified proxy settings, try auto-detect
					connect = InternetConnectionChecker.getInstance().autoDetectConnection();

					if (!connect) {
						logger.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_INTERNET_CONNECTION_AUTO_PROXY_SETTINGS, true));
					}
					InternetConnectionChecker.getInstance().getProxyHost();
				}

				// could not connect using system proxy settings, try direct
				// connection
				if (!connect) {
					connect = InternetConnectionChecker.getInstance().setProxy(null, null, null,null);
					if (!connect) {
						logger.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_INTERNET_CONNECTION_DIRECT_CONNECT, true));
					}
				}
			}
			return connected;
		}
	}

	/**
	 * Clears the flag and proxyUrl first, so any path that does not reach a success leaves them
	 * reset. A completed download is the success signal.
	 */
	private void testConnection() {
		synchronized (lock) {
			connected = false;
			proxyUrl = null;
			createTestFile();
			try {
				boolean connectionSuccess = downloader.download();
				if (connectionSuccess) {
					// With FAKE_BAD_INTERNET_CONNECTION set to true, the first three successful
					// downloads are reported as failures. The static counter rises on every
					// success, whether or not the setting is on, and is never reset, so every
					// success from the fourth onward stands.
					if (fakeFailureCount < MAX_FAKE_FAILURES) {
						connectionSuccess = !Boolean.parseBoolean(RuntimeUtilities.getSetting("FAKE_BAD_INTERNET_CONNECTION", "false"));
					}
					fakeFailureCount++;
				}
				if (!connectionSuccess) {
					logger.warn("Error connecting to internet.");
					connected = false;
				} else {
					logger.info("Internet connection validated, can connect to internet.");
					synchronized (this) {
						connected = true;
						// Must run before the test file is deleted below, since it parses that
						// file.
						loadInstallClientInfo();
					}
				}
				testFile.delete();
				testFile.getParentFile().delete();
			} catch (InstallerException e1) {
				logger.debug("Checking error to find out what to do with it.", e1);
				// A FileNotFoundException cause still counts as connected. An HttpException2
				// leaves its localized status text in proxyUrl. Other errors leave the flag false.
				if (e1.getRetryable()) {
					if (e1.getCause()!=null && e1.getCause() instanceof FileNotFoundException) {
						logger.debug("Ignoring file not in server!",e1.getCause());
						synchronized (this) {
							connected = true;
						}
					}else if (e1 instanceof HttpException2) {
						logger.debug(e1.getMessage());
						HttpException2 he = (HttpException2) e1;
						setProxyUrl(he.getStatusText());
					} else {
						logger.debug(e1.getMessage());
					}
				}
			} catch (Exception e2) {
				logger.debug("Unexpected error, auto-detecting proxy", e2);
			}
		}
	}

	/**
	 * Used both as the last URL path segment and as the local file name.
	 */
	String getTestFileName() {
		return InstallerSetting.WiClientDataFile.getValue();
	}

	/**
	 * Clears the flag without taking the lock, so the next checkInternetConnection runs a new
	 * test.
	 */
	public void disconnect() {
		connected = false;
	}

	/**
	 * Unmarshals the downloaded file with JAXB through a StAX reader; any Throwable is logged and
	 * leaves installClientInfo at its previous value.
	 */
	private void loadInstallClientInfo() {
		InstallClientInfo info = null;
		if (testFile != null) {
			logger.debug("Loading install client info from: " + testFile);
			Class cls = InstallClientInfo.class;
			try {
				JAXBContext jc = JAXBContext.newInstance(cls);
				Unmarshaller um = jc.createUnmarshaller();
				try (FileInputStream in = new FileInputStream(testFile)) {
					// the downloaded file is parsed without resolving external entities
					XMLInputFactory xif = XMLInputFactory.newInstance();
					xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader reader = xif.createXMLStreamReader(in);
					Object o = um.unmarshal(reader);
					info = (InstallClientInfo) o;
					instance.installClientInfo = info;
				}
			} catch (Throwable e) {
				logger.debug("Failed to load the install client file. ", e);
				return;
			}
		}
	}

	private static final int MAX_FAKE_FAILURES = 3;
	private static int fakeFailureCount = 0;

	/**
	 * Holds the localized status text of the last retryable HTTP failure and is reset at the start
	 * of each test.
	 */
	private String proxyUrl = null;

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	public String getProxyUrl() {
		return this.proxyUrl;
	}
}
