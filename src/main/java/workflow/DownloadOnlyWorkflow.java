/*
 * Runs a download-only install on a background thread: it downloads the archives for platforms
 * matching the selected OS, extracts the installer module's archives from the download directory,
 * optionally copies installer data files and zips the whole directory, then runs finalizing tasks.
 * Progress and errors go to the InstallListener, while state goes to the installer obtained from
 * InstallerFactory through its status, cancel mode and cancel message. The fields running,
 * canceled, status and progressReporter belong to InstallWorkflow. Steps run strictly in order,
 * and each later step runs only if the earlier result succeeded. An unsuccessful, non-cancelled
 * run ends by offering to delete the download directory.
 */
package workflow;

import app.action.ExtractResult;
import app.auth.AuthException;
import app.net.Callback;
import app.net.OmsHelper;
import app.net.OmsServiceException;

import com.ellarel.installer.api.InstallConsts.ConnectionResult;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallStatus;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallListener.CallbackResult;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.OsFamily;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.http.conn.HttpHostConnectException;

/**
 * DownloadOnlyWorkflow class
 * 
 */
public class DownloadOnlyWorkflow extends InstallWorkflow {

	/**
	 * Constructor
	 */
	public DownloadOnlyWorkflow() {
		super(InstallType.DownloadOnly);
	}

