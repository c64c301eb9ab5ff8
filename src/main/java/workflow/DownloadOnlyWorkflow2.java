/*
 * Runs download-only mode on its own thread in four stages: download the selected archives,
 * extract the installer module's archives into the download directory, optionally zip that
 * directory, then finalize by copying installer data files and writing a download record. Progress
 * and outcome are shared through the InstallerFactory singleton (install status, cancel mode,
 * cancel message) and the inherited status, canceled and progressReporter fields. When archives
 * are included, data files and the record are written before zipping so they end up inside the
 * zip, and the finalizing step then skips them. A failed, uncanceled run asks the user before
 * deleting the download directory.
 */
package workflow;

import app.action.ExtractResult;

import app.auth.AuthException;

import app.net.Callback;
import app.net.OmsHelper;
import app.net.OmsServiceException;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.ConnectionResult;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallStatus;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallListener.CallbackResult;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.ExecutedScript;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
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
 * The install workflow that is suitable for DownloadSelectedProd mode.
 */
public class DownloadOnlyWorkflow2 extends InstallWorkflow{


	public DownloadOnlyWorkflow2(){
		super(InstallType.DownloadSelectedProd);
	}
	
	/**
	 * Returns the name of the workflow.
	 */
	@Override
	protected String getWorkflowId() {
		return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.DOWNLOAD_ONLY_WORKFLOW,true);
	}
		
	@Override
	public void runUninstallStep(final InstallListener listener,final Callback callback)  {
		running = false;
		this.progressReporter = listener;
		LOG.info("Download image directory is " + getDownloadPath());
		// The whole flow runs on a new thread, so this method returns at once; callers learn the
		// outcome only through listener.onInstallFinished and the factory's status fields.
		new Thread() {
			@Override
			public void run() {
				// result starts out successful, so if an exception escapes before any stage
				// assigns it, the finally block still sees success and skips cleanDownloadDir.
				ExtractResult result = new ExtractResult(true, "Done!");
				List<String> errorlogfile = new ArrayList<String>();

				try{
					abortDownloads(true);
					result = downloadArchives(listener, callback, false);

					// A failure is reported only when not canceled; a cancel falls through to the
					// early return below without setting an error exit code.
					if (!result.isSuccess() && !canceled) {
						LOG.error(result.getMessage(), result.getCause());
						listener.logMessageWithResult(InstallConsts.ProgressStep.Download, CallbackResult.Error, 0,
								StaticLanguageBundleKey.DOWNLOAD_ERROR_MSG, 0, new Object[0]);
					/* keep the log file of the failed download */
					errorlogfile.add(LogUtils.getLogFile());
					status = ExitCode.DownloadFailed;
					// Cancel mode Error marks the download as failed; the catch block reads this
					// mode to decide whether to overwrite it.
					InstallerFactory.getInstance(null).setCancelMode(ConnectionResult.Error);
				} else if (!canceled){
					// Cancel mode Complete records that the download finished, so a later
					// exception in extraction or zipping leaves it as Complete.
					InstallerFactory.getInstance(null).setCancelMode(ConnectionResult.Complete);
					/*** report the successful status */
					InstallerFactory.getInstance(null).setInstallStatus(InstallStatus.InstallStarted);
					InstallerFactory.getInstance(null).setCancelMessage(result.getMessage());
					reportDownloadStatus();

				} 
				// Returning here still runs the finally block, so listener.finish and
				// reportDownloadStatus happen, but onInstallFinished is skipped because canceled
				// is set.
				if (canceled) {
					LOG.info("Canceled during download!");
					return;
				}

				/* Extract downloaded archives */
				if (result.isSuccess()) {
					abortDownloads(false);
					// The archive password comes from the factory and is passed through for
					// password-protected archives.
					String archpass = InstallerFactory.getInstance(null).getArchivePassword();
					// Only the installer module's archives are extracted, into the download path
					// (see getArchiveTargets).
					result = extractArchives(listener, archpass, callback);
					if (!result.isSuccess() && !canceled) {
						LOG.debug("Fatal error extracting archives, " + result.getMessage(), result.getCause());
						listener.logMessageWithResult(InstallConsts.ProgressStep.Extract, CallbackResult.Error, 0,
								StaticLanguageBundleKey.EXTRACT_ERROR_MSG, 0, new Object[0]);
						errorlogfile.add(LogUtils.getLogFile());
						status = ExitCode.ExtractFailed;
						InstallerFactory.getInstance(null)
						.setInstallStatus(InstallConsts.InstallStatus.Error);
					} else if(!canceled){
						InstallerFactory.getInstance(null)
						.setInstallStatus(InstallConsts.InstallStatus.PostInstallStarted);
						InstallerFactory.getInstance(null).setCancelMessage(result.getMessage());
						reportDownloadStatus();

					}
				}
				
				// Data files and the download record are written before zipping so the zip
				// contains them; runFinalizingTasks3 checks the same flag and skips them.
				if (result.isSuccess() && InstallerFactory.getInstance(null).isIncludeArchives()) {
					abortDownloads(false);
					copyDataFiles();
					saveDownloadRecord();

					LOG.info("Creating Zip Archive at: " + getDownloadPath());
					long st = System.currentTimeMillis();
					// A zip failure throws, which lands in the catch block as UNEXPECTED_ERROR;
					// result stays successful, so the download directory is not cleaned.
					createZipArchive(listener);
					long et = System.currentTimeMillis();
					// Elapsed time from the two timestamps is shown in ZIP_DONE_MSG.
					String elapsedTimeStr=TextTimeVersionUtils.elapsedTime(st, et).toLocalizedString();

					listener.logMessageWithResult(InstallConsts.ProgressStep.ArchiveZip, CallbackResult.OK, 1,
							StaticLanguageBundleKey.ZIP_DONE_MSG, 0, new Object[]{elapsedTimeStr});
				}
				
				
				if (result.isSuccess()) {
					runFinalizingTasks3(listener);
					/* Report complete */
					if (!canceled) {
						InstallerFactory.getInstance(null)
						.setInstallStatus(InstallConsts.InstallStatus.Complete);
					}
				}
				// The cancel message ends up as the last stage's result message, overwriting those
				// set after download and extraction.
				if (!canceled) {
					InstallerFactory.getInstance(null).setCancelMessage(result.getMessage());
				}
			} catch (Throwable e) {
				if (!canceled) {
					// fatal error during install
					LOG.error("Install terminated unexpectedly. " +e.getMessage());
					LOG.debug("Install terminated unexpectedly. " +e.getMessage(),e);
					status = ExitCode.UNEXPECTED_ERROR;
					// If the download already completed, cancel mode stays Complete; otherwise it
					// becomes Error.
					if(InstallerFactory.getInstance(null).getCancelMode() !=ConnectionResult.Complete){
						InstallerFactory.getInstance(null).setCancelMode(ConnectionResult.Error);
					}
					InstallerFactory.getInstance(null).setInstallStatus(InstallConsts.InstallStatus.Error);
					InstallerFactory.getInstance(null).setCancelMessage(e.getMessage());
				} else {
					// Any exception seen after cancellation is treated as part of the cancel and
					// only logged at debug level.
					LOG.debug("Installation was cancelled. ",e);
					InstallerFactory.getInstance(null).setInstallStatus(InstallConsts.InstallStatus.Cancel);
					InstallerFactory.getInstance(null).setCancelMessage("canceled");
				}
			} finally {
				// Runs on every path, including the early return after a cancel.
				listener.finish();
				reportDownloadStatus();

				// Cleanup happens only for a failed, uncanceled result; cleanDownloadDir still
				// asks the user to confirm.
				if (!result.isSuccess() && !canceled) {
					/* Clean up the download directory */
					cleanDownloadDir();
				}
				if(!canceled){
					listener.onInstallFinished(getInstallType(), status);
				}
			}

		}
	}
	.start();


}

	/**
	 * Performs the final tasks of the download: updates the progress details and,
	 * unless already done for the zip archive, copies the data files and saves
	 * the download record.
	 */
