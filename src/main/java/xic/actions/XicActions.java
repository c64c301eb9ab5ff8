/*
 * Launches installer, updater and uninstaller processes and answers questions about installed
 * editions. For a release notification, the code creates a timestamped temporary folder and picks
 * the archive for the current install platform. It downloads that archive through attemptDownload,
 * which checks the session token, looks up the URL, verifies the MD5 and offers retry dialogs,
 * then reports the outcome on a background thread. Updates are extracted before the setup program
 * is started; new-software releases run the downloaded file directly. Every launch passes an
 * environment from buildEnvironment and, on Windows only, "-KEY value" arguments from
 * buildArguments carrying session and path settings. The static retryCount is reset by each
 * downloadArchive call and raised by the retry path.
 */
package xic.actions;

import extract.Extractor;
import extract.ExtractParam;
import extract.ExtractResult;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecords;
import com.ellarel.installer.gui.AccountLinkDialog;
import com.ellarel.installer.gui.internetsettings.InternetSettingsDialog;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.xic.XIC;
import com.ellarel.xic.data.Archive;
import com.ellarel.xic.data.Notification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLException;

import download.ArchiveDownloader;
import download.CookieParser;
import download.DownloadException;
import download.DownloadFailure;
import download.DownloadListener;
import download.FileDownloader;
import download.HttpStatus;

import installer.runtime.LogFactory;
import runtime.ProcessEvent;
import installer.runtime.ProcessResult;
import installer.runtime.RuntimeUtilities;

import session.AuthException;
import session.SessionCookies;

import notification.NotificationFilter;

import app.gui.util.GuiUtils;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

public class XicActions {
	/**
	 * The logger uses a fixed category string rather than this class's package, so log
	 * configuration must target that name.
	 */
	private static final Logger logger = LogFactory.getLogger("com.ellarel.xic.api.XicActions");
	/**
	 * Counts user-confirmed retries after a DownloadException within the current downloadArchive
	 * call, and that call reports it with the download event. Only the DownloadException path
	 * increments it; the host-error and re-login retries do not.
	 */
	private static int retryCount;