	// -------------------------------------------------------------------------
	// :: Download Only
	// -------------------------------------------------------------------------
	@Override
	protected String getWorkflowId() {
		// The id is a localized string with HTML removed, so it changes with the active locale.
		return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.DOWNLOAD_ONLY_WORKFLOW,true);
	}

	@Override
	public void runUninstallStep(final InstallListener listener, final Callback guiCallback) {
		// The listener is stored before the thread starts because cleanDownloadDir and
		// performCleanup read progressReporter and skip their work when it is null.
		running = false;
		this.progressReporter = listener;
		LOG.info("Download image directory is " + getDownloadPath());

		final InstallerBaseAPI installer = InstallerFactory.getInstance(null);
		
		// All work happens on this new thread, so the method returns at once; callers learn of
		// completion only through listener.finish and onInstallFinished in the finally block.
		Thread t = new Thread() {

			@Override
			public void run() {
				// Starts as success, so an exception thrown before the download returns leaves a
				// successful result and the finally block will not offer directory cleanup.
				ExtractResult result = new ExtractResult(true, "Done!");

				try {
					List<String> logFiles = new ArrayList<String>();
					
					abortDownloads(true);
					
					// The download result chooses the branch below: success or cancellation
					// continues, and any other result sets DownloadFailed and the Error cancel
					// mode.
					result = downloadArchives(listener, guiCallback, false);

					final InstallerBaseAPI installer2 = InstallerFactory.getInstance(null);
					
					// Cancellation is checked before anything else, so a cancelled download
					// returns here; finally still calls listener.finish but skips cleanup and
					// onInstallFinished because canceled is set.
					if (result.isSuccess() || canceled) {
						if (canceled) {
							LOG.info("Canceled during download!");
							return;
						}
						// done downloading all archives successfully
						installer2.setCancelMode(ConnectionResult.Complete);
						installer2.setInstallStatus(InstallStatus.InstallStarted);
						installer2.setCancelMessage(result.getMessage());
						reportDownloadStatus();
					} else {
						// encountered error while downloading
						LOG.error(result.getMessage(), result.getCause());
						
						listener.logMessageWithResult(ProgressStep.Download, CallbackResult.Error, 0,
								StaticLanguageBundleKey.DOWNLOAD_ERROR_MSG, 0);
						
						logFiles.add(LogUtils.getLogFile());
						status = ExitCode.DownloadFailed;
						installer2.setCancelMode(ConnectionResult.Error);
					}

					// Extraction follows only a successful download; an extraction failure makes
					// result unsuccessful, which skips zipping and finalization and leads finally
					// to offer cleanup.
					if (result.isSuccess()) {				
						abortDownloads(false);
						
						// extract the downloaded archives
						String password = installer2.getArchivePassword();
						result = extractArchives(listener, password, guiCallback);

						if (result.isSuccess() || canceled) {
							if (!canceled) {
								// done extracting all archives successfully
								installer2.setInstallStatus(InstallStatus.PostInstallStarted);
								installer2.setCancelMessage(result.getMessage());
								reportDownloadStatus();
							}
						} else {
							// encountered error while extracting archives
							LOG.debug("Fatal error extracting archives, " + result.getMessage(), result.getCause());
							
							listener.logMessageWithResult(ProgressStep.Extract, CallbackResult.Error, 0,
									StaticLanguageBundleKey.EXTRACT_ERROR_MSG, 0);
							
							logFiles.add(LogUtils.getLogFile());
							status = ExitCode.ExtractFailed;
							installer2.setInstallStatus(InstallStatus.Error);
						}
					}
					
					
					//If we included archive then we create a zip file
					if (result.isSuccess() && installer2.isIncludeArchives()) {
							abortDownloads(false);
							copyDataFiles();
							LOG.info("Creating Zip Archive at: " + getDownloadPath());
							long startZipArchiveTime = System.currentTimeMillis();
							createZipArchive(listener);
							long stopZipArchiveTime = System.currentTimeMillis();
							// The elapsed time between the two millisecond timestamps becomes the
							// localized argument of the zip-done message.
							Object[] args = { TextTimeVersionUtils.elapsedTime(startZipArchiveTime, stopZipArchiveTime).toLocalizedString() };
							listener.logMessageWithResult(ProgressStep.ArchiveZip, CallbackResult.OK, 1, StaticLanguageBundleKey.ZIP_DONE_MSG, 0, args);
					}


					if (result.isSuccess()) {
						// copy data files and perform finalization tasks
						runFinalizingTasks2(listener);
						
						// A cancel during finalization returns without marking Complete or setting
						// the message; finally still runs.
						if (!canceled) {
							installer2.setInstallStatus(InstallStatus.Complete);
						} else {
							return;
						}
					}

					if (!canceled) {
						// Success
						installer2.setCancelMessage(result.getMessage());
					} 
				} catch (Throwable t) {
					// Uses the installer fetched before the thread started; a cancel mode already
					// set to Complete by a finished download is kept rather than replaced by
					// Error.
					if (!canceled) {
						// unexpected error
						LOG.error("Install terminated unexpectedly. " + t.getMessage());
						LOG.debug("Install terminated unexpectedly. " + t.getMessage(), t);
						status = ExitCode.UNEXPECTED_ERROR;
						if (installer.getCancelMode() != ConnectionResult.Complete) {
							installer.setCancelMode(ConnectionResult.Error);
						}
						installer.setInstallStatus(InstallStatus.Error);
						installer.setCancelMessage(t.getMessage());
						return;
					} else {
						LOG.debug("Installation was cancelled. ", t);
						installer.setInstallStatus(InstallStatus.Cancel);
						installer.setCancelMessage("canceled");
					}
				} finally {

					// Runs on every path, including the early returns inside the try and the
					// catch.
					listener.finish();
					reportDownloadStatus();

					// Cleanup happens only for an unsuccessful result without cancellation; an
					// exception thrown after a successful result, such as a zip failure, leaves
					// the directory in place.
					if (!result.isSuccess() && !canceled) {
						cleanDownloadDir();
					}

					if (!canceled) {
						listener.onInstallFinished(getInstallType(), status);
					}
				}
			}

		};
		t.start();
	}

	/**
	 * Reports the start with the copy-data message, copies data files only when archives are not
	 * included, since the zip path already copied them, then reports completion.
	 */
	protected void runFinalizingTasks2(final InstallListener listener) {
		final int totalPercent = 1;
		listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.OK, totalPercent,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, totalPercent,
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.COPY_INSTALLER_DATAFILE_PROGRESS_BAR_MSG, true));

		if (!InstallerFactory.getInstance(null).isIncludeArchives()) {
			copyDataFiles();
		}

		listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.OK, 1,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG, 0);
	}

	@Override
	protected File getDownloadDir() {
		return InstallerFactory.getInstance(null).resolvePayloadLocation();
	}

	/**
	 * Count extract steps for 1 archive = 1 step
	 * 
	 * @return int
	 */
	@Override
	public int countProgressSteps() {
		// Always one step, whatever the number of archives.
		return 1;
	}

	@Override
	protected void cleanDownloadDir() {
		// The user is asked before anything is deleted; when they confirm and a reporter exists,
		// deletion is handed to the reporter as a task rather than run here.
		final boolean confirmed = InstallerFactory.getInstance(null).confirmMessage(
				StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_TITLE, StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_MSG);

		if (confirmed && (progressReporter != null)) {
			AbstractTask cleanTask = new AbstractTask() {
				@Override
				public void run() {
					performCleanup(confirmed);
				}

				@Override
				public String getName() {
					return LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLEANING_TITLE, true);
				}

				@Override
				public String getDescription() {
					return LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLEANING_MSG, true);
				}
			};

			progressReporter.setProgressListener(cleanTask);
		}
	}

	@Override
	protected void performCleanup(boolean confirmed) {
		// The path is normalized and made absolute only for the log and the delete call; a missing
		// directory skips deletion but the finish report below still happens.
		File downloadDir = new File(getDownloadPath());
		if (downloadDir.exists()) {
			String downloadName = downloadDir.toPath().normalize().toFile().getAbsolutePath();
			LOG.debug("Need to delete downloaded image: " + downloadName);
			deletePath(downloadName);
		}

		if (progressReporter != null) {
			progressReporter.onInstallFinished(getInstallType(), status);
		}
	}

	@Override
	public void deletePath(String path) {
		File f = new File(path);
		try {
			// Failures are only logged at debug level, so callers cannot tell whether deletion
			// succeeded.
			FileUtilities.deleteRecursively(f.toPath());
		} catch (IOException ex) {
			LOG.debug("Could not delete " + path + ". " + ex.getMessage());
		}
	}

	@Override
	protected Map<Archive, URL> getDownloadUrls(Set<Archive> archives) throws OmsServiceException, AuthException,
			UnknownHostException, HttpHostConnectException, NoRouteToHostException, SocketException {
		// With the PayloadURL setting present, each archive's URL is built locally, and malformed
		// ones are logged and left out, so the map can hold fewer entries than archives. Otherwise
		// links for ".xz" files come from OmsHelper with "NA" as the list name, empty selected and
		// added-product sets, and isInstalledArchive true.
		Map<Archive, URL> urls = new HashMap<Archive, URL>();

		if (RuntimeUtilities.InstallerSetting.PayloadURL.getValue() != null) {

			for (Archive payload : archives) {
				try {
					urls.put(payload, new URL(getPayloadUrl(payload)));
				} catch (MalformedURLException ex) {
					LOG.error("Download error, invalid download url: " + payload, ex);
				}
			}

		} else {
			final InstallerBaseAPI installer = InstallerFactory.getInstance(null);
			String versionName = installer.getInstallData().getVersion();
			String versionToDownload = installer.getInstallData().getImageVersion();
			InstallType installType = installer.getInstallType2();
			String ipListName = "NA";
			Set selected = new HashSet();
			Set addProducts = new HashSet();
			boolean isInstalledArchive = true;
			urls = OmsHelper.getInstance().requestDownloadLinks(".xz", installer.getGuiCallback(), archives, ipListName, installType, versionName, versionToDownload, selected, addProducts, isInstalledArchive);
		}

		return urls;
	}

	/**
	 * Keeps each install-data platform that fits the target OS family, preserving its order.
	 * Windows keeps All, WIN32, WIN64 and Win; Linux keeps All, LIN32, LIN64 and Lin; All keeps
	 * every platform; any other family keeps none. For example, Windows with [WIN64, LIN64, All]
	 * gives [WIN64, All].
	 */
	private List<Platform> filterPlatforms(OsFamily targetPlatform) {
		List<Platform> filteredPlatforms = new ArrayList<Platform>();
		for (Platform platform : InstallerFactory.getInstance(null).getInstallData().getPlatforms())
			switch (targetPlatform) {
			case Windows:
				switch (platform) {
				case All:
				case WIN32:
				case WIN64:
				case Win:
					filteredPlatforms.add(platform);
					break;
				default:
					break;
				}
				break;
			case Linux:
				switch (platform) {
				case All:
				case LIN32:
				case LIN64:
				case Lin:
					filteredPlatforms.add(platform);
					break;
				default:
					break;
				}
				break;
			case All:
				filteredPlatforms.add(platform);
			}
		return filteredPlatforms;
	}

	@Override
	public Set<Archive> getArchives() {
		InstallerBaseAPI installer = InstallerFactory.getInstance(null);

		// Archives are gathered into a set across the filtered platforms, so an archive listed
		// under both All and a specific platform appears once if Archive.equals matches.
		Set<Archive> result = new HashSet<Archive>();

		for (Platform platform : filterPlatforms(installer.getPlatform())) {
			result.addAll(installer.getInstallData().getArchivesForPlatform(platform));
		}

		LOG.debug("Total number of archives to download is:  " + result.size());

		return result;
	}

	@Override
	protected ExtractResult extractArchives(InstallListener listener, String password, Callback guiCallback) {
		// Only the entries from getPackageFiles are extracted, all keyed by the download path.
		return extractArchiveSet(listener, password, guiCallback, getPackageFiles(getDownloadPath(), false));
	}

	@Override
	public Set<ArchiveEntry> getPackageFiles(String source, boolean useLinuxPath) {
		return getArchiveTargets(source, useLinuxPath);
	}

	@Override
	public Set<ArchiveEntry> getArchiveTargets(String sourceDir, boolean cleanDuplicates) {
		// Targets are the installer module's archives for the filtered platforms, each paired with
		// sourceDir, so extraction covers these rather than every downloaded archive. Without an
		// installer module a LocalizedException is thrown, which the run thread handles as an
		// unexpected error.
		Set<ArchiveEntry> result = new HashSet<ArchiveEntry>();

		InstallerBaseAPI installer = InstallerFactory.getInstance(null);
		Module installerModule = installer.getInstallData().getInstallerModule();

		if (installerModule != null) {
			Set<Archive> installerArchives = new HashSet<Archive>();
			for (Platform platform : filterPlatforms(installer.getPlatform())) {
				installerArchives.addAll(installerModule.getArchives(platform, installer.getInstallationRecord()));
			}

			for (Archive a : installerArchives) {
				result.add(new ArchiveEntry(sourceDir, a));
			}
		} else {
			throw new LocalizedException("Failed installing installer files, the installer product could not be found.");
		}

		return result;
	}

	@Override
	public String getInstallerName() {
		return LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_DownloadOnly, true);
	}

	@Override
	protected void copyDataFiles() {
		// Copies the installer's data tree into the download path's data folder, leaving out
		// instRecord.dat. It then overwrites idata.dat with the file named by the IDataLocation
		// setting, or with the installer's own data/idata.dat when that setting is null. Both
		// failures are logged as warnings and not thrown, so zipping and finalization still
		// proceed.
		final String ROOT = InstallerBaseAPI.getInstallerRootDir();

		Path from = new File(ROOT, "data").toPath();
		Path idataFile = new File(from.toString(), "idata.dat").toPath();

		Path toDataDir = new File(getDownloadPath(), "data").toPath();
		Path targetIDataFile = new File(toDataDir.toString(), "idata.dat").toPath();

		try {
			FileUtilities.copyTreeExcept(from, toDataDir, "instRecord.dat");
		} catch (IOException e) {
			LOG.warn("Failed copying from: " + from.toString() + " to: " + toDataDir.toString(), e);
		}

		String idataSource = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IDataLocation);
		File idata = new File(idataFile.toString());
		if (idataSource != null) {
			idata = new File(idataSource);
		}

		try {
			Files.copy(idata.toPath(), targetIDataFile, StandardCopyOption.REPLACE_EXISTING);
			LOG.debug("Copy " + idata.getAbsolutePath() + " to " + targetIDataFile.toString());
		} catch (IOException ex) {
			LOG.warn("Failed copying idata file under " + idata, ex);
		}
	}

	private void createZipArchive(InstallListener listener) throws Exception {

		File sourceFile = new File(this.getDownloadPath());

		String zipDest = InstallerFactory.getInstance(null).getPackageZipPath();
		
		LOG.info("Zip File Location: " + zipDest);
		
		try {
			ZipFile zipFile = new ZipFile(zipDest);
			// Running in a thread makes addFolder return immediately, which is why the loop below
			// polls the monitor. Leaving out the root folder puts the download directory's
			// contents at the top of the zip.
			zipFile.setRunInThread(true);
			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
			zipParameters.setCompressionLevel(CompressionLevel.FASTEST);
			zipParameters.setIncludeRootFolder(false);

			ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
			zipFile.addFolder(sourceFile, zipParameters);

			int totaalPercent = 100;

			// Polls once per second while the monitor is BUSY; at 40% done it passes 100 as the
			// total, 60 as the remaining value, and "40%" as the text.
			while (progressMonitor.getState() == ProgressMonitor.State.BUSY) {
				Thread.sleep(1000);// 1 second
				String status_val = Integer.toString(progressMonitor.getPercentDone()) + "%";
				listener.logMessageWithResult(ProgressStep.ArchiveZip, CallbackResult.OK, totaalPercent, StaticLanguageBundleKey.ZIP_PROGRESSBAR_MSG, totaalPercent - progressMonitor.getPercentDone(), status_val);
			}
			LOG.info("Zip Result: " + progressMonitor.getResult());
			// Zip failures are logged and thrown, so the caller does not report the zip step as
			// done.
			if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
				if (progressMonitor.getException() != null) {
					LOG.error("Failed creating zip file " + zipDest + " with exception " + progressMonitor.getException().toString());
					progressMonitor.getException().printStackTrace();
				} else {
					LOG.error("Failed creating zip file. An error occurred without any exception");
				}
				throw new IOException("Failed creating zip file " + zipDest, progressMonitor.getException());
			}
		} catch (ZipException e) {
			LOG.error("Failed creating zip file " + zipDest, e);
			throw e;
		}

	}

}