protected void runFinalizingTasks3(InstallListener installListener) {
	// The first message shows the data-file copy label as its argument; the second, with a
	// trailing 0, marks finalizing as done.
	installListener.logMessageWithResult(
			InstallConsts.ProgressStep.RunFinalizingTasks, CallbackResult.OK, 1,
			StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, 1,
			new Object[]{LocaleManager.getLocalizedString(StaticLanguageBundleKey.COPY_INSTALLER_DATAFILE_PROGRESS_BAR_MSG, true)});
	// Skipped when archives are included because the zip stage has already copied data files and
	// saved the record.
	if (!InstallerFactory.getInstance(null).isIncludeArchives()) {
		/* copy metadata to destination */
		copyDataFiles();
		saveDownloadRecord();
	}
	installListener
	.logMessageWithResult(
			InstallConsts.ProgressStep.RunFinalizingTasks,
			CallbackResult.OK,
			1,
			StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG,0,new Object[0]);
}

@Override
protected File getDownloadDir() {
	// Same payload location that saveDownloadRecord writes into the record as the download
	// directory.
	return InstallerFactory.getInstance(null).resolvePayloadLocation() ;
}

/**
 * Creates a record only when the factory has none, and stores it back in the factory so later
 * callers reuse it; with no product, installedSuite stays null.
 */