	/**
	 * Runs the edition's uninstall string. On Windows it starts in the install root with the
	 * arguments from buildArguments. Elsewhere it runs in user.dir with only "--nox11". It then
	 * waits three seconds before returning.
	 */
	public static void uninstallEdition(InstalledEditionInfo info)
	{
		String path = info.getUninstallString();
		String requestedRoot = info.getXinstallPath();
		
		// Passing the install path as the root makes both the environment and the Windows
		// arguments carry it under the XiCTempDirToRemove key; jre is null, so no JRE location is
		// added.
		Map<String, String> envs = buildEnvironment(requestedRoot, null);
		List<String> args = buildArguments(requestedRoot, null);
		if(RuntimeUtilities.isWindows)
		{
			RuntimeUtilities
					.startProcess(path, requestedRoot, args, envs, false);
		}
		else
		{
			// buildArguments returns an empty list off Windows, so "--nox11" is the only option
			// given to the uninstaller here.
			List<String> cmdOptions = new ArrayList<String>();
			cmdOptions.add("--nox11");

			RuntimeUtilities.startProcessInDir(
					path,
					RuntimeUtilities.getSetting("user.dir"),
					cmdOptions,
					envs,
					true	
			);
		}
		// wait some time for the uninstaller process to start[hack]
		try
		{
			// Interruption only ends the pause early; the exception is swallowed.
			Thread.sleep(3000);
		}
		catch(InterruptedException e)
		{ }

	}
	/**
	 * Starts the xsetup program in an existing root folder with the current JRE location. The wait
	 * message is cleared in finally, so it goes away even if the launch throws.
	 */
	public static void startInstaller(String requestedRoot){
		// No wait is needed before the wait message appears; it brackets the entire launch.
		XIC xic = XIC.getInstance();
		xic.showWaitMessage(StaticLanguageBundleKey.XIC_WAIT_FOR_INSTALL_TO_START);
		try
		{
			String jre = RuntimeUtilities.getJavaHome();
			Map<String, String> envs = buildEnvironment(null, jre);
			// InstallerRootDir is set only here. The null root given to buildEnvironment leaves
			// XiCTempDirToRemove out of the environment, yet buildArguments below receives
			// requestedRoot, so the Windows arguments do include it.
			envs.put(RuntimeUtilities.EnvKey.InstallerRootDir.getKey(), requestedRoot);
			File root = new File(requestedRoot);
			String binaryLaunchCommand;
			if(RuntimeUtilities.isWindows)
			{
				// On Windows the path is wrapped in double quotes, so a folder containing spaces
				// stays one token.
				File f = new File(root, "xsetup");
				binaryLaunchCommand = "\"" + f.getAbsolutePath() + "\"";
			}
			else
			{
				File f = new File(root, "xsetup");
				// Off Windows each space is backslash-escaped instead, e.g. /opt/my tools/xsetup
				// becomes /opt/my\ tools/xsetup.
				binaryLaunchCommand = f.getAbsolutePath().replace(
						" ",
						"\\ "
				);
			}

			List<String> args = buildArguments(requestedRoot, jre);

			logger.debug("Starting installer with folowing envs: " + envs.keySet());
			// The environment is logged by key names only and the arguments through maskTokens,
			// because both carry session token values.
			logger.debug("Starting installer with folowing args: " + maskTokens(args));
			logger.debug("Starting installer: " + binaryLaunchCommand);

			ProcessResult r;
			if(RuntimeUtilities.isWindows)	
			{
				r = RuntimeUtilities.startProcess(
						binaryLaunchCommand,
						requestedRoot,
						args,
						envs,
						false
				);
			}
			else
			{
				r = RuntimeUtilities.startProcessInDir(
						binaryLaunchCommand,
						RuntimeUtilities.getSetting("user.dir"),
						args,
						envs,
						true	
				);
			}

			// The process result may be null, so it is logged only when present.
			if (r != null)
			{
				logger.debug("Result from starting ellarel installer/updater: "
						+ r);
			}
			// wait some time for the intallation process to start[hack]
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException e)
			{
			}
		}   
		finally
		{
			xic.clearWaitMessage();   
		}           
	}
	/**
	 * Downloads a new-software installer (.exe or .bin, chosen by getArchiveExtension) and runs it
	 * directly without extraction. setBusy(false) is called on entry and setBusy(true) in finally,
	 * so the second call also runs on every early return.
	 */
	public static void installRelease(Notification notification) {
		XIC xic = XIC.getInstance();

		xic.setBusy(false);
		try
		{
			// The folder is named after the notification version plus the current time in
			// milliseconds; see createTempDir.
			File temp = createTempDir(notification.getVersion());
			Archive platformArchive = findPlatformArchive(notification);
			if (platformArchive == null)
			{
				logger.debug("No archive found for current platform for installer.");
				return;
			}
			String temFile = platformArchive.getName();
			String extension = getArchiveExtension(notification.getType());
			// This is the same name attemptDownload gives the output file (archive name plus
			// extension), so installer points at the downloaded file.
			String fileName = temFile + extension;

			boolean downloadSuccess = downloadArchive(notification, temp, platformArchive);
			File installer = new File(temp, fileName);
			installer.setExecutable(true);
			if (!downloadSuccess)
			{
				logger.debug("Downloading archive failed for installer.");
				return;
			}

			// The temporary folder is given as the root, so the launched process receives it under
			// XiCTempDirToRemove.
			Map<String, String> envs = buildEnvironment(temp.getAbsolutePath(), null);
			List<String> args = buildArguments(temp.getAbsolutePath(), null);

			ProcessResult r;
			if(RuntimeUtilities.isWindows)
			{
				r = RuntimeUtilities.startProcess(
						installer.getAbsolutePath(),
						installer.getParent(),
						args,
						envs,
						true
				);
			}
			else
			{
				List<String> cmdOptions = new ArrayList<String>();
				cmdOptions.add("--nox11");

				r = RuntimeUtilities.startProcessInDir(
						installer.getAbsolutePath(),
						RuntimeUtilities.getSetting("user.dir"),
						cmdOptions,
						envs,
						true
				);
			}

			if (r != null)
			{
				logger.debug("Result from starting ellarel installer/updater: "
						+ r);
			}
			// wait some time for the installer process to start[hack]
			try
			{
				// This path waits five seconds, while the other launch paths wait three.
				Thread.sleep(5000);
			}
			catch(InterruptedException e)
			{
			}
		}
		finally
		{
			xic.setBusy(true);
		}
	}
	/**
	 * Applies an update. The method proceeds only if NotificationFilter returns a non-empty list
	 * for the notification. It then downloads the archive, extracts it into the same temporary
	 * folder, and starts xsetup from there. The inner try clears the wait message, and the outer
	 * finally restores the busy flag, whatever exit is taken.
	 */
	public static void applyUpdate(Notification notification) {
		XIC xic = XIC.getInstance();
		
		xic.setBusy(false);
		try
		{
			List<?> notifications = NotificationFilter.getInstance().filter(notification);
			// An empty filter result ends the method before any temporary folder is created.
			if (notifications.size() == 0)
			{
				return;
			}
			File temp = createTempDir(notification.getVersion());
			Archive platformArchive = findPlatformArchive(notification);
			if (platformArchive == null)
			{
				logger.debug("No archive found for current platform for updater.");
				return;
			}
			String temFile = platformArchive.getName();
			String extension = getArchiveExtension(notification.getType());
			String fileName = temFile + extension;

			boolean downloadSuccess = downloadArchive(notification, temp, platformArchive);
			if (!downloadSuccess)
			{
				logger.debug("Downloading archive failed for updater.");
				return;
			}

			// The expected size comes from the archive metadata, not from the file on disk.
			boolean extractSuccess = extractArchive(temp, fileName, platformArchive.getSize().longValue());
			if (!extractSuccess)
			{
				logger.debug("Extracting archive failed for updater.");
				return;
			}

			// The extracted tree is used as the installer root, so xsetup must sit directly in the
			// temporary folder after extraction.
			String requestedRoot = temp.getAbsolutePath();
			xic.showWaitMessage(StaticLanguageBundleKey.XIC_WAIT_FOR_INSTALL_TO_START);
			try
			{
				String jre = RuntimeUtilities.getJavaHome();
				// Both root and JRE are given here, so the environment carries XiCTempDirToRemove
				// as well as the JRE location.
				Map<String, String> envs = buildEnvironment(requestedRoot, jre);
				File root = new File(requestedRoot);
				String binaryLaunchCommand;
				if(RuntimeUtilities.isWindows)
				{
					File f = new File(root, "xsetup");
					binaryLaunchCommand = "\"" + f.getAbsolutePath() + "\"";
				}
				else
				{
					File f = new File(root, "xsetup");
					binaryLaunchCommand = f.getAbsolutePath().replace(
							" ",
							"\\ "
					);
				}

				List<String> args = buildArguments(requestedRoot, jre);

				logger.debug("Starting installer with folowing envs: " + envs.keySet());
				logger.debug("Starting installer with folowing args: " + maskTokens(args));
				logger.debug("Starting installer: " + binaryLaunchCommand);

				ProcessResult r;
				if(RuntimeUtilities.isWindows)
				{
					r = RuntimeUtilities.startProcess(
							binaryLaunchCommand,
							requestedRoot,
							args,
							envs,
							true
					);
				}
				else
				{
					r = RuntimeUtilities.startProcessInDir(
							binaryLaunchCommand,
							RuntimeUtilities.getSetting("user.dir"),
							args,
							envs,
							true	
					);
				}

				if (r != null)
				{
					logger.debug("Result from starting ellarel installer/updater: "
							+ r);
				}
				// wait some time for the intallation process to start[hack]
				try
				{
					Thread.sleep(3000);
				}
				catch(InterruptedException e)
				{
				}
			}   
			finally
			{
				xic.clearWaitMessage();   
			}           
		}
		finally
		{
			xic.setBusy(true);
		}

	}

	/**
	 * Resets retryCount, times attemptDownload and reports the result. A failure is reported as an
	 * error event with zero bytes and the type/result pair 0/1. A success reports the archive's
	 * declared size with 1/0. Both carry the retry count. Reporting is asynchronous, so this
	 * method returns before the report is sent.
	 */
	private static boolean downloadArchive(Notification notification, File temp, Archive platformArchive) {
		boolean downloadSuccess = false;
		
		try
		{
			retryCount = 0;
			long startTime = System.currentTimeMillis();
			downloadSuccess = attemptDownload(notification, temp);
			long endTime = System.currentTimeMillis();
			if (!downloadSuccess)
			{
				// The message uses the archive name and the notification name, e.g. "There was an
				// error downloading file a for notification n".
				String errorMessage = MessageFormat.format("There was an error downloading file {0} for notification {1}", platformArchive.getName(), notification.getName());
				reportEvent(InstallConsts.EventStatus.Error.getCode(), InstallConsts.EventResult.Error.getCode(), startTime, endTime, 0, 0, 1, retryCount, errorMessage);
				return downloadSuccess;
			}
			else
			{   
				String message = "Download done";
				// The reported byte count is the size from metadata, not a measured transfer.
				long size = platformArchive.getSize().longValue();
				reportEvent(InstallConsts.EventStatus.Complete.getCode(), InstallConsts.EventResult.Complete.getCode(), startTime, endTime, size, 1, 0, retryCount, message);
			}
		}
		finally
		{
		}
		return downloadSuccess;
	}

	/**
	 * Extracts the downloaded archive into the folder that holds it. The Extractor receives a list
	 * with exactly one parameter array. If extraction fails and the user picks retry, the method
	 * calls itself with identical arguments; otherwise it returns false.
	 */
	private static boolean extractArchive(File temp, String fileName, long size) {
		boolean extractSuccess;
		Extractor instance = new Extractor();
		List<ExtractParam[]> parameters = new ArrayList<ExtractParam[]>();
		List<ExtractParam> params = new ArrayList<ExtractParam>();

		// DEST_PATH is the same folder as the archive, so extracted files land beside it.
		ExtractParam destDirParam = new ExtractParam("DEST_PATH",  temp);
		File archiveFile = new File(temp, fileName);
		ExtractParam archiveFileParam = new ExtractParam(
				"ARCHIVE_FILE",
				archiveFile);

		params.add(destDirParam);
		params.add(archiveFileParam);

		params.add(new ExtractParam("ARCHIVE_SIZE", Long.valueOf(size)));

		// estimated number of files in the archive
		final int files = 300;
		params.add(new ExtractParam("NUM_OF_FILES_IN_ARCHIVE", Integer.valueOf(files)));

		parameters.add(params.toArray(new ExtractParam[0]));

		// Every callback is empty, so extraction progress is not shown through this listener.
		InstallListener listener = new InstallListener()
		{ // Dummy listener
					@Override
					public void taskStatusChanged(
							InstallConsts.TaskType type,
							InstallListener.Status status,
							int index,
							LanguageBundleKey msg,
							int progress, Object... params) {
					}

					@Override
					public void taskProgress(
							InstallConsts.TaskType type,
							int index,
							LanguageBundleKey msg,
							int progress, Object... params) {
					}

					@Override
					public void installStatusChanged(InstallConsts.InstallType type, InstallConsts.InstallStatus status) {
					}

					@Override
					public void compatibilityChecked(boolean compatible) {
					}

					@Override
					public void processEvent(ProcessEvent processEvent) {
					}

					@Override
					public void finished() {
					}

					@Override
					public void taskStarted(InstallConsts.TaskType type) {
					}
				};

				ExtractResult result = instance.extract(parameters, listener);

				extractSuccess = result.isSuccess();
				if (!extractSuccess)
				{
					List<String> params2 = new ArrayList<String>();
					params2.add(result.getErrorMessage());
					// The extractor's error message is the single format argument of the detailed
					// retry/cancel message.
					boolean b = XIC.getInstance().askRetryCancel(
							StaticLanguageBundleKey.EXTRACT_ERROR_TITLE,
							StaticLanguageBundleKey.EXTRACT_ERROR_DETAILED_MSG,
							StaticLanguageBundleKey.RETRY_BUTTON,
							StaticLanguageBundleKey.CANCEL_BUTTON,
							params2.toArray(new String[0]));

					if (b)
					{
						// Each retry adds a stack frame, and the result of the deepest attempt is
						// returned.
						extractSuccess = extractArchive(temp, fileName, size);
					}
				}
				return extractSuccess;
	}

	/**
	 * Performs one download with recovery. It first makes sure a session token exists, showing the
	 * account link dialog if needed. It then describes the platform archive as an installer-data
	 * Archive, requests download URLs and downloads to temp/<name><extension>. The MD5 checksum is
	 * checked afterwards. Recoverable failures either recurse after the user agrees, or return
	 * false after showing an error.
	 */
	private static boolean attemptDownload(Notification notification, File temp) {
		InstallConsts.InstallType installType = getInstallType(notification.getType());
		String fileType = getArchiveExtension(notification.getType());
		if(SessionCookies.getInstance().getSsoToken() == null)
		{
			// After the dialog the token is read again; if it is still missing, the method returns
			// false without any retry prompt.
			new AccountLinkDialog(XIC.getInstance(), false);

			if(SessionCookies.getInstance().getSsoToken() == null)
			{
				return false;
			}

			XIC.getInstance().setVisible(true);
			XIC.getInstance().toFront();
			XIC.getInstance().repaint();
		}

		try
		{
			XIC.getInstance().setVisible(true);
			// The installer-data Archive copies the reference key, checksum, sizes, file count and
			// platforms. The same object goes into the request set and serves as the key for the
			// returned URL map.
			Set<com.ellarel.installer.data.Archive> files = new HashSet<com.ellarel.installer.data.Archive>();
			// Callers check for a null platform archive before downloading, so this lookup repeats
			// that non-null search.
			Archive platformArchive = findPlatformArchive(notification);

			com.ellarel.installer.data.Archive archive = new com.ellarel.installer.data.Archive(platformArchive.getRefKey());
			archive.setMd5Checksum(platformArchive.getMd5Checksum());
			archive.setSize(platformArchive.getSize());
			archive.setUnCompressedSize(platformArchive.getUnCompressedSize());
			archive.setNumberOfFiles(platformArchive.getNumberOfFiles());

			//set platforms
			archive.getPlatforms().addAll(platformArchive.getPlatforms());

			files.add(archive);
			Set<String> products = Collections.emptySet();
			// The label prefers version, then build version, then the date as yyyy-MM-dd, then
			// "NO_VERSION". For example, version "2.1" gives "XiC-2.1".
			String prefix = "XiC-";
			String name;
			if (notification.getVersion() != null) {
				name = prefix + notification.getVersion();
			} else if (notification.getBuildVersion() != null) {
				name = prefix + notification.getBuildVersion();
			} else if (notification.getDate() != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				name = prefix + df.format(notification.getDate());
			} else {
				name = prefix + "NO_VERSION";
			}
			// The same empty product set is passed for both product arguments.
			Map<?, ?> map = ArchiveDownloader.getInstance().getDownloadUrls(
					fileType,
					XIC.getInstance(),
					files,
					name,
					installType,
					notification.getVersion(),
					notification.getBuildVersion(),
					products,
					products,
					true	
			);
			URL url = (URL) map.get(archive);
			String fileName = platformArchive.getName() + fileType;
			File outFile = new File(temp, fileName);
			// The second argument is null and the size is -1. The listener ignores progress.
			FileDownloader fd = new FileDownloader(
					url,
					null,
					-1,
					outFile,
					new DownloadListener()
					{
						@Override
						public void onProgress(long bytes, boolean isDone) {
						}
					}
			);
			boolean downloaded = fd.download();
			// The checksum is checked only after a successful download. A mismatch deletes the
			// file and returns false without a retry prompt. Exceptions thrown by matchesMd5 reach
			// the Throwable handler.
			if (downloaded && !matchesMd5(outFile, platformArchive.getMd5Checksum()))
			{
				logger.error("Checksum mismatch for downloaded file " + outFile.getName());
				outFile.delete();
				return false;
			}
			return downloaded;
		} catch (DownloadException downloadError) {
			logger.error("There was an error downloading.");
			logger.debug("There was an error downloading.", downloadError);
			if(XIC.getInstance().askRetry(StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_TITLE,
					StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_MSG)) 
			{
				logger.debug("There was an error downloading files and user wants to retry.");
				retryCount++;
				return attemptDownload(notification, temp);
			}

		} catch (NoRouteToHostException | UnknownHostException | HttpHostConnectException e) {
			logger.error(e);
			if(XIC.getInstance().askLoginRetry(true, false))
			{
				return attemptDownload(notification, temp);
			}
		} catch (AuthException authError) {
			logger.error(authError);
			// Only HTTP 401 is handled; other auth status codes are logged and end in return
			// false.
			if(authError.getStatusCode() == HttpStatus.Unauthorized.getCode())
			{
				try
				{
					// A successful refresh falls through to the retry at the end of this branch.
					SessionCookies.getInstance().refresh();
				}
				catch(SocketException | UnknownHostException e)
				{
					logger.error(e);
					InternetSettingsDialog ui = new InternetSettingsDialog(XIC.getInstance(), true);
					ui.setVisible(true);

					// If the internet settings dialog was applied and not cancelled, execution
					// also reaches the retry below.
					if(ui.isCancelled() || !ui.isApplied())
					{
						return false;
					}
				}
				catch(AuthException refreshError)
				{
					// A failed refresh forces a new login through the account link dialog, and the
					// attempt is retried only if a token exists afterwards.
					logger.error(refreshError);

					GuiUtils.showErrorDialog(
							StaticLanguageBundleKey.LOGIN_REQUIRED_TITLE,
							StaticLanguageBundleKey.RELOGIN_MSG,
							XIC.getInstance()
					);

					//show account link dialog again
					new AccountLinkDialog(
							XIC.getInstance(),
							false
					);

					if(SessionCookies.getInstance().getSsoToken() == null)
					{
						return false;
					}
					return  attemptDownload(notification, temp);
				}
				catch (SSLException | ConnectTimeoutException | SocketTimeoutException e)
				{
					logger.error(LocaleManager.getLocalizedString(
							StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
							true
					));

					GuiUtils.showErrorDialog(
							StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS_TITLE,
							StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
							XIC.getInstance()
					);
					return false;
				}
				return  attemptDownload(notification, temp);
			}
		} catch (DownloadFailure failure) {
			logger.error(failure.getMessage());
			logger.debug(failure.getMessage(), failure);
			GuiUtils.showErrorMessage(
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE, true),
					failure.getMessage(),
					XIC.getInstance()
			);
		} catch (Throwable t) {
			logger.error(t.getMessage());
			logger.debug(t.getMessage(), t);
			GuiUtils.showErrorDialog(
					StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE,
					StaticLanguageBundleKey.UNEXPECTED_ERROR_MSG,
					XIC.getInstance(),
					LogFactory.getHostInfo()
			);
		}
		// Reached after a declined retry or any error that was shown but not retried.
		return false;
	}

	/**
	 * Returns true when the expected value is null or blank, so archives without a checksum pass.
	 * The file is digested in 8 KiB blocks. The digest is compared with the expected value either
	 * as hex, ignoring case, or as standard Base64, case-sensitive.
	 */
	private static boolean matchesMd5(File file, Object expected) throws IOException, NoSuchAlgorithmException
	{
		if (expected == null || expected.toString().trim().isEmpty())
		{
			return true;
		}
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file))
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				md.update(buf, 0, n);
			}
		}
		byte[] digest = md.digest();
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			// %02x formats each byte unsigned and zero-padded, e.g. byte -1 gives "ff" and 10
			// gives "0a", so 16 bytes make 32 characters.
			hex.append(String.format("%02x", b));
		}
		String value = expected.toString().trim();
		return value.equalsIgnoreCase(hex.toString())
				|| value.equals(Base64.getEncoder().encodeToString(digest));
	}

	/**
	 * Sends the download event on a new thread per call, so the caller never waits for it.
	 * Failures in that thread are not seen by the caller, and separate reports may arrive in any
	 * order.
	 */
	private static void reportEvent(final String eventStatus, final String eventResult, final long startTime, final long endTime, final long bytes, final int typeId, final int resultId, final int retries, final String message)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				ArchiveDownloader.getInstance().reportEvent(eventStatus, eventResult, startTime, endTime, bytes, typeId, resultId, retries, message);
			}
		}.start();
	}


	/**
	 * Returns the first archive, in the notification's own order, whose platform set contains the
	 * current install platform, or null if none does.
	 */
	private static Archive findPlatformArchive(Notification notification) {
		Archive platformArchive = null;
		for (Archive x : notification.getNotificationFilesToDownload()) {
			if (x.getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
				platformArchive = x;
				break;
			}
		}
		return platformArchive;
	}

	/**
	 * Creates <tempdir>/<version>_<millis>; for example, version "3.0" at time 1700000000000 gives
	 * "3.0_1700000000000". A null version becomes "null". The mkdirs result is ignored.
	 * deleteOnExit removes the folder at JVM exit only if it is empty then, because File.delete
	 * does not remove non-empty directories.
	 */
	private static File createTempDir(String version) {
		long time = System.currentTimeMillis();
		File temp = new File(RuntimeUtilities.getTempDir());
		temp = new File(temp, version+"_"+time);
		temp.mkdirs();
		temp.deleteOnExit();
		return temp;
	}

	/**
	 * Both new-software notification types download an installer executable: .bin on LIN32 or
	 * LIN64 and .exe on every other platform. Every other type gets an .xz archive to extract.
	 */
	private static String getArchiveExtension(NotificationType type) {
		String extension;
		switch (type) {
		case INTERNAL_NEW_SW_NOTIFICATION_E:
		case NEW_SW_NOTIFICATION_E:
			switch (RuntimeUtilities.getInstallPlatform()) {
			case LIN32:
			case LIN64:
				extension = ".bin";
				break;
			default:
				extension = ".exe";
				break;

			}
			break;
		default:
			extension = ".xz";
			break;
		}
		return extension;
	}

	/**
	 * Uses the same type split as getArchiveExtension: the new-software types map to Install and
	 * everything else to Update.
	 */
	private static InstallConsts.InstallType getInstallType(NotificationType type) {
		InstallConsts.InstallType installType;
		switch (type) {
		case INTERNAL_NEW_SW_NOTIFICATION_E:
		case NEW_SW_NOTIFICATION_E:
			installType = InstallConsts.InstallType.Install;
			break;
		default:
			installType = InstallConsts.InstallType.Update;
			break;
		}
		return installType;
	}


	/**
	 * Builds the child environment. It starts from a copy of the current process environment and
	 * then adds the JRE location, user name, native-library flag, temporary folder and session
	 * tokens. Later puts replace inherited entries with the same key. User name and token values
	 * are empty strings rather than null.
	 */
	private static Map<String, String> buildEnvironment(String requestedRoot, String jre)
	{
		Map<String, String> envs = new HashMap<String, String>();
		for (Map.Entry<String, String> e : System.getenv().entrySet()) {
			// For keys starting with ARGS only the value is marked, so the key stays usable. All
			// other entries have both key and value passed through markIgnoredProperties, which
			// also trims them.
			if (e.getKey().startsWith("ARGS"))
			{
				String v = markIgnoredProperties(e.getValue());
				envs.put(e.getKey(), v);
				logger.debug("ARGSs passed to installer: " +e.getValue());
			}
			else
			{
				envs.put(markIgnoredProperties(e.getKey()), markIgnoredProperties(e.getValue()));
			}
		}

		if(jre != null)
		{
			envs.put(RuntimeUtilities.EnvKey.XiJreLocation.getKey(), jre);
		}
		String name = SessionCookies.getInstance().getUserName();
		envs.put(RuntimeUtilities.EnvKey.UserName.getKey(), name == null ? "" : name);
		envs.put(RuntimeUtilities.EnvKey.LoadNativeLibs.getKey(),
				"" + RuntimeUtilities.isNativeLibsEnabled());
		if(requestedRoot != null)
		{
			envs.put(RuntimeUtilities.EnvKey.XiCTempDirToRemove.getKey(), requestedRoot);
		}
		
		// Any failure while reading the tokens is swallowed. Entries already added stay, and the
		// rest are left out.
		try
		{
			String ssoToken = SessionCookies.getInstance().getSsoToken();
			envs.put(RuntimeUtilities.EnvKey.SSOToken.getKey(), ssoToken == null ? "" : ssoToken);
	
			String userToken = SessionCookies.getInstance().getSsoCookieToken();
			envs.put(
				RuntimeUtilities.EnvKey.SSOCookieToken.getKey(),
				userToken == null ? "" : userToken
			);
			
			String extendedInfo = CookieParser.format(
				SessionCookies.getInstance().getXiCookie()
			);
			envs.put(RuntimeUtilities.EnvKey.XiSSOCookieSTR.getKey(), extendedInfo == null ? "" : extendedInfo);
		}
		catch(Throwable t)
		{
			// ignored
		}

		return envs;
	}
	
	/* Appends _IGNORE to the known property names found in the given value */
	private static String markIgnoredProperties(String value)
	{
		// A null value is returned unchanged. A non-null value is always trimmed, even when no
		// marker is inserted.
		if(value != null)
		{
			value = value.trim();
			// Skipping values that already contain _IGNORE keeps a marked value from being marked
			// twice. For example, "-Djava.home=/x" becomes "-Djava.home_IGNORE=/x" once, and a
			// second pass leaves it alone.
			if(!value.isEmpty() && !value.contains("_IGNORE"))
			{
				value = value
					.replace("java.io.tmpdir", "java.io.tmpdir_IGNORE")
					.replace("java.home", "java.home_IGNORE")
					.replace("java.class.path", "java.class.path_IGNORE")
					.replace("java.endorsed.dirs", "java.endorsed.dirs_IGNORE")
					.replace("java.library.path", "java.library.path_IGNORE")
					.replace("INSTALLER_ROOT_DIR", "INSTALLER_ROOT_DIR_IGNORE")
					.replace("DYNAMIC_LANGUAGE_BUNDLE", "DYNAMIC_LANGUAGE_BUNDLE_IGNORE")
					.replace("HAS_DYNAMIC_LANGUAGE_BUNDLE", "HAS_DYNAMIC_LANGUAGE_BUNDLE_IGNORE")
					.replace("log4j.configuration", "log4j.configuration_IGNORE")
					.replace("IDATA_LOCATION_FROM_USER","IDATA_LOCATION_FROM_USER_IGNORE")
					.replace("user.dir","user.dir_IGNORE");
			}
		}
		return value;
	}

	/**
	 * Only on Windows does this return "-KEY value" pairs in this order: JRE location, session
	 * tokens, user name, native-library flag, temporary folder. Every other platform gets an empty
	 * immutable list, so callers must not modify the result.
	 */
	private static List<String> buildArguments(String requestedRoot, String jre)
	{
		if(RuntimeUtilities.isWindows)
		{
			List<String> args = new ArrayList<String>();
			if(jre != null)
			{
				args.add("-" + RuntimeUtilities.EnvKey.XiJreLocation.getKey());
				args.add(jre);
			}
			// Failures while reading tokens are swallowed, and the user name and later pairs are
			// still added.
			try
			{
				if(SessionCookies.getInstance().getSsoToken()  != null)
				{
					args.add("-" + RuntimeUtilities.EnvKey.SSOToken.getKey());
					args.add(SessionCookies.getInstance().getSsoToken());
				}
				if(SessionCookies.getInstance().getSsoCookieToken() != null)
				{
					args.add("-" + RuntimeUtilities.EnvKey.SSOCookieToken.getKey());
					args.add(SessionCookies.getInstance().getSsoCookieToken());
				}
				if(SessionCookies.getInstance().getXiCookie() != null)
				{
					args.add("-" + RuntimeUtilities.EnvKey.XiSSOCookieSTR.getKey());
					args.add(CookieParser.format(
						SessionCookies.getInstance().getXiCookie()
					));
				}
			}
			catch(Throwable t)
			{
				// ignored
			}

			if(SessionCookies.getInstance().getUserName() != null)
			{
				args.add("-" + RuntimeUtilities.EnvKey.UserName.getKey());
				args.add(SessionCookies.getInstance().getUserName());
			}

			args.add("-" + RuntimeUtilities.EnvKey.LoadNativeLibs.getKey());
			args.add("" + RuntimeUtilities.isNativeLibsEnabled());
			if(requestedRoot != null)
			{
				args.add("-" + RuntimeUtilities.EnvKey.XiCTempDirToRemove.getKey());
				args.add(requestedRoot);
			}
			return args;
		}
		return Collections.emptyList();
	}

	// copy of the arguments with the session token values hidden, for logging
	private static List<String> maskTokens(List<String> args)
	{
		// The copy leaves the caller's list untouched. The loop stops one short of the end because
		// only an element that has a successor can be a flag with a value.
		List<String> masked = new ArrayList<String>(args);
		for (int i = 0; i < masked.size() - 1; i++)
		{
			String arg = masked.get(i);
			if (arg.equals("-" + RuntimeUtilities.EnvKey.SSOToken.getKey())
					|| arg.equals("-" + RuntimeUtilities.EnvKey.SSOCookieToken.getKey())
					|| arg.equals("-" + RuntimeUtilities.EnvKey.XiSSOCookieSTR.getKey()))
			{
				// For example, [-K, a, -<SSOToken key>, t] becomes [-K, a, -<SSOToken key>, ***].
				masked.set(i + 1, "***");
			}
		}
		return masked;
	}

	/**
	* Method to launch VLM distributed with Vivado
	*/
	public static void launchVlm(String command) {
		// Shows a wait message, runs the command as given, logs whether the exit code was zero,
		// waits three seconds and clears the message.
		XIC xic = XIC.getInstance();

		xic.showWaitMessage(StaticLanguageBundleKey.XIC_WAIT_FOR_VLM_TO_START);

		logger.info("Launching vlm with command: "+command);

		ProcessResult r;
		if(RuntimeUtilities.isWindows)
		{
			// The Windows and non-Windows branches differ only in startCommand versus
			// startCommandInDir, with the same arguments.
			r = RuntimeUtilities.startCommand(command, null, null, true);
		}
		else
		{
			r = RuntimeUtilities.startCommandInDir(command, null, null, true);
		}

		if(r.getExitCode() == 0) 
		{
			logger.debug("Lanuch Vlm successful.");
		}
		else
		{
			logger.debug("Launch Vlm FAILED.");
		}

		logger.debug("Launch Vlm result: " + r);

		// wait some time for the LicenseManager process to start[hack]
		try
		{
			Thread.sleep(3000);
		}
		catch(InterruptedException e)
		{
		}

		xic.clearWaitMessage();
	}
	


	/**
	 * Returns the file-system creation time of the install folder, or null if its attributes
	 * cannot be read. Under the NIO BasicFileAttributes contract, a file system without creation
	 * times may supply another timestamp, such as last-modified.
	 */
	public static Date getCreationDate(InstalledEditionInfo info)
	{
		Date rcode = null;
		String installedRoot = info.getXinstallPath();
		Path p = Paths.get(installedRoot);
		BasicFileAttributes attr;
		
		try
		{
			attr = Files.readAttributes(p,BasicFileAttributes.class);
			rcode  = new Date(attr.creationTime().toMillis());
		}
		catch (IOException e)
		{
			logger.error("Could not read attributes from Installed directory:" + p.toString());
			logger.debug(e);
			

		}

		return rcode;
	}
	
	/**
	 * Formats the creation date as yyyy-MM-dd in the default time zone, or returns "Not available"
	 * when getCreationDate gives null.
	 */
	public static String getCreationDateText(InstalledEditionInfo info)
	{
		String rcode = "Not available";
		
		Date cd = getCreationDate(info);
		
		if( cd != null)
		{
			SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
			rcode = sdf.format(cd);
		}
			
		return rcode;
	}

	
	/**
	 * An edition is ignored only when its config file sets XIC_IGNORE to "1" after trimming; for
	 * example, " 1 " counts, while "true" or "yes" do not. A missing file, a load failure or a
	 * missing key all give false. Excluded editions are never ignored.
	 */
	public static boolean isXicIgnored(InstalledEditionInfo info)
	{
		//XIC_IGNORE
		if(isExcludedEdition(info)) //automatically never to be ignored
		{
			return false;
		}
		
		boolean rcode = false;
		String installedRoot = info.getXinstallPath();
		
		// The path is plain string concatenation, so any separator must come from the constant
		// itself.
		File cfg = new File(installedRoot + InstallConsts.XIC_CFG_FILE);
		Properties prop = new Properties();

		if (cfg.exists())
		{
			try (FileInputStream input = new FileInputStream(cfg))
			{
				prop.load(input);
			}
			catch (IOException e)
			{
				logger.debug("Unable to load xic.cfg file" + e);
			}
		}
		String overRide = (prop.get("XIC_IGNORE") == null) ? "0" : prop.get("XIC_IGNORE").toString();
		if ((overRide.trim().compareTo("1") == 0))
		{
			rcode = true;
		}
		
		return rcode;
	}
	
	/**
	 * Compares the edition's reference key to each excluded edition, ignoring case, and stops at
	 * the first match.
	 */
	public static boolean isExcludedEdition(InstalledEditionInfo info)
	{
		boolean rcode = false;
		
	  	for(String x: InstallConsts.EXCLUDED_EDITIONS)
	  	{
	  		rcode = rcode || 
	  				info.getRefKey().equalsIgnoreCase(x);
	  		if (rcode) break;
	  	}

		return rcode;
	}
	
	/**
	 * A null record is treated as not a network install.
	 */
	public static boolean isNetworkInstall(InstallationRecord rec)
	{
		boolean rcode = false;

		if (rec != null)
		{
			rcode = rec.getInstallType() == InstallConsts.InstallType.NetworkInstall;
		}
		return rcode;
	}
	
	public static InstallationRecord getInstallationRecord(InstalledEditionInfo info)
	{
	
			//Passing the installed Root
		InstallationRecord rec = InstallationRecords.getInstance().getRecord(info.getXinstallPath());
	
		return rec;
	}


	public static String getLicenseManagerCommand(InstalledEditionInfo info, String editionVersion)
	{
		String vlmCommand = "";
		String installRoot ="";
		String topRoot = info.getInstalledPath() + File.separator + "Vivado";
		installRoot =  topRoot + File.separator + editionVersion;
		String prefixCommand = "" ;
		String unWrapped="";
		vlmCommand =  installRoot + File.separator + "bin" + File.separator + "vlm";

		if(RuntimeUtilities.isWindows)
		{
			unWrapped = "win32.o";
			vlmCommand +=".bat";
			if(RuntimeUtilities.is64BitPlatform())
			{
				unWrapped = "win64.o";
			}
	
			// The backslashes are written literally, which holds because this branch runs only on
			// Windows.
			String vvgl =  installRoot + "\\bin\\unwrapped\\" + unWrapped + "\\" + "vvgl.exe";
			File vfile = new File(vvgl);
			
			if(vfile.exists())
			{
				prefixCommand = vvgl + " ";
			}
			else
			{
				logger.warn("No vvgl found at "+ vvgl);
				return "";
			}
		}


		File vfile = new File(vlmCommand);
		
		if(! vfile.exists())
		{
			logger.warn("No license manager found at "+ vfile);
			return "";
		}
		
		// prefixCommand is empty off Windows, so there the result is just the vlm path.
		vlmCommand = prefixCommand + vfile;
		
		return vlmCommand;
	}
}
