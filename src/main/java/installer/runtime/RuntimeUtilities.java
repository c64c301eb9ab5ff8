/*
 * Static helpers for an installer. At class load the static block merges install.cfg into system
 * properties and resolves the registry folder. It then detects the OS, the bitness and the Windows
 * version or Linux desktop by running shell commands, and fixes the running platform. Settings are
 * read through the Setting enum, where each value falls back from environment variable to system
 * property to a default frozen at enum load. Command execution funnels through executeCommandOn
 * into ProcessRunner. The rest covers temp and lock-file locations, memory and CPU figures, a
 * cached local cache server check that can redirect the download URL property, and a loopback
 * socket exchange for signalling a running background service.
 */
package installer.runtime;

import com.sun.management.OperatingSystemMXBean;
import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.Platform;
import com.ellarel.xic.XIC;

import service.BackgroundService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import http.HttpClientProvider;
import http.ResponseCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class RuntimeUtilities {
	/**
	 * Formatted once at class load, so a process running across New Year keeps the earlier year.
	 */
	public static final String YEAR = new SimpleDateFormat("yyyy")
			.format(new Date());

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Setting.WiClientDataFile captures this as its default when that enum loads; reassigning this
	 * field afterwards does not change that setting's default.
	 */
	public static String clientInfoFileName = "installClientInfo.dat";
	
	/**
	 * Cast to the com.sun.management interface to reach the physical memory and CPU load getters
	 * used below.
	 */
	private static OperatingSystemMXBean osBean =
			(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

	private static final Logger log = LogFactory
			.getLogger("com.ellarel.installer.utils.RuntimeUtilities");

	// 10 seconds
	public static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Receive buffer size, in bytes, applied to the socket in sendSocketMessage.
	 */
	public static final int BUFFER_SIZE = 1024;

	public static final File registryDir;
	private static String OS_key;
	private static String OS;
	public static final boolean isWindows;
	public static final boolean isLinux;
	/**
	 * Describes the running machine; is64BitPlatform instead reads the install platform, which may
	 * differ.
	 */
	private static final boolean is64Bit;
	public static LinuxDesktop linuxDesktop;
	public static WindowsVersion windowsVersion;
	public static Platform platform;

	private static String tempDir;

	private static String allUsersDir;

	/**
	 * Null means not yet decided. useLocalCacheServer fills it on its first call and later calls
	 * reuse it.
	 */
	private static Boolean cacheServerReachable;

	static {
		// Must run first. It copies install.cfg entries into system properties before getSetting
		// touches the Setting enum, whose defaults are resolved once at enum load, so values from
		// the file become part of those defaults.
		loadInstallCfg();
		// The REG_LOCATION system property replaces the home directory as the base. The registry
		// folder is created at class load, and mkdirs does nothing when the folder already exists.
		String userHome = System.getProperty("REG_LOCATION", getSetting("user.home"));
		File baseDir = new File(userHome);
		File regHolder = new File(baseDir, ".Ellarel");
		registryDir = new File(regHolder, "registry");
		registryDir.mkdirs();

		OS_key = "os.name";
		OS = getSetting(OS_key);
		// isWindows has to be assigned at this point, because detectArchitecture reads it when
		// OS_ARCH is not provided.
		isWindows = OS.contains("Windows");
		isLinux = OS.equals("Linux");

		// An OS_ARCH environment variable or property takes precedence over detection, and only
		// the exact text "64" counts as 64-bit.
		String arch = getSetting("OS_ARCH");
		if (arch == null) {
			arch = detectArchitecture();
		}

		is64Bit = arch.equals("64");
		
		// running desktop processes, used to detect the Linux desktop
		String pList = "unknown";

		// Any OS that is not Linux is probed with systeminfo. The filtered output is expected to
		// be an OS Name line followed by an OS Version line, which the loop below reads as info[0]
		// and info[1].
		if (!isLinux) {
			linuxDesktop = LinuxDesktop.NotLinux;

			String[] info = null;

			try {
				ProcessResult result = ProcessRunner.run("cmd", "/c", "systeminfo | findstr /B /C:\"OS Name\" /C:\"OS Version\"");
				if (result.getExitCode() == 0) {
					info = result.getOutput().trim().split("\n");
				}
			} catch (Throwable t) {
				log.debug(t);
			}

			WindowsVersion osVer = WindowsVersion.Unknown;
			if (info != null) { 
				// compare version numbers
				for (WindowsVersion ver : WindowsVersion.values()) {
					String verString = ver.getVersionNumber().replace(".", "\\.");
					// Dots are escaped so they match literally; for example, Win7 becomes the
					// pattern .*Version:\s+6\.1.* tested against the version line.
					if (Pattern.matches(".*Version:\\s+" + verString + ".*", info[1])) {
						// matched the OS version number, next compare names
						if (info[0].contains(ver.getDisplayName())) {
							osVer = ver;
							break;
						}
					}
				}
			}

			windowsVersion = osVer;
		}
		else {
			windowsVersion = WindowsVersion.NotWindows;
			
			try {
				// Lists processes whose names match desktop keywords, ignoring case. If the
				// command fails, pList keeps "unknown", which contains none of the names tested
				// below and so yields UnKnown.
				ProcessResult result = ProcessRunner.run("/bin/sh", "-c", "ps -A | egrep -i \"gnome|kde|mate|cinnamon|lx|xfce|jwm\"");
				if (result.getExitCode() == 0) {
					pList = result.getOutput();
				}
				
			} catch (Throwable t) {
				log.debug(t);
			}
			// The substring tests run in a fixed order and the first hit wins, with gnome tested
			// last, so a process list naming both kde and gnome yields KDE.
			if (pList.contains("kde")) {
				linuxDesktop = LinuxDesktop.KDE;
			}
			else if (pList.contains("mate")) {
				linuxDesktop = LinuxDesktop.Mate;
			}
			else if (pList.contains("cinnamon")) {
				linuxDesktop = LinuxDesktop.Cinnamon;
			}
			else if (pList.contains("lx")) {
				linuxDesktop = LinuxDesktop.LX;
			}
			else if (pList.contains("xfce")) {
				linuxDesktop = LinuxDesktop.XFCE;
			}
			else if (pList.contains("jwm")) {
				linuxDesktop = LinuxDesktop.JWM;				
			}
			else if (pList.contains("gnome")) {
				linuxDesktop = LinuxDesktop.Gnome;
			}
			else {
				linuxDesktop = LinuxDesktop.UnKnown;
			}
		}

		// Every OS that is not Windows maps to a Linux platform.
		if (isWindows) {
			platform = is64Bit ? Platform.WIN64 : Platform.WIN32;
		} else {
			platform = is64Bit ? Platform.LIN64 : Platform.LIN32;
		}

		log.debug("The Platform is " + platform);
		cacheServerReachable = null;
		
	}

	private static int availableCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	private static int singleCore() {
		return 1;
	}

	/**
	 * Half the processors, rounded down, when there are more than two: 8 gives 4, while 3 and 2
	 * both give 1.
	 */
	private static int halfCores() {
		return Runtime.getRuntime().availableProcessors() > 2 ? Runtime
				.getRuntime().availableProcessors() / 2 : 1;
	}

	/**
	 * Reads InstallPlatform as name:bits; for example, "Windows:64" gives WIN64 and "Linux:32"
	 * gives LIN32. Any bit count other than 64 selects the 32-bit variant, and a name containing
	 * neither word, or an unset setting, falls back to the running platform. A value without a
	 * colon, or with non-numeric bits, throws.
	 */
	public static Platform getInstallPlatform() {
		Platform p = null;

		String pString = getSettingValue(Setting.InstallPlatform);
		if (pString == null) {
			p = platform;
		} else {
			String[] parts = pString.split(":");

			String name = parts[0];

			switch (Integer.parseInt(parts[1])) {
			case 64:
				if (name.contains("Windows")) {
					p = Platform.WIN64;
				} else if (name.contains("Linux")) {
					p = Platform.LIN64;
				}
				break;
			default:
				if (name.contains("Windows")) {
					p = Platform.WIN32;
				} else if (name.contains("Linux")) {
					p = Platform.LIN32;
				}
				break;
			}
		}

		if (p == null) {
			p = platform;
		}
		return p;
	}

	/**
	 * Returns the first directory name of the running platform (not the install platform) whose
	 * substituted path exists. Returns null when the path has no platform token or no candidate
	 * exists.
	 */
	public static String findPlatformDirectory(String file) {
		// try each directory name of the current platform in place of the platform token
		if (file.contains(InstallConsts.PathToken.Platform.getToken()) || file.contains("!{PLATFORM}")) {
			for (String platformDirName : platform.getDirectoryNames()) {
				String file2Check = replacePlatformName(file, platformDirName);
				if (new File(file2Check).exists()) {
					return platformDirName;
				}
			}
		}
		return null;
	}

	public static String replaceInstallPaths(String s, String imageRoot,
			String instRoot, String instPath, String xInstallPath) {
		return replaceInstallPaths(s, imageRoot, instRoot, instPath,
				xInstallPath, true);
	}

	/**
	 * Tokens are replaced in the order image root, product install path, install root, extra
	 * install path. A null s is returned as null, although the path arguments are still normalized
	 * first.
	 */
	public static String replaceInstallPaths(String s, String imageRoot,
			String instRoot, String instPath, String xInstallPath,
			boolean normalize) {

		if (normalize) {
			imageRoot = FileUtilities.normalizePath(imageRoot);
			instRoot = FileUtilities.normalizePath(instRoot);
			instPath = FileUtilities.normalizePath(instPath);
			xInstallPath = FileUtilities.normalizePath(xInstallPath);
		}

		if (s != null) {
			s = s.replace(InstallConsts.PathToken.ImageRoot.getToken(), imageRoot)
					.replace(InstallConsts.PathToken.ProductInstallPath.getToken(), instPath)
					.replace(InstallConsts.PathToken.InstallRoot.getToken(), instRoot)
					.replace(InstallConsts.PathToken.XInstallPath.getToken(), xInstallPath);
		}

		return s;
	}

	/**
	 * Both token forms are replaced. A null string or a null platform name leaves s unchanged.
	 */
	public static String replacePlatformName(String s, String platformString) {
		if (s != null && platformString != null) {
			s = s.replace(InstallConsts.PathToken.Platform.getToken(), platformString)
					.replace("!{PLATFORM}", platformString);
		}
		return s;
	}

	/**
	 * Always builds the Windows command form, whatever the running OS, and uses the current
	 * process environment.
	 */
	public static ProcessResult executeCommand(String command, String workDir,
			List<String> parameters, boolean createDetached) {
		return executeCommandWithEnv(command, workDir, parameters,
				System.getenv(), createDetached);
	}

	public static ProcessResult executeCommandWithEnv(String command,
			String workDir, List<String> parameters,
			Map<String, String> envVariables, boolean createDetached) {
		return executeCommandOn(Platform.WIN32, command, workDir, parameters,
				envVariables, createDetached);
	}

	/**
	 * Always builds the /bin/sh command form and uses the current process environment.
	 */
	public static ProcessResult executeLinuxCommand(String command,
			String workDir, List<String> parameters, boolean createDetached) {
		return executeLinuxCommandWithEnv(command, workDir, parameters,
				System.getenv(), createDetached);
	}

	public static ProcessResult executeLinuxCommandWithEnv(String command,
			String workDir, List<String> parameters,
			Map<String, String> envVariables, boolean createDetached) {
		return executeCommandOn(Platform.LIN32, command, workDir, parameters,
				envVariables, createDetached);
	}

	private static ProcessResult executeCommandOn(Platform targetPlatform,
			String command, String workDir, List<String> parameters,
			Map<String, String> envVariables, boolean createDetached) {
		// Joins the command and the parameters with spaces into one shell line; for example, "ls"
		// with ["-l", "/tmp"] gives "ls -l /tmp ", trimmed later to "ls -l /tmp". Parameters are
		// not quoted, so a value containing spaces splits into several words.
		StringBuilder pBuffer = new StringBuilder();
		pBuffer.append(command).append(" ");
		if (parameters != null) {
			for (String item : parameters) {
				pBuffer.append(item).append(" ");
			}
		}
		String parms = pBuffer.toString();

		// remove the passed workDir if it doesn't exist
		File passedWorkDir = null;
		if (workDir != null && !workDir.trim().isEmpty()) {
			passedWorkDir = new File(workDir);
		}

		// A blank or nonexistent directory is dropped, and the process is then started with a null
		// working directory.
		if (passedWorkDir != null && !passedWorkDir.exists()) {
			passedWorkDir = null;
		}

		String[] args = null;
		switch (targetPlatform) {
		case WIN32:
		case WIN64:
			// A detached run passes the whole line as one array element to rundll32. Otherwise cmd
			// /c runs it, and the call waits for the result.
			if (createDetached) {
				args = new String[] { "rundll32 shell32.dll,ShellExec_RunDLL "
						+ parms.trim() };
			} else {
				args = new String[] { "cmd", "/c", parms.trim() };
			}
			break;
		default:
			if (createDetached) {
				// All three standard streams go to /dev/null and the trailing & puts the job in
				// the background under nohup, so the shell exits at once and none of the job's
				// output is captured.
				parms += "> /dev/null 2> /dev/null < /dev/null &";
				args = new String[] { "/bin/sh", "-c", "nohup " + parms.trim() };
			} else {
				args = new String[] { "/bin/sh", "-c", parms.trim() };
			}
			break;
		}

		String argsString = Arrays.toString(args);
		try {
			ProcessResult executionResult = null;
			if (passedWorkDir != null) {
				log.debug("Executing: " + argsString + " in: " + workDir);
				executionResult = ProcessRunner.runIn(passedWorkDir,
						envVariables, args);
			} else {
				log.debug("Executing: " + argsString);
				executionResult = ProcessRunner.runIn(null, envVariables, args);
			}

			return executionResult;
		} catch (CancellationException | ExecutionException e) {
			log.error("There was an error executing: " + argsString);
			String errorMessage = "Unexpected error while executing: "
					+ argsString + " platform: " + targetPlatform;
			return new ProcessResult(errorMessage, errorMessage, errorMessage,
					InstallConsts.ErrorCode.ScriptExecFailed.ordinal());
		}
	}

	/**
	 * Only output that is neither null nor blank is cached, and it is cached as raw, untrimmed
	 * text. Otherwise java.io.tmpdir is returned without caching, so the next call runs the
	 * command again.
	 */
	public static String getTempDir() {
		if (tempDir == null) {
			if (isWindows) {
				ProcessResult pr = executeCommand("echo %TEMP%",
						getSetting("java.io.tmpdir"), null, false);
				if (pr.getOutput() == null || pr.getOutput().trim().isEmpty()) {
					return getSetting("java.io.tmpdir");
				} else {
					tempDir = pr.getOutput();
				}
			} else {
				ProcessResult pr = executeLinuxCommand("echo $TMPDIR",
						getSetting("java.io.tmpdir"), null, false);
				if (pr.getOutput() == null || pr.getOutput().trim().isEmpty()) {
					return getSetting("java.io.tmpdir");
				} else {
					tempDir = pr.getOutput();
				}
			}
		}
		return tempDir;
	}

	/**
	 * Returns null on systems that are not Windows. On Windows it appends a fixed subfolder to
	 * %ALLUSERSPROFILE%, creates it and caches the path; null or blank output instead returns
	 * java.io.tmpdir, uncached.
	 */
	public static String getAllUsersDir() {
		if (allUsersDir == null && isWindows) {
			ProcessResult pr = executeCommand("echo %ALLUSERSPROFILE%",
					getSetting("java.io.tmpdir"), null, false);
			if (pr.getOutput() == null || pr.getOutput().trim().isEmpty()) {
				return getSetting("java.io.tmpdir");
			} else {
				allUsersDir = pr.getOutput() + "\\Ellarel";
				new File(allUsersDir).mkdirs();
			}
		}
		return allUsersDir;
	}

	/**
	 * Starts at "32" and switches to "64" only when the command output contains 64; a failed
	 * command keeps "32". Reads isWindows, so it must be called after that field is set.
	 */
	private static String detectArchitecture() {
		String arch = "32";

		if (isWindows) {
			try {
				ProcessResult pr = ProcessRunner.run("cmd", "/c",
						"echo %PROCESSOR_ARCHITECTURE%");
				arch = pr.getOutput().contains("64") ? "64" : "32";
			} catch (CancellationException e) {
				log.debug(e);
			} catch (ExecutionException e) {
			}
		} else {
			try {
				ProcessResult pr = ProcessRunner.run("/bin/sh", "-c",
						"getconf LONG_BIT");
				arch = pr.getOutput().contains("64") ? "64" : "32";
			} catch (CancellationException e) {
				log.debug(e);
			} catch (ExecutionException e) {

			}
		}

		return arch;
	}

	public static String getSetting(String key) {
		return getSettingOrDefault(key, null);
	}

	/**
	 * A key equal to any Setting key returns that setting's value with its own default, ignoring
	 * defaultVal. Other keys go through the environment, then system properties, then defaultVal.
	 * For example, "user.home" is not a Setting key, so it normally resolves from the system
	 * property.
	 */
	public static String getSettingOrDefault(String key, String defaultVal) {
		for (Setting check : Setting.values()) {
			if (check.getKey().equals(key)) {
				return check.getValue();
			}
		}

		return lookupEnvOrProperty(key, defaultVal);
	}

	/**
	 * The environment wins over a system property of the same name. Whatever is found, including
	 * the default, is trimmed.
	 */
	private static String lookupEnvOrProperty(String key, String defaultVal) {
		String data = System.getenv(key);
		if (data == null) {
			data = System.getProperty(key);
			if (data == null) {
				data = defaultVal;
			}
		}
		if (data != null) {
			data = data.trim();
		}
		return data;
	}

	public static String getSettingValue(Setting setting) {
		return lookupEnvOrProperty(setting.key, setting.defaultValue);
	}

	/**
	 * Collapses the install platform to the 32-bit member of its family: LIN64 gives LIN32, and
	 * anything not Linux gives WIN32.
	 */
	public static Platform getBaseFlatform() {
		Platform p = getInstallPlatform();
		Platform ret = null;
		switch (p) {
		case LIN32:
		case LIN64:
			ret = Platform.LIN32;
			break;
		default:
			ret = Platform.WIN32;
			break;
		}
		return ret;
	}

	public static char getPathSeparatorChar() {
		Platform p = getInstallPlatform();
		return getPathSeparator(p);
	}

	/**
	 * '/' for both Linux platforms, '\\' for every other platform.
	 */
	public static char getPathSeparator(Platform platform) {
		char res = '\\';
		switch (platform) {
		case LIN32:
		case LIN64:
			res = '/';
			break;

		default:
			break;
		}
		return res;
	}

	public static boolean is64BitPlatform() {
		boolean retVal = false;
		

		// based on the install platform, which may differ from the running one
		Platform p = getInstallPlatform();
		switch (p) {
		case WIN64:
		case LIN64:
			retVal = true;
			break;
		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	/**
	 * Uses Boolean.parseBoolean, so only a case-insensitive "true" enables native libraries, and
	 * the default "false" disables them.
	 */
	public static boolean isNativeLibsEnabled() {
		return Boolean.parseBoolean(getSettingValue(Setting.LoadNativeLibs));
	}

	/**
	 * X_JAVA_HOME takes precedence over XIC_JRE_LOCATION, which defaults to java.home. On Windows
	 * a path with spaces is wrapped in quotes; for example, C:\Program Files\Java becomes
	 * "C:\Program Files\Java", while an already quoted path is left alone.
	 */
	public static String getJavaHome() {
		String retVal = null;

		retVal = getSetting("X_JAVA_HOME");
		if (retVal == null) {
			retVal = Setting.XiJreLocation.getValue();
		}

		if (retVal != null) {
			retVal = retVal.trim();
		}

		if (isWindows && retVal != null && retVal.contains(" ")
				&& !retVal.startsWith("\"")) {
			retVal = "\"" + retVal + "\"";
		}
		return retVal;
	}

	/**
	 * Falls back to 3000 ms when the setting is missing or is not an integer.
	 */
	public static int getProgressDelayMillis() {
		String del = Setting.DelayBeforeShowProgress.getValue();
		int ret = 3000;

		if (del != null) {
			try {
				ret = Integer.parseInt(del);
			} catch (Throwable t) {
			}
		}
		return ret;
	}

	private static void loadInstallCfg() {
		// Tries install.cfg in the home directory first and uses it only if it reads as non-empty.
		// Otherwise it uses data/install.cfg, relative to the working directory, if that file
		// exists.
		File home = new File(System.getProperty("user.home"), "install.cfg");
		boolean isFileExists = home.exists();
		boolean canLoadPropertiesFile = false;
		try {
			canLoadPropertiesFile = !FileUtilities.readFileToString(home.getAbsolutePath()).isEmpty();
		} catch (IOException e) {
			canLoadPropertiesFile = false;
		}
		if(!canLoadPropertiesFile){
			home = new File("data/install.cfg");
			isFileExists = home.exists();
			if(isFileExists){
				canLoadPropertiesFile = true;
			}
		}
		if (canLoadPropertiesFile) {
			Properties n = new Properties();

			try {
				n.load(new FileInputStream(home));
				Set<Object> keys = n.keySet();
				for (Object ko : keys) {
					String k = ko.toString();
					// A key is copied only when neither a system property nor an environment
					// variable of that name exists, so both override the file.
					if (System.getProperty(k) == null
							&& System.getenv(k) == null) {
						System.setProperty(k, n.getProperty(k));
					}
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Tries the temp directory, then the home directory, then, on Windows, the all-users
	 * directory, each with "." plus the simple class name plus ".lock" (for example .XIC.lock).
	 * Returns the first existing file, otherwise the last candidate built, which may not exist, so
	 * callers check exists().
	 */
	public static File getLockFile(Class<?> clazz) {
		File lockFile = null;
		File tmp = new File(getTempDir());
		lockFile = new File(tmp, "." + clazz.getSimpleName() + ".lock");

		if (!lockFile.exists()) {
			File homeDir = new File(System.getProperty("user.home"));
			lockFile = new File(homeDir, "." + clazz.getSimpleName() + ".lock");
		}

		if (!lockFile.exists()) {
			if (isWindows) {
				lockFile = new File(getAllUsersDir(), "."
						+ clazz.getSimpleName() + ".lock");
			}
		}

		return lockFile;
	}

	public static long getTotalMemoryMb() {
		// Divides bytes by 1024*1024 with integer division, so any fraction of a megabyte is
		// dropped.
		return osBean.getTotalPhysicalMemorySize()/(1024*1024);
	}

	public static long getFreeMemoryMb() {
		return osBean.getFreePhysicalMemorySize()/(1024*1024);
	}

	public static long getUsedMemoryMb() {
		return getTotalMemoryMb() - getFreeMemoryMb();
	}

	public static double getProcessCpuLoad() {
		return osBean.getProcessCpuLoad();
	}

	public static long getSystemCpuLoadPercent() {
		// The fractional load times 100, truncated, so 0.456 gives 45. A negative value, which is
		// reported when the load is unavailable, stays negative.
		return (long)(osBean.getSystemCpuLoad()*100.0);
	}

	public static Boolean getCacheUseFlag() {
		return cacheServerReachable;
	}

	/**
	 * Reports up only when the host answers isReachable within TIMEOUT_MILLIS and the first line
	 * read from the ping URL is exactly "pong". An unknown host or any I/O error gives false.
	 */
	public static boolean pingNotificationServer() {
		boolean isUp = true;
		URL pingURL = null;
		URLConnection uc = null;
		BufferedReader in = null;
		InetAddress host = null;
		String msg = null;
		String baseUrl = null;

		try {

			host = InetAddress.getByName(Setting.LocalCacheServerHost.getValue());
			if (host.isReachable(TIMEOUT_MILLIS)) {
				baseUrl = getNotificationUrl();

				// Send a PING to the server
				pingURL = new URL(baseUrl + "?ping=true");
				uc = pingURL.openConnection();
				uc.setRequestProperty(
						"User-Agent",
						"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
				log.debug("Notification URL: " + pingURL);
				try {
					in = new BufferedReader(new InputStreamReader(
							uc.getInputStream()));
					msg = in.readLine();
					isUp = "pong".equals(msg);
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} else {
				isUp = false;
			}
		} catch (IOException ioe1) {
			isUp = false;
			log.debug(Setting.LocalCacheServerHost.getValue() + " is not reachable.");
		}

		return isUp;
	}

	public static boolean isNotificationServerUp() {
		return pingNotificationServer();
	}

	public static String getNotificationUrl() {
		// Built from the host and port settings on each call, so changed properties take effect
		// immediately.
		return "http://" + Setting.LocalCacheServerHost.getValue() + ":" + Setting.LocalCacheServerPort.getValue() + "/xic-web-services/xic";
	}

	/**
	 * Decided once. The first call computes the result and caches it in cacheServerReachable, so
	 * later calls with other version arguments return it without checking again.
	 */
	public static boolean useLocalCacheServer(String matVer, String flattenVer) {
		if (cacheServerReachable == null) {
			// Starts from the USE_LOCAL_SERVER flag; when that flag is off, false is cached.
			cacheServerReachable = Setting.UseLocalCacheServer.getBooleanValue();
			if (cacheServerReachable) {
				try {
					cacheServerReachable = InetAddress.getByName(Setting.LocalCacheServerHost.getValue()).isReachable(TIMEOUT_MILLIS);
					if (cacheServerReachable) {
						log.debug("Use local cache host: " + Setting.LocalCacheServerHost.getValue());
						String baseUrl = "http://" + Setting.LocalCacheServerHost.getValue() + ":" + Setting.LocalCacheServerPort.getValue() + "/xweb-install";
						// verify the server has the files
						String checkUrl = baseUrl + "/cacheExists?version=" + matVer + "&buildVersion=" + flattenVer;
						HttpGet get = new HttpGet(checkUrl);
						HttpResponse response = HttpClientProvider.getClient().execute(get);
						if (response.getStatusLine().getStatusCode() == ResponseCode.OK.getCode()) {
							log.debug(Setting.LocalCacheServerHost.getValue() + " has the files, modifying download host.");
							String downloadUrl = baseUrl + "/localCacheService";
							// Redirects downloads by setting the download-link system property.
							// Setting.getValue looks properties up on each call, so this overrides
							// the default frozen at enum load.
							System.setProperty(Setting.OMSDownloadlinkURL.getKey(), downloadUrl);
						}
						else {
							log.debug("Will not download from local cache server, " + response.getStatusLine().getReasonPhrase());
							cacheServerReachable = false;
						}
					}
					else {
						log.debug(Setting.LocalCacheServerHost.getValue() + " is not reachable.");
					}
				} catch (Throwable t) {
					// Any failure, including an HTTP client error, is cached as not reachable.
					cacheServerReachable = false;
				}
			}
			else {
				log.debug("Use local cache is disabled.");
			}
		}
		return cacheServerReachable;
	}

	/**
	 * Runs which for three opener commands in /tmp. Returns the first output line not containing
	 * "Command not found.", untrimmed, or null when the output is empty.
	 */
	public static String findDefaultBrowser() {
		List<String> param = new ArrayList<String>();

		param.add("xdg-open");
		param.add("gnome-open");
		param.add("kde-open");
		ProcessResult openResult = executeLinuxCommand("which", "/tmp", param,
				false);
		log.debug("stdout: " + openResult.getOutput());
		log.debug("stderr: " + openResult.getError());
		String defaultBrowser = null;
		if (openResult.getOutput() != null && !openResult.getOutput().trim().isEmpty()) {
			String[] lines = openResult.getOutput().split("\n");
			for (String line : lines) {
				if (!line.contains("Command not found.")) {
					defaultBrowser = line;
					break;
				}
			}
		} else {
			log.warn("Could not detect a built-in browser. (tried: xdg-open, gnome-open and kde-open");
		}
		return defaultBrowser;
	}

	/**
	 * Sends one line to a loopback port and waits up to TIMEOUT_MILLIS for one reply line, which
	 * is only logged. A stream that closes without a reply raises NoSuchElementException, which is
	 * rethrown as IOException, so callers treat both cases as no answer.
	 */
	public static void sendSocketMessage(String inputMsg, int portNum)
			throws IOException {
		Socket socket = null;
		try {
			socket = new Socket("127.0.0.1", portNum);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			socket.setReceiveBufferSize(BUFFER_SIZE);
			PrintWriter out = null;
			BufferedReader in = null;
			Scanner scanner = null;
			try {
				out = new PrintWriter(socket.getOutputStream(), true);
				out.println(inputMsg);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				scanner = new Scanner(in);
				log.debug("Message after write: " + scanner.nextLine());
				scanner.close();
			} catch (IOException e) {
				log.debug(e.getStackTrace().toString());
				throw e;
			} catch (NoSuchElementException e) {
				throw new IOException(e);
			} finally {
				if (out != null) {
					out.close();
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						log.debug(e.getStackTrace().toString());
					}
				}
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.debug(e.getStackTrace().toString());
			throw e;
		}
	}

	/**
	 * Reads a port number from the class's lock file and confirms a listener by sending "ARE YOU
	 * UP?". Returns -1 if the file is missing, unreadable or non-numeric, or if the probe fails; a
	 * non-positive number is returned as read, without a probe.
	 */
	public static int readLockPort(
			Class<? extends BackgroundService> bsClass) {
		int readPort = -1;
		File lockFile = getLockFile(bsClass);

		if (lockFile.exists()) {

			try {
				String data = FileUtilities.readFileToString(lockFile.getAbsolutePath());
				try {
					readPort = Integer.parseInt(data);
					if (readPort > 0) {
						try {
							sendSocketMessage("ARE YOU UP?", readPort);
						} catch (IOException e) {
							readPort = -1;
						}
					}
				} catch (NumberFormatException nfe) {
				}
			} catch (IOException e1) {
			}
		}
		return readPort;
	}

	/**
	 * Returns true once SHUTDOWN was sent and answered, after a one-second pause; it does not
	 * check that the process exited. Returns false when no live port is found.
	 */
	public static boolean shutdownXic() {
		boolean isShutedown = false;
		int readPort = readLockPort(XIC.class);
		if (readPort > 0) {
			try {
				sendSocketMessage("SHUTDOWN", readPort);
				// wait one second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
				}
				isShutedown = true;
			} catch (IOException e) {
				log.debug("Unable to shutdown with XiC", e);
			}
		}

		return isShutedown;
	}

	/**
	 * Sends REFRESH only when a live port is found; a failure is just logged.
	 */
	public static void refreshXic() {
		int readPort = readLockPort(XIC.class);
		if (readPort > 0) {
			try {
				sendSocketMessage("REFRESH", readPort);
			} catch (IOException e) {
				log.debug("Unable to refresh with XiC", e);
			}
		}
	}

	public enum LinuxDesktop {
		Gnome, KDE, Cinnamon, LX, Mate, XFCE, JWM, UnKnown, NotLinux
	}

	/**
	 * Declaration order matters, because the static block takes the first constant whose number
	 * and name both match.
	 */
	public enum WindowsVersion {
		Win2000(5.0, "2000"), XP32(5.1, "XP"), XP64(5.2, "XP"), Server2003(
				5.2, "2003"), Vista(6.0, "Vista"), Server2008(6.0, "2008"), Server2008R2(
				6.1, "2008"), Win7(6.1, "Windows 7"), Server2012(6.2, "2012"), Server2012R2(
				6.3, "2012 R2"), Win8(6.2, "Windows 8"), Win8_1(6.3,
				"Windows 8"), NotWindows(-1, "NotWindows"), Unknown(-256, "Unknown");

		private final String versionNumber;
		private final String displayName;

		private WindowsVersion(double versionNumber, String displayName) {
			// Concatenating a double uses its decimal text, so 5.0 stays "5.0", 6.1 gives "6.1"
			// and -1 gives "-1.0".
			this.versionNumber = "" + versionNumber;
			this.displayName = displayName;
		}

		public String getVersionNumber() {
			return versionNumber;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
	
	/**
	 * Compares the setting's text with the Minimum and Maximum mode values; anything else,
	 * including the default, gives Recommended.
	 */
	public static InstallConsts.CoresMode getCoresSetting() {		
		InstallConsts.CoresMode cm = InstallConsts.CoresMode.Recommended;
		if (getSettingValue(Setting.CoresSetting).equals(InstallConsts.CoresMode.Minimum.getValue())) {
			cm = InstallConsts.CoresMode.Minimum;
		}
		else if (getSettingValue(Setting.CoresSetting).equals(InstallConsts.CoresMode.Maximum.getValue())) {
			cm = InstallConsts.CoresMode.Maximum;
		}
		return cm;
	}
	
	/**
	 * Maps the mode to a core count; for example, on 8 processors Minimum gives 1, Recommended
	 * gives 4 and Maximum gives 8.
	 */
	public static int getCoreCount() {
		InstallConsts.CoresMode cm = getCoresSetting();
		int numCores = halfCores();
		switch (cm) {
		case Minimum:
			numCores = singleCore();
			break;
		case Maximum:
			numCores = availableCores();
			break;
		default:
			break;
		}
		return numCores;
	}
	
	/**
	 * Gives DirectConnect or CustomSetting when the text matches that mode's value, and
	 * BrowserSetting otherwise.
	 */
	public static InstallConsts.ProxyMode getProxySetting() {		
		InstallConsts.ProxyMode cm = InstallConsts.ProxyMode.BrowserSetting;
		if (getSettingValue(Setting.ProxySetting).equals(InstallConsts.ProxyMode.DirectConnect.getValue())) {
			cm = InstallConsts.ProxyMode.DirectConnect;
		}
		else if (getSettingValue(Setting.ProxySetting).equals(InstallConsts.ProxyMode.CustomSetting.getValue())) {
			cm = InstallConsts.ProxyMode.CustomSetting;
		}
		
		return cm;
	}

	public enum OsFamily {
		Windows, Linux, All
	}

	/**
	 * Each constant pairs an environment variable or system property name with a fallback value.
	 */
	public enum Setting {
		ForceSaveXml("FORCE_SAVE_XML", "false"),
		HasDynamicLanguageBundle("HAS_DYNAMIC_LANGUAGE_BUNDLE", "true"),
		InstallationMode("INSTALLATION_MODE",
				InstallConsts.InstallType.Install.name()),
		PayloadLocationFromUser("PAYLOAD_LOCATION_FROM_USER", null),
		IgnorePayloadOnImage("IGNORE_PAYLOAD_ON_IMAGE", "false"),
		ImageCreaionMode("CREATING_IMAGES", "false"),
		IDataLocation("IDATA_LOCATION_FROM_USER", null),
		IDataFile("IDATA_FILE_NAME", "idata.dat"),
		InstallRecordFile("INSTALLATION_DATA_FILE", null),
		DynamicLanguageLocation("DYNAMIC_LANGUAGE_BUNDLE", "data"),
		InstallerRootDir("INSTALLER_ROOT_DIR", null),
		EllarelURL("ELLAREL_URL", "http://www.vendor.example/direct/swhelp"),
		XNotificatonUrl("ELLAREL_NOTIFICATION_URL", "http://www.vendor.example/direct/swhelp"),
		XiCServiceUrl("XIC_SERVICE_URL", "http://www.vendor.example/direct/swhelp"),
		/**
		 * The fallback is java.home, looked up in the environment and then in system properties
		 * when the enum loads.
		 */
		XiJreLocation("XIC_JRE_LOCATION", RuntimeUtilities.lookupEnvOrProperty(
				"java.home", null)), XiSSOCookieSTR("XIC_SSO_COOCKIE_STR", null),
		XiCTempDirToRemove("XIC_INSTALLER_TEMP_DIR", null),
		UserAgent("USER_AGENT", "Apache-HttpClient/4.2.3"),
		PayloadURL("PAYLOAD_URL", null),
		LogLevel("LOG_LEVEL", "DEBUG"), SSOToken("SSO_TOKEN", null),
		SSOCookieToken("SSO_COOKIE_TOKEN", null), BypassSSL("BYPASS_SSL",
				"false"),
		GetPeerCertificates("GET_PEER_CERTIFICATES", "false"),
		UserName("USER_NAME", null), UserPasswd("USER_PASSWD", null),
		EncryptPasswd("ENCRYPT_PASSWD", "true"),
		AuthenticationUrl("AUTHENTICATION_URL", "secure.vendor.example"),
		AuthenticationProtocol("AUTHENTICATION_PROTOCOL", "https"),
		AuthenticationPath("AUTHENTICATION_PATH", "/webreg/oms_sso/authenticator"),
		AuthenticationPort("AUTHENTICATION_PORT", "443"),
		OMSDownloadlinkURL("OMS_Downloadlink_URL", "https://licensing.example/wi/v1/downloadlink"),
		OMSMetricURL("OMS_Metric_URL,", "https://licensing.example/wi/v1/metric"),		
		CoresSetting("CORES_SETTING", "" + InstallConsts.CoresMode.Recommended.getValue()),
		MaxNumOfCoresForExtraction("MAX_NUM_OF_CORES_FOR_EXTRACTION", "6"),
		ProxyServer("proxyHost", null),
		ProxyPort("proxyPort", null),
		ProxyUser("http.proxyUser", null),
		ProxyPwd("http.proxyPassword", null),
		ProxySetting("PROXY_SETTINGS", "" + InstallConsts.ProxyMode.BrowserSetting.getValue()),
		/**
		 * Takes clientInfoFileName as it stands when the enum loads.
		 */
		WiClientDataFile("WiClientDataFile", clientInfoFileName),
		InstallPlatform("InstallPlatform", null),
		TurnChecksumVerifOff("TURN_CHECKSUM_VERIF_OFF", null),
		NoInstallRegistryCreation("NO_INSTALL_REGISTRY_CREATION", null),
		LoadNativeLibs("LOAD_64_NATIVE", "false"),
		ExtractorListenPort("EXTRACTOR_LISTEN_PORT", null),
		ExtractInAnotherVM("EXTRACT_IN_ANOTHER_VM", "false"),
		ExtractAutoRetries("EXTRACT_AUTO_RETRIE", "2"),
		DelayBeforeShowProgress("DELAY_BEFORE_SHOW_PROGRESS", "3000"),
		EnableCLI("ENABLE_CLI", "false"),
		UseLocalCacheServer("USE_LOCAL_SERVER", "true"),
		LocalCacheServerHost("LOCAL_CACHE_SERVER_HOST", "web-install-services"),
		LocalCacheServerPort("LOCAL_CACHE_SERVER_PORT", "8080"),
		SocketConnectTimeout("CONNECT_TIMEOUT", "20000"),
		SocketReadTimeout("READ_TIMEOUT", "90000"),
		RunningInTestMode("RUN_IN_TEST_MODE", "false"),
		TestPasswd("TEST_PASSWD", null),
		TestUser("TEST_USER", null),
		TestDestDir("TEST_DEST_DIR", "/tmp/whyme2"),
		
		// EULA acceptance keys
		EllarelEULA("EllarelEULA", "false"),
		ThirdPartyEULA("3rdPartyEULA", "false"),
		WebTalkTerms("WebTalkTerms", "false");

		private final String key;
		private final String defaultValue;

		private Setting(String key, String defaultValue) {
			this.key = key;
			// The fallback is replaced at enum load by any environment or property value present
			// then. getValue later returns the current environment or property value if one is
			// set, and otherwise the value captured at load.
			defaultValue = RuntimeUtilities.lookupEnvOrProperty(key,
					defaultValue);
			this.defaultValue = defaultValue;
		}

		public String getValue() {
			return RuntimeUtilities.lookupEnvOrProperty(key, defaultValue);
		}

		/**
		 * Null or blank gives false; otherwise only a case-insensitive "true" gives true.
		 */
		public boolean getBooleanValue() {
			String tmp = getValue();
			boolean ret = false;
			if (tmp != null && !tmp.trim().isEmpty()) {
				ret = Boolean.parseBoolean(tmp);
			}

			return ret;
		}

		/**
		 * Null or blank gives -1, and non-numeric text throws NumberFormatException.
		 */
		public int getIntValue() {
			String tmp = getValue();
			int ret = -1;
			if (tmp != null && !tmp.trim().isEmpty()) {
				ret = Integer.parseInt(tmp);
			}

			return ret;
		}

		public String getKey() {
			return key;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

}