private void ensureInstallRecord() {
	if (InstallerFactory.getInstance(null).getInstallationRecord() == null) {
		String installedSuite = null;
		if (getProduct() != null) {
			installedSuite = getProduct().getRefKey();
		}
		InstallationRecord irec = InstallerFactory.getInstance(null).getRecordStore().create(InstallerFactory.getInstance(null).getVersion2(),
				getDestinationPath(), null, false, false, false,
				getCurrentPackage().getRefKey(), installedSuite,
				InstallerBaseAPI.getInstallerRootDir(),null);
		if(!InstallerFactory.getInstance(null).getInstallData().getProducts().isEmpty() && getProduct() != null){
			irec.setInstalledProduct(getProduct().getRefKey());
		}
		InstallerFactory.getInstance(null).setInstallationRecord(irec);
	}
}


/**
 * Saves the download record file to the download directory.
 */
@Override
protected void saveDownloadRecord() {
	// Guarantees a record exists, since the download-only flow may not have created one earlier.
	ensureInstallRecord();
	InstallationRecord irec = InstallerFactory.getInstance(null).getInstallationRecord();
	// Stored as a normalized absolute path so the record does not depend on the current directory.
	irec.setDownloadDir(InstallerFactory.getInstance(null).resolvePayloadLocation().toPath().normalize().toFile().getAbsolutePath());
	LOG.debug("The download directory is set in download Record file: " + InstallerFactory.getInstance(null).resolvePayloadLocation());
	
	

	// Scripts run during this session are appended to whatever the record already holds.
	for (ExecutedScript script : executedScripts) {
		irec.addScript(script);
	}

	InstallerFactory.getInstance(null).getVisibleSelectedModules();
	/* Apply registry updates */
	for (Module<?> module : InstallerFactory.getInstance(null).getModulesToInstall()) {

		// Installed modules are keyed by refKey with HTML stripped from the display name; a
		// repeated refKey overwrites the earlier entry.
		String display = TextTimeVersionUtils.stripHtml(module.getName());
		irec.getInstalledModules().put(module.getRefKey(), display);
		// Registry entries are taken for the current install platform only, not for every
		// downloaded platform.
		irec.getRegistryEntries().addAll(
				module.getRegistryEntriesForPlatform(
						RuntimeUtilities.getInstallPlatform(), true));
		LOG.debug("Done saving the installation record for Module<?>  "+TextTimeVersionUtils.stripHtml(module.getName()));
		// Shortcuts are added only when a shortcut manager exists and has a non-null list for this
		// module.
		if(shortcutManager !=null) {
			if (shortcutManager.getShortcutsFor(module.getRefKey()) != null) {
				irec.getInstalledShortcuts().addAll(shortcutManager.getShortcutsFor(module.getRefKey()));
			}
		}

	}

	// The record file path is derived from getDownloadPath, so the record sits alongside the
	// downloaded files.
	String installRecFile = InstallationRecordManager.getDownloadRecordPath(getDownloadPath());
	InstallationRecordManager.saveToFile(irec, installRecFile);
	LOG.debug("Done saving the download record: "+installRecFile);
}



@Override
public int countProgressSteps() {
	return 1;
}

@Override
protected void cleanDownloadDir() {
	// Deletion needs both the user's confirmation and a progress reporter; runUninstallStep sets
	// the reporter, so without that call nothing is deleted.
	boolean confirmed = InstallerFactory.getInstance(null).confirmMessage(StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_TITLE, StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_MSG);
	if (confirmed && progressReporter!=null) {
		AbstractTask task = new AbstractTask() {
			@Override
			public void run() {
				// performCleanup also calls onInstallFinished after deleting.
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
		// The cleanup task is handed to the listener rather than run directly on this thread.
		progressReporter.setProgressListener(task);
	}
}

@Override
protected void performCleanup(boolean confirmed) {
	// Only an existing download directory is deleted, using its normalized absolute path.
	File xinstall = new File(getDownloadPath());
	if (xinstall.exists()) {
		String pth= xinstall.toPath().normalize().toFile().getAbsolutePath();
		LOG
		.debug("Need to delete downloaded image: "+pth);
		deletePath(pth);
	}
	if(progressReporter != null){
		// Reports completion with the current status after deletion, whether or not anything was
		// deleted.
		progressReporter.onInstallFinished(getInstallType(), status);
	}
}

@Override
public void deletePath(String pth) {
	File file = new File(pth);
	try {
		// Delete failures are logged at debug level and not rethrown, so cleanup never fails the
		// workflow.
		FileUtilities.deleteRecursively(file.toPath());
	} catch (IOException e) {
		LOG.debug("Could not delete " + pth + ". " +e.getMessage());
	}
}

/**
 * Returns the urls where archives can be downloaded from.
 */
@Override
protected Map<Archive,URL> getDownloadUrls(Set<Archive> archives) throws OmsServiceException, AuthException,  UnknownHostException, HttpHostConnectException, NoRouteToHostException, SocketException {

	Map<Archive,URL> urls = new HashMap<Archive,URL>();

	// When the PayloadURL setting is present, each archive's URL comes from getPayloadUrl and the
	// remote link service is not called.
	String payLoadUrl = InstallerSetting.PayloadURL.getValue();
	if(payLoadUrl != null){
		// override the payload urls
		for(Archive a: archives){
			try {
				urls.put(a, new URL(getPayloadUrl(a)));
			} catch (MalformedURLException e) {
				// An archive whose URL is malformed is logged and left out of the map, so the
				// result can hold fewer entries than archives.
				LOG.error("Download error, invalid download url: "+a,e);
			}
		}
	}else{
		String surl = InstallerFactory.getInstance(null).getInstallData().getVersion();
		String iVersion = InstallerFactory.getInstance(null).getInstallData().getImageVersion();

		InstallType installType = InstallerFactory.getInstance(null).getInstallType2();

		String arch = "NA";
		
		// Requests links for the ".xz" extension with the fixed arch string, the install data's
		// version and image version, and two empty sets.
		urls = OmsHelper.getInstance().requestDownloadLinks(".xz", InstallerFactory.getInstance(null).getGuiCallback(), archives, arch, installType, surl, iVersion, new HashSet<String>(), new HashSet<String>(),true);

	}
	return urls;
}

/**
 * Filters the install data's platforms by OS family, keeping their order. Linux keeps All, LIN32,
 * LIN64 and Lin; Windows keeps All, WIN32, WIN64 and Win; All keeps every platform. Any other
 * family yields an empty list, and then no archives are collected.
 */
private List<Platform> selectPlatforms(OsFamily installPlatform) {
	List<Platform> platforms = new ArrayList<Platform>();
	for (Platform p : InstallerFactory.getInstance(null).getInstallData().getPlatforms()) {
		switch (installPlatform) {
		case All:
			platforms.add(p);
			break;
		case Linux:
			switch (p) {
			case All:
			case LIN32:
			case LIN64:
			case Lin:
				platforms.add(p);
				break;
			default:
				break;
			}
			break;
		case Windows:
			switch (p) {
			case All:
			case WIN32:
			case WIN64:
			case Win:
				platforms.add(p);
				break;
			default:
				break;
			}
			break;
		default:
			break;

		}
	}
	return platforms;
}

/**
 * Return the archives that need to be downloaded for this installation.
 */
@Override
public Set<Archive> getArchives() {
	// With no package selected in the factory, defaults come from install data: the selected
	// product and its selected package, or the install data's selected package when no product is
	// selected.
	if (InstallerFactory.getInstance(null).getSelectedPackage2() == null) {
		if(InstallerFactory.getInstance(null).getInstallData().getSelectedProduct() !=null){
			setProduct(InstallerFactory.getInstance(null).getInstallData().getSelectedProduct());
			LOG.debug("For Download Selected Product Mode, by default the Selected Product is: "+
					InstallerFactory.getInstance(null).getInstallData().getSelectedProduct().getName());

			if(InstallerFactory.getInstance(null).getInstallData().getSelectedProduct().getSelectedPackage() !=null){
				setCurrentPackage(InstallerFactory.getInstance(null).getInstallData().getSelectedProduct().getSelectedPackage());
				LOG.debug("For Download Selected Product Mode, by default the Selected Package is: "+
						InstallerFactory.getInstance(null).getInstallData().getSelectedProduct().getSelectedPackage().getName());
			}
		}else{
			setCurrentPackage(InstallerFactory.getInstance(null).getInstallData().getSelectedPackage());
		}
	}

	// A set, so an archive returned for several modules or platforms is downloaded once.
	Set<Archive> archives = new HashSet<Archive>();

	/* add download archives from all modules */
	for (Module<?> m : InstallerFactory.getInstance(null).getModulesToInstall()) {

		for (Platform platform : selectPlatforms(InstallerFactory.getInstance(null).getPlatform())) {
			// Archives are requested per platform and per module, passing the current installation
			// record.
			archives.addAll(m.getArchives(platform, InstallerFactory.getInstance(null).getInstallationRecord()));
		}
	}
	
	/* add installer archive */
	Module<?> im = InstallerFactory.getInstance(null).getInstallData().getInstallerModule();
	
	if (im != null) {
		for (Platform platform : selectPlatforms(InstallerFactory.getInstance(null).getPlatform())) {
			archives.addAll(im.getArchives(platform, InstallerFactory.getInstance(null).getInstallationRecord()));
		}
	} else {
		// A missing installer module is fatal, because the installer's own archives are always
		// part of the download.
		throw new LocalizedException("Installer product could not be found, cannot download installer archives.");
	}

	LOG.debug("Download archive numbers: "+archives.size());
	return archives;
}

/**
 * Extracts the downloaded archives to the destination.
 * @param password Password to use when extracting a password protected
 * 					archive
 */
@Override
protected ExtractResult extractArchives(InstallListener listener,
		String password, Callback callback) {
	// Extraction targets are the installer module's archives, rooted at the download path.
	return extractArchiveSet(listener,password,callback, getPackageFiles(getDownloadPath(), false));
}

@Override
public Set<ArchiveEntry> getPackageFiles(String basedir,boolean includeAll){
	// Delegates to getArchiveTargets, so both names give the same installer-only entry set.
	return getArchiveTargets(basedir,includeAll);
}

/**
 * Obtains the archives related to the installer only.
 */
@Override
public Set<ArchiveEntry> getArchiveTargets(String installerRoot,boolean installerOnly) {
	Set<ArchiveEntry> ret = new HashSet<ArchiveEntry>();
	Module<?> im = InstallerFactory.getInstance(null).getInstallData().getInstallerModule();
	if (im != null) {
		Set<Archive> updateArchives = new HashSet<Archive>();
		// Same platform filter as getArchives, so the entries returned match the installer
		// archives that were downloaded.
		for (Platform pl : selectPlatforms(InstallerFactory.getInstance(null).getPlatform())) {
			updateArchives.addAll(im.getArchives(pl,
					InstallerFactory.getInstance(null).getInstallationRecord()));
		}
		for (Archive ar : updateArchives)
			ret.add(new ArchiveEntry(installerRoot, ar));
		return ret;
	} else {
		throw new LocalizedException("Failed installing installer files, the installer product could not be found.");
	}
}

@Override
public String getInstallerName() {

	return  LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_DownloadOnly,true);

}

@Override
protected void copyDataFiles() {
	String installerRoot = InstallerBaseAPI.getInstallerRootDir();

	// Source paths are under the installer root's data folder; targets mirror them under the
	// download path.
	Path dataDir = new File(installerRoot, "data").toPath();
	Path sourceIDataFile = new File(dataDir.toString(),"idata.dat").toPath();

	Path destDataDir = new File(getDownloadPath(), "data").toPath();
	Path targetIDatafile = new File(destDataDir.toString(),"idata.dat").toPath();

	try {
		// Copies the whole data tree except instRecord.dat; a failure is only logged, and the
		// idata.dat copy below is still attempted.
		FileUtilities.copyTreeExcept(dataDir, destDataDir, "instRecord.dat");
	} catch (IOException e) {
		LOG.warn("Failed copying from: " +dataDir.toString() + " to: " +destDataDir.toString(), e);
	}

	/* use the idata.dat given by the user setting, if any */
	String source = RuntimeUtilities.getSettingValue(InstallerSetting.IDataLocation);

	/* the location where the idata.dat lives; either in the installer data folder or from user setting */
	File sourceFile = new File(sourceIDataFile.toString());
	// The IDataLocation setting, when set, replaces the installer's own idata.dat as the source.
	if (source != null) {
		// user has overwritten idata.dat
		sourceFile = new File(source);
	}

	try {
		// REPLACE_EXISTING is needed because the tree copy may already have put idata.dat there,
		// and the chosen source must win.
		Files.copy(sourceFile.toPath(), targetIDatafile,StandardCopyOption.REPLACE_EXISTING);
		LOG.debug("Copy "+sourceFile.getAbsolutePath()+" to " + targetIDatafile.toString());
	} catch (IOException e) {
		LOG.warn("Failed copying idata file under " + sourceFile,
				e);
	}
}



/**
 * Creates a Zip archive out of the download directory and
 * reports the zip progress.
 * @param installListener
 * @throws Exception 
 */
private void createZipArchive(final InstallListener installListener) throws Exception{
	// Zips the contents of the download path (the root folder itself is excluded) into the
	// factory's package zip path.
	File dir = new File(getDownloadPath());
	String dest = InstallerFactory.getInstance(null).getPackageZipPath();
	LOG.info("Archived Location: " +dest);

	try {
		ZipFile zipFile = new ZipFile(dest);		
		// In thread mode addFolder returns at once, so the loop below polls the monitor to report
		// progress and wait for the end.
		zipFile.setRunInThread(true);

		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		// Deflate at the fastest level favours speed over zip size.
		parameters.setCompressionLevel(CompressionLevel.FASTEST);
		parameters.setIncludeRootFolder(false);

		ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

		zipFile.addFolder(dir, parameters);

		/* update the progress bar */
		while (progressMonitor.getState() == ProgressMonitor.State.BUSY) {
			Thread.sleep(1000);
			String percent = Integer.toString(progressMonitor.getPercentDone()) + "%";
			// Reports 100 as the total and 100 minus percent done as the remainder; at 40% done it
			// shows "40%" and passes 60.
			installListener.logMessageWithResult(
					InstallConsts.ProgressStep.ArchiveZip,
					CallbackResult.OK,
					100,
					StaticLanguageBundleKey.ZIP_PROGRESSBAR_MSG,
					100 - progressMonitor.getPercentDone(), new Object[]{percent});
		}

		// Once the state leaves BUSY the zip has finished, and the result tells success from
		// error.
		LOG.info("Zip Result: " + progressMonitor.getResult());
		// Zip errors are logged and thrown, so the caller does not report ZIP_DONE_MSG for them.
		if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
			if (progressMonitor.getException() != null) {
				LOG.error("Failed creating zip file " + dest + " with exception " + progressMonitor.getException().toString());
				progressMonitor.getException().printStackTrace();

			} else {
				LOG.error("Failed creating zip file. An error occurred without any exception");
			}
			// Converts a zip error into an exception so the caller does not go on to report
			// ZIP_DONE_MSG.
			throw new IOException("Failed creating zip file " + dest);
		}	
	} catch (ZipException e) {
		LOG.error("Failed creating zip file " + dest, e);
		throw e;
	}


}



}
