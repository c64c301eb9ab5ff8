/*
 * Runs a full install on a background thread in stages: pre-install scripts, archive download for
 * web installs, extraction plus symlink creation, then finalization (shortcuts, registry entries,
 * post-install scripts, cleanup, data copies and record saving). Each stage returns a TaskResult,
 * and the next stage runs only while that result is successful and the volatile cancelled flag is
 * unset; a cancel request arrives from another thread through install(). Progress goes to a
 * ProgressReporter, while outcome and counters go to the shared InstallerContext state, whose
 * download and install states end as Complete, Error, Cancel or Timeout. Archive URLs are cached
 * on the instance for up to a day so download retries can reuse them. The registry entries
 * collected during the install are kept so finishUninstall can remove them later.
 */
package app.workflow;

import auth.AuthenticationException;
import auth.SessionCookies;

import cleanup.DirectoryCleaner;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerContext;
import com.ellarel.installer.api.InstallerState;
import com.ellarel.installer.api.ProgressReporter;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.SymlinkContainer;
import com.ellarel.installer.data.SymlinkDescriptor;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallRecordPaths;

import task.DownloadTask;
import task.ExtractTask;
import task.TaskArg;
import task.TaskResult;

import validation.DiskSpaceResult;

import registry.RegistryStore;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import network.DownloadUrlResolver;
import network.FileAccessException;
import network.HttpStatus;
import network.InternetConnectionDetector;
import network.ProxySettings;

import installer.runtime.FileUtilities;
import installer.runtime.LocalizedInstallException;
import installer.runtime.LogFactory;
import installer.runtime.RuntimeUtilities;
import util.ScriptExecutionException;
import installer.runtime.StringUtils;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

/**
 * Install workflow: adds archive download, extraction and symlink creation to BaseWorkflow.
 */
public class InstallWorkflow
extends BaseWorkflow
{
	/**
	 * Volatile because install() sets it on one thread while the worker thread started in runSteps
	 * reads it between stages; nothing in this class resets it to false.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Running number handed to each extraction as ARCHIVE_INDEX. It starts at 1 and keeps growing
	 * across every extractArchiveSet call on this instance, so after a first set of two archives,
	 * a second set of three gets 3, 4 and 5.
	 */
	private int archiveIndex = 1;
	protected static final Logger logger = LogFactory.getLogger("com.ellarel.installer.workflow.InstallWorkflow");

	/**
	 * Entries of non-standalone modules, remembered by createRegistryEntries so that
	 * finishUninstall removes exactly these from the RegistryStore.
	 */
	private Set<RegistryEntry> registryEntries = new HashSet<>();

	/**
	 * Step passed to every ExtractTask, so extraction progress is reported under it; it is
	 * protected so subclasses can report extraction under another step.
	 */
	protected InstallConsts.InstallStep currentStep = InstallConsts.InstallStep.Extract;

	/**
	 * Accumulates the failure message of every failed first extraction attempt on this instance;
	 * the whole list is shown in each retry prompt.
	 */
	protected final List<String> extractErrors = new ArrayList<>();

	/**
	 * URL per archive from the last successful fetch. It is null until the first fetch and is
	 * reused by recursive download retries until it is a day old.
	 */
	private Map<Archive, URL> archiveUrls = null;
	/**
	 * Milliseconds of the last successful URL fetch. The value -1 means no fetch has happened yet,
	 * and it keeps the age check from running.
	 */
	private long urlsTimestamp = -1;

	public InstallWorkflow()
	{
		// The plain constructor always makes an Install-type workflow; other types go through the
		// protected constructor.
		this(InstallConsts.InstallType.Install);
	}

	protected InstallWorkflow(InstallConsts.InstallType type)
	{
		super(type);
	}

	/**
	 * Localized name of this workflow, which runSteps also uses at the start of its edition log
	 * line.
	 */
	@Override
	protected String getDisplayName()
	{
		String name = LocaleManager
			.getLocalizednoHTMLString(StaticLanguageBundleKey.INSTALL_WORKFLOW, true);
		return name;
	}

	/**
	 * Cancels the running install rather than starting one. It sets cancelled first so the worker
	 * thread stops at its next check and records a user abort. Each state moves to Cancel unless
	 * it has already ended: download Complete or Error, or install Error. A finished or failed
	 * outcome is therefore not overwritten.
	 */
	@Override
	public void install()
	{
		cancelled = true;
		status = InstallConsts.FailureCode.UserAbort;
		if(InstallerContext.getState().getDownloadState() != InstallConsts.DownloadState.Complete && InstallerContext.getState().getDownloadState() != InstallConsts.DownloadState.Error)
		{
			InstallerContext.getState().setDownloadState(InstallConsts.DownloadState.Cancel);
		}
		if(InstallerContext.getState().getInstallState() != InstallConsts.InstallState.Error)
		{
			InstallerContext.getState().setInstallState(InstallConsts.InstallState.Cancel);
		}
		InstallerContext.getState().setStatusMessage("canceled");
		if(context != null)
		{
			// Stops the task currently stored in context, which this class sets to an ExtractTask
			// while extracting and to a DownloadTask while downloading.
			context.cancel();
		}
		logger.debug("Canceled.");
	}

	protected void logDownloadStatus()
	{
		// For a web install that is not from a local build, the counters are sent to the resolver
		// service. For a local build they are only logged. For a non-web install from a non-local
		// build, nothing happens.
		InstallerState state = InstallerContext.getState();
		boolean localCache = RuntimeUtilities.isLocalBuild(state.getInstallerConfig().getVersion(), state.getInstallerConfig().getImageVersion());
		if(!localCache && InstallerContext.getState().isWebInstall())
		{
			DownloadUrlResolver.getInstance().reportStatus(
					state.getDownloadState().getCode(),
					state.getInstallState().getCode(),
					state.getDownloadStartTime(),
					state.getDownloadEndTime(),
					state.getTotalSizeToDownload(),
					state.getArchivesDownloadedCount(),
					state.getArchivesFailedCount(),
					state.getTotalRetryCount(),
					state.getStatusMessage());
		}
		else if(localCache)
		{
			logger.debug("DownloadStatus: " + state.getDownloadState().getCode() + ", InstallStatus: " + state.getInstallState().getCode() + ", DownloadStartTime: " + state.getDownloadStartTime()
						 + ", DownloadEndTime: " + state.getDownloadEndTime() + ", TotalSizeToDownload: " + state.getTotalSizeToDownload() + ", NumberOfArchivesDownloaded: "
						 + state.getArchivesDownloadedCount() + ", NumberOfArchivesFailed: " + state.getArchivesFailedCount() + ", TotalNumberOfRetry: " + state.getTotalRetryCount()
						 + ", MSG: " + state.getStatusMessage());
		}
	}

	private void saveInstallRecord()
	{
		InstallerState state = InstallerContext.getState();
		// The record is created only when none exists yet, so an existing record is kept.
		// getDownloadDir2 later writes the download directory into this record, so this must run
		// before any download.
		if(state.getInstallationRecord() == null)
		{
		  InstallationRecord record =
					state.getRecordFactory().createRecord(state
					.getProductName(), getInstallPath(), getDefaultProgramGroup(), isShortcutsEnabled(), isProgramGroupEnabled(),
								  isRegistryEnabled(), getPackage().getRefKey(), InstallerState.getInstallerDir(),
								  new File(getInstallRoot()).toPath().normalize().toFile().getAbsolutePath());
			state.setInstallationRecord(record);
		}
	}

	/**
	 * Directories and the record are prepared on the calling thread, which then returns at once
	 * while the stages run on a new thread. Completion is signalled through reporter.reportResult,
	 * not through the return of this method.
	 */
	@Override
	public void runSteps(final ProgressReporter reporter, final ProxySettings proxy)
	{
		progressReporter = reporter;
		logger.info(getDisplayName() + " Edition" + ": " + getPackage().getName());
		logger.info("Installation directory is " + getInstallPath());
		prepareInstallDirs();

		saveInstallRecord();

		new Thread()
		{
			@Override
			public void run()
			{
				// If a Throwable escapes without a cancel, result is marked as failed, and the
				// finally block decides on cleanup from that value.
				TaskResult result = new TaskResult(true, "Done!");
				try
				{
					List<String> installLogFiles = new ArrayList<>();

					// pre-install scripts
					result = runPreInstallScripts(reporter);
					// A script failure only sets the status. Because result is now unsuccessful,
					// download, extraction and finalization are all skipped, and the finally block
					// runs the failure cleanup.
					if(!result.isSuccess())
					{
						logger.fatal(result.getMessage(), result.getError());
						installLogFiles.add(LogFactory.getLogFilePath());
						status = InstallConsts.FailureCode.ScriptExecFailed;
					}
					if(cancelled)
					{
						logger.info("Cancelled during preinstall!");
						return;
					}
					else if(result.isSuccess() && InstallerContext.getState().isWebInstall())
					{
						// download archives
						setDownloadingPhase(true);
						// Only web installs download. For other installs result stays successful,
						// and extraction reads the archive files from the download directory as
						// they are.
						result = downloadArchives(reporter, proxy, false);
						// A failure that follows a cancel is not reported as an error; the
						// cancelled check after this block ends the run instead.
						if(!result.isSuccess() && !cancelled)
						{
							logger.error(result.getMessage(), result.getError());
							reporter.report(InstallConsts.InstallStep.Download, ProgressReporter.Status.Error, 0, StaticLanguageBundleKey.DOWNLOAD_ERROR_MSG, 0);
							installLogFiles.add(LogFactory.getLogFilePath());
							status = InstallConsts.FailureCode.DownloadFailed;
							InstallerContext.getState().setDownloadState(InstallConsts.DownloadState.Error);
						}
						else
						{
							if(!cancelled)
							{
								InstallerContext.getState().setDownloadState(InstallConsts.DownloadState.Complete);
								InstallerContext.getState().setInstallState(InstallConsts.InstallState.InstallStarted);
								InstallerContext.getState().setStatusMessage(result.getMessage());
								logDownloadStatus();
							}
						}
					}

					// Returning here still runs the finally block, which finishes the reporter and
					// logs the status, but skips cleanup and the result report because cancelled
					// is set.
					if(cancelled)
					{
						logger.debug("Canceled during download!");
						return;
					}

					if(result.isSuccess())
					{
						// extract/install payload
						setDownloadingPhase(false);
						// The archive password from the shared state is passed to every extraction
						// task as ARCHIVE_PASSWD.
						String password = InstallerContext.getState().getArchivePassword();
						result = extractArchives(reporter, password, proxy);
						if(!result.isSuccess() && !cancelled)
						{
							logger.debug("Fatal error extracting archives, " + result.getMessage(), result.getError());
							reporter.report(InstallConsts.InstallStep.Extract, ProgressReporter.Status.Error, 0, StaticLanguageBundleKey.EXTRACT_ERROR_MSG, 0);
							installLogFiles.add(LogFactory.getLogFilePath());
							status = InstallConsts.FailureCode.ExtractFailed;
							InstallerContext.getState().setInstallState(InstallConsts.InstallState.Error);
						}
						else
						{
							if(!cancelled)
							{
								InstallerContext.getState().setInstallState(InstallConsts.InstallState.PostInstallStarted);
								InstallerContext.getState().setStatusMessage(result.getMessage());
								logDownloadStatus();
							}
						}
					}

					if(cancelled)
					{
						logger.debug("Canceled during Install!");
						return;
					}

					// afterExtraction is empty in this class; it runs only after a successful
					// extraction and before finalization, so subclasses can hook in there.
					if(result.isSuccess())
					{
						afterExtraction();
					}

					if(result.isSuccess())
					{
						// finalize
						result = finalizeInstall(reporter);
						if(!result.isSuccess() && !cancelled)
						{
							logger.error("Install finalization step failed. " + result.getMessage(), result.getError());
							installLogFiles.add(LogFactory.getLogFilePath());
							status = InstallConsts.FailureCode.FinalizationTasksFailed;
							InstallerContext.getState().setInstallState(InstallConsts.InstallState.Error);
						}
						else
						{
							if(!cancelled)
							{
								InstallerContext.getState().setInstallState(InstallConsts.InstallState.Complete);
							}
						}
					}
					// The final status message is the last stage's message, for example the
					// finalization result or, when a download has failed, the download error.
					if(!cancelled)
					{
						InstallerContext.getState().setStatusMessage(result.getMessage());
					}
				}
				catch(Throwable e)
				{
					// A Throwable thrown after a cancel is treated as part of the cancel.
					// Otherwise it becomes an UNEXPECTED_ERROR failure, and a download state
					// already marked Complete is left as it is.
					if(!cancelled)
					{
						logger.error("Install terminated unexpectedly. " + e.getMessage());
						logger.debug("Install terminated unexpectedly. " + e.getMessage(), e);
						status = InstallConsts.FailureCode.UNEXPECTED_ERROR;
						result = new TaskResult(false, e.getMessage());
						if(InstallerContext.getState().getDownloadState() != InstallConsts.DownloadState.Complete)
						{
							InstallerContext.getState().setDownloadState(InstallConsts.DownloadState.Error);
						}
						InstallerContext.getState().setInstallState(InstallConsts.InstallState.Error);
						InstallerContext.getState().setStatusMessage(e.getMessage());
					}
					else
					{
						logger.debug("Installation was cancelled. ", e);
						InstallerContext.getState().setInstallState(InstallConsts.InstallState.Cancel);
						InstallerContext.getState().setStatusMessage("canceled");
					}
				}
				finally
				{
					// Runs on every exit, including the early returns on cancel. Failure cleanup
					// runs only for a real failure, and the session is finished and the result
					// reported only when the run was not cancelled.
					reporter.finish();
					logDownloadStatus();
					LogFactory.flush();
					if(!result.isSuccess() && !cancelled)
					{
						cleanupAfterFailure();
					}
					if(!cancelled)
					{
						InstallerContext.getState().finishSession();
						reporter.reportResult(getCompletionMessage(), status);
					}
				}
			}
		}.start();
	}

	/***
	 * Execute the package's or modules' pre-install scripts.
	 * @param reporter - Progress reporter for the installation
	 * @return SUCCESS or FAIL,'false' indicates failure.
	 */
	public TaskResult runPreInstallScripts(final ProgressReporter reporter)
	{
		// run scripts at PackageManifest level
		List<String> pre_scripts = InstallerContext
			.getState()
			.getPackageManifest()
			.getPreInstallScriptsToExecute(RuntimeUtilities.getPlatform());
		// Package-level scripts run first. total_scripts counts them together with every selected
		// module's scripts, so all runScripts calls share one progress range.
		handleScripts(pre_scripts);
		// Module scripts are numbered after the package scripts. For example, with 2 package
		// scripts and modules holding 3 and 1 scripts, total_scripts is 6, the first module starts
		// at 2 and the second at 5.
		int startIndex = pre_scripts.size();
		int total_scripts = startIndex;
		// run module script steps
		for(Module module : InstallerContext.getState().getPackageManifest().getSelectedModules())
		{
			total_scripts += module.getPreInstallScriptsToExecute().size();
		}
		// List handed to every runScripts call. Whatever it collects is shown together in one
		// warning after all scripts have run, not once per script.
		List<String> installLogFiles = new LinkedList<>();

		if(!pre_scripts.isEmpty())
		{
			try
			{
				runScripts(
						reporter,
						InstallConsts.InstallStep.RunPreInstallerScripts,
						total_scripts,
						0,
						pre_scripts,
						InstallerState.getInstallerDir(),
						getInstallPath(),
						getInstallPath(),
						getInstallRoot(),
						installLogFiles,
						InstallerContext.getState().getPackageManifest().getRefKey());
			}
			catch(ScriptExecutionException e)
			{
				// A ScriptExecutionException in a package script returns at once, so no module
				// script runs.
				return new TaskResult(false, e.getMessage());
			}
		}
		for(Module module : InstallerContext.getState().getPackageManifest().getSelectedModules())
		{
			List<String> moduleScripts = module.getPreInstallScriptsToExecute();
			handleScripts(moduleScripts);

			if(moduleScripts.isEmpty())
			{
				continue;
			}

			String rootDir = getInstallPath();
			String xinstallDir = getInstallRoot();

			// Standalone modules run their scripts from their program group folder, with that
			// folder's record path as the install-record directory, instead of the shared install
			// path and root.
			if(module.isStandalone())
			{
				rootDir = getProgramGroupFolder(module, rootDir);
				xinstallDir = getRecordPath(module, rootDir);
			}

			try
			{
				runScripts(
						reporter,
						InstallConsts.InstallStep.RunPreInstallerScripts,
						total_scripts,
						startIndex,
						moduleScripts,
						InstallerState.getInstallerDir(),
						rootDir,
						rootDir + File.separatorChar + module.getDestinationDirectory(),
						xinstallDir,
						installLogFiles,
						module.getRefKey());
				// The start index advances only after a module's scripts complete; an exception
				// returns before it changes.
				startIndex += moduleScripts.size();
			}
			catch(ScriptExecutionException e)
			{
				return new TaskResult(false, e.getMessage());
			}
		}
		showScriptErrors(installLogFiles);
		// Progress value 1 marks the pre-install step as finished.
		reporter.report(
				InstallConsts.InstallStep.RunPreInstallerScripts,
				ProgressReporter.Status.OK,
				1,
				StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_DONE_MSG,
				0);
		return new TaskResult(true, "Pre-Install tasks executed successfully.");
	}

	public TaskResult runPostInstallScripts(ProgressReporter reporter, int totalSteps, int step)
	{
		List<String> installLogFiles = new LinkedList<>();
		// Turns the countdown step from finalizeInstall into a start offset. For example,
		// totalSteps 5 with step 3 gives start index 2, and package scripts then occupy 2 and
		// onward, followed by module scripts.
		int startIndx = totalSteps - step;
		List<String> package_scripts = InstallerContext
			.getState()
			.getPackageManifest()
			.getPostInstallScriptsToExecute(RuntimeUtilities.getPlatform());
		handleScripts(package_scripts);

		if(!package_scripts.isEmpty())
		{
			try
			{
				runScripts(
						reporter,
						InstallConsts.InstallStep.RunFinalizingTasks,
						totalSteps,
						startIndx,
						package_scripts,
						InstallerState.getInstallerDir(),
						getInstallPath(),
						getInstallPath(),
						getInstallRoot(),
						installLogFiles,
						InstallerContext.getState().getPackageManifest().getRefKey());
			}
			catch(ScriptExecutionException e)
			{
				return new TaskResult(false, e.getMessage());
			}
			// Module scripts continue the numbering where the package scripts ended.
			startIndx += package_scripts.size();
		}
		for(Module module : InstallerContext.getState().getPackageManifest().getSelectedModules())
		{
			List<String> moduleScripts = module.getPostInstallScriptsToExecute();
			handleScripts(moduleScripts);

			if(moduleScripts.isEmpty())
			{
				continue;
			}

			String rootDir = getInstallPath();
			String xinstallDir = getInstallRoot();

			// Same root and record-directory choice for standalone modules as in
			// runPreInstallScripts.
			if(module.isStandalone())
			{
				rootDir = getProgramGroupFolder(module, rootDir);
				xinstallDir = getRecordPath(module, rootDir);
			}

			try
			{
				runScripts(
						reporter,
						InstallConsts.InstallStep.RunFinalizingTasks,
						totalSteps,
						startIndx,
						moduleScripts,
						InstallerState.getInstallerDir(),
						rootDir,
						rootDir + File.separatorChar + module.getDestinationDirectory(),
						xinstallDir,
						installLogFiles,
						module.getRefKey());
				startIndx += moduleScripts.size();
			}
			catch(ScriptExecutionException e)
			{
				return new TaskResult(false, e.getMessage());
			}
		}
		// Non-fatal errors are shown as a warning, and the result is still a success.
		showScriptErrors(installLogFiles);
		return new TaskResult(true, "Post-Install tasks executed successfully.");
	}

	private void showScriptErrors(List<String> installLogFiles)
	{
		// With no collected errors no warning is shown at all.
		if(installLogFiles.isEmpty())
		{
			return;
		}

		// Joins the entries with HTML line breaks, so a list holding a and b becomes a<br>b inside
		// the localized message.
		boolean first = true;
		StringBuilder errorsBuilder = new StringBuilder();
		for(String scriptError : installLogFiles)
		{
			if(!first)
			{
				errorsBuilder.append("<br>");
			}
			else
			{
				first = false;
			}
			errorsBuilder.append(scriptError);
		}
		String message = LocaleManager.getLocalizedString(
				StaticLanguageBundleKey.SCRIPT_NON_FATAL_ERROR_MSG,
				true,
				errorsBuilder.toString());
		String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_TITLE, true);
		InstallerContext.getState().showWarning(title, message);
	}

	/***
	 * Extracts the selected archives and then creates the symlinks.
	 * @param reporter - Progress reporter for the installation steps
	 * @param password - archive password
	 * @return result of the extraction or of the symlink creation
	 */
	protected TaskResult extractArchives(ProgressReporter reporter, String password, ProxySettings proxy)
	{
		TaskResult result = extractArchiveSet(
				reporter, password, proxy, getSelectedFiles(getInstallPath()));

		// Symlinks are created only when extraction succeeded; a failed extraction result is
		// returned as it is.
		if(result.isSuccess())
		{
			result = createSymlinks();
		}

		return result;
	}

	@Override
	public Set<ArchiveTarget> getSelectedFiles(String installRoot)
	{
		// Module archives, symlink archives included, are combined with the installer's own
		// archives, each paired with its destination directory.
		Set<ArchiveTarget> archivesToInstall = collectModuleArchives(installRoot);
		archivesToInstall.addAll(getInstallerArchives(installRoot));

		return archivesToInstall;
	}

	protected Set<ArchiveTarget> collectModuleArchives(String installRoot)
	{
		// Every archive of every install module is targeted at that module's destination under
		// installRoot, with no split by the symlink flag.
		Set<ArchiveTarget> archivesToInstall = new HashSet<>();

		for(Module module : InstallerContext.getState().getInstallModules())
		{
			File moduleDest = getModuleDestination(installRoot, module);

			List<Archive> archives = module.getArchives(RuntimeUtilities.getPlatform(), InstallerContext.getState().getInstallationRecord());

			for(Archive archive : archives)
			{
				archivesToInstall.add(new ArchiveTarget(moduleDest.getAbsolutePath(), archive));
			}

			logger.debug("Module: " + module.getNameNoHtml() + " dest: " + moduleDest + " Archive numbers in module: "
						 + archives.size() + " Total archive numbers: " + archivesToInstall.size());
		}

		return archivesToInstall;
	}

	protected Set<ArchiveTarget> collectRegularArchives(String installRoot)
	{
		// Keeps only archives whose symlink flag is false; collectSymlinkArchives keeps the rest,
		// so the two sets together cover the same archives as collectModuleArchives.
		Set<ArchiveTarget> archivesToInstall = new HashSet<>();

		for(Module module : InstallerContext.getState().getInstallModules())
		{
			File moduleDest = getModuleDestination(installRoot, module);

			List<Archive> archives = module.getArchives(RuntimeUtilities.getPlatform(), InstallerContext.getState().getInstallationRecord());
			logger.debug("Module: " + module.getNameNoHtml() + " dest: " + moduleDest);

			for(Archive archive : archives)
			{
				if(! archive.getSymLink())
				{
					archivesToInstall.add(new ArchiveTarget(moduleDest.getAbsolutePath(), archive));
				}
			}
		}

		return archivesToInstall;
	}

	protected Set<ArchiveTarget> collectSymlinkArchives(String installRoot)
	{
		// Complement of collectRegularArchives: only archives flagged as symlink archives,
		// targeted at the module destination.
		Set<ArchiveTarget> archivesToInstall = new HashSet<>();

		for(Module module : InstallerContext.getState().getInstallModules())
		{
			File moduleDest = getModuleDestination(installRoot, module);

			List<Archive> archives = module.getArchives(RuntimeUtilities.getPlatform(), InstallerContext.getState().getInstallationRecord());
			logger.debug("Module: " + module.getNameNoHtml() + " dest: " + moduleDest);

			for(Archive archive : archives)
			{
				if(archive.getSymLink())
				{
					archivesToInstall.add(new ArchiveTarget(moduleDest.getAbsolutePath(), archive));
				}
			}
		}

		return archivesToInstall;
	}

	protected Set<ArchiveTarget> getInstallerArchives(String installRoot)
	{
		// Passing true keeps the current install root among the installer archive destinations.
		return collectInstallerArchives(installRoot, true);
	}

	protected Set<ArchiveTarget> collectInstallerArchives(String installRoot, boolean includeCurrent)
	{
		Set<ArchiveTarget> archivesToInstall = new HashSet<>();
		// The installer's own module; without it the method throws instead of returning an empty
		// set.
		Module installerProduct = InstallerContext.getState().getInstallerConfig().getInstallerModule();

		if(installerProduct != null)
		{
			List<Archive> archives = installerProduct.getArchives(RuntimeUtilities.getPlatform(), InstallerContext.getState().getInstallationRecord());

			// For non-upgrade web installs the installer archives are also extracted into the
			// download directory.
			if((InstallerContext.getState().getInstallType() != InstallConsts.InstallType.Upgrade) &&
			   (InstallerContext.getState().isWebInstall()))
			{
				File downDirLoc = new File(getDownloadDir());

				for(Archive archive : archives)
				{
					archivesToInstall.add(new ArchiveTarget(downDirLoc.getAbsolutePath(), archive));

				}
			}

			// The installer archives are also extracted into every record directory returned by
			// getModulePaths. When includeCurrent is false, the one equal to getInstallRoot() is
			// skipped.
			for(Path moduleRoot : getModulePaths(installRoot))
			{
				if(moduleRoot.toFile().getAbsolutePath().equals(getInstallRoot()) && ! includeCurrent)
				{
					continue;
				}
				for(Archive archive : archives)
				{
					archivesToInstall.add(new ArchiveTarget(moduleRoot.toFile().getAbsolutePath(), archive));
				}
			}

			return archivesToInstall;
		}
		else
		{
			// Thrown when the installer configuration has no installer module.
			throw new LocalizedInstallException(
					"Failed installing installer files, the installer product could not be found.");
		}
	}

	protected TaskResult extractArchiveSet(ProgressReporter reporter, String password,
											ProxySettings proxy,
											Set<ArchiveTarget> archivesToInstall)
	{
		logger.debug("Number of archives to extract: " + archivesToInstall.size());
		logger.trace("archiveToInstalls: " + archivesToInstall);

		// context is replaced so that install() cancels this extraction; the task reports under
		// currentStep.
		context = new ExtractTask();
		((ExtractTask) context).setStep(currentStep);

		// Create a task arg for each archive to extract.
		List<TaskArg[]> archiveTaskArgArray = new ArrayList<>();
		File downloadDir = InstallerContext.getState().getDownloadDirectory();
		for(ArchiveTarget archiveTarget : archivesToInstall)
		{
			// Destination folders are created up front; the mkdirs result is not checked, so a
			// folder that cannot be created only shows up as an extraction failure.
			File destFolder = new File(archiveTarget.getDestination());
			if(! destFolder.exists())
			{
				//noinspection ResultOfMethodCallIgnored
				destFolder.mkdirs();
			}

			Archive archive = archiveTarget.getArchive();
			List<TaskArg> args = new ArrayList<>();
			TaskArg arg1 = new TaskArg("DEST_PATH", new File(archiveTarget.getDestination()));
			// Each archive is expected in the download directory as its name plus .xz, the same
			// file name that downloadArchives writes.
			File archiveFile = new File(downloadDir, archive.getName() + ".xz");
			args.add(arg1);
			args.add(new TaskArg("ARCHIVE_FILE", archiveFile));
			args.add(new TaskArg("ARCHIVE_PASSWD", password));
			args.add(new TaskArg("ARCHIVE_SIZE", archive.getUnCompressedSize()));
			args.add(new TaskArg("NUM_OF_FILES_IN_ARCHIVE", archive.getNumberOfFiles()));
			args.add(new TaskArg("ARCHIVE_ISSYMLINK", archive.getSymLink()));
			args.add(new TaskArg("ARCHIVE_INDEX", "" + (archiveIndex++)));
			archiveTaskArgArray.add(args.toArray(new TaskArg[0]));
		}

		// All archives run as one task, and the argument arrays are built once, so a retry repeats
		// every archive with the same indices.
		TaskResult result = context.execute(archiveTaskArgArray, reporter);
		// Only the first failure message is added to extractErrors, and no prompt appears when the
		// user has already cancelled.
		if(! result.isSuccess() && ! cancelled)
		{
			extractErrors.add(result.getMessage());
			boolean retry = true;
			// Keeps prompting until a retry succeeds, which returns at once, or the user declines,
			// which ends the loop with the last failed result.
			while(retry)
			{
				retry = InstallerContext
					.getState()
					.getPrompter()
					.askRetry(
							StaticLanguageBundleKey.EXTRACT_ERROR_TITLE,
							StaticLanguageBundleKey.EXTRACT_ERROR_DETAILED_MSG,
							StaticLanguageBundleKey.RETRY_BUTTON,
							StaticLanguageBundleKey.CANCEL_BUTTON,
							extractErrors.toArray(new String[0]));
				if(retry)
				{
					result = context.execute(archiveTaskArgArray, reporter);
					if(result.isSuccess())
					{
						return result;
					}
				}
				else
				{
					if(cancelled)
					{
						logger.debug("Extraction was cancelled by user.");
					}
					else
					{
						logger.debug("There was an error extracting files and user did not want to retry.");
					}
				}
			}
		}
		return result;
	}



	protected TaskResult createSymlinks()
	{
		// Create symlinks
		for(Module module : InstallerContext.getState().getInstallModules())
		{
			// Links are created under each module's destination below the install path, resolving
			// the same way as the extraction targets.
			File installRoot = getModuleDestination(getInstallPath(), module);
			List<SymlinkContainer> symlinkContainers = module.getSymlinks(RuntimeUtilities.getPlatform());
			for(SymlinkContainer symlink : symlinkContainers)
			{
				logger.trace(
						"Symlik: " + symlink.getRefKey() + ", for Module: " + module.getNameNoHtml() + " dest: "
						+ installRoot);
				// A new creator per container keeps a separate retry budget for each container's
				// links.
				new SymlinkCreator(symlink, installRoot).createAllLinks();
			}
		}
		// Always reports success: link failures end in copy fallbacks or logged errors inside
		// SymlinkCreator.
		return new TaskResult(true, "created the symlinks");
	}

	/**
	 * Download Archives from the internet.
	 * @param reporter - Progress reporter for the installation steps
	 * @param includeCurrent
	 * @return result of the download
	 */
	protected TaskResult downloadArchives(
			ProgressReporter reporter, ProxySettings proxy, boolean includeCurrent)
	{
		// check and ask before start for internet connection.
		if(! InternetConnectionDetector.getInstance().isConnected())
		{
			logger.debug("Don't have internet connection, will ask to fix it");
			// The user is asked to restore the connection once; if the connection is still down
			// afterwards, the download fails without retrying.
			InstallerContext.getState().getPrompter().askForInternetConnection(true, false);
			boolean connectionOk = InternetConnectionDetector.getInstance().isConnected();
			logger.debug(
					connectionOk
					  ? "Internet connection resotred"
					  : "Still Don't have internet connection, will failt");
			if(! connectionOk)
			{
				return new TaskResult(false, "No internet connection");
			}
		}

		// Create Downloading Directory if not present
		File dirToCreate = null;
		StaticLanguageBundleKey errorMsg = null;
		try
		{
			// This also writes the download directory into the installation record, so
			// saveInstallRecord must already have run.
			dirToCreate = getDownloadDir2();
			if(! dirToCreate.exists())
			{
				if(! dirToCreate.mkdirs())
				{
					errorMsg = StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY;
					// Setting errorMsg before throwing lets the catch show the specific message
					// instead of the generic one.
					throw new FileAccessException(0, dirToCreate.getAbsolutePath());
				}
			}
			if(! dirToCreate.canWrite())
			{
				errorMsg = StaticLanguageBundleKey.CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR;
				throw new FileAccessException(0, dirToCreate.getAbsolutePath());
			}

			InstallerState.validateDirectory(dirToCreate);
		}
		catch(Throwable ex)
		{
			// Any other failure, such as one thrown by validateDirectory, falls back to the
			// generic download-directory message.
			if (errorMsg == null)
			{
				errorMsg = StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DOWNLOAD_DIR;
			}

			InstallerContext.getState()
				.showLocalizedError(
					StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE,
					errorMsg,
					dirToCreate.getAbsolutePath(),
					"NA");
			return new TaskResult(false, LocaleManager.getLocalizedString(errorMsg, true, dirToCreate.getAbsolutePath(), "NA"));
		}

		List<TaskArg[]> archiveTaskArgArray = new ArrayList<>();
		long totalDownloadSize = 0;
		Set<Archive> archives = getArchives();
		boolean old = false;
		// The age check runs only after a successful fetch, because urlsTimestamp stays -1 until
		// then.
		if(urlsTimestamp != -1)
		{
			// Cached URLs expire after 24 hours (24 times 3600000 ms). For example, a fetch 25
			// hours ago is old, while one 23 hours ago is reused.
			old = System.currentTimeMillis() - urlsTimestamp >= (24l * 3600000l);
		}
		if(archiveUrls == null || old)
		{
			// It's the first time or somthing is wrong, get urls from
			// web service
			if(old)
			{
				// the cached URLs expired
				InstallerContext.getState().setDownloadState(InstallConsts.DownloadState.Timeout);
				// An expiry is reported as a Timeout with this message before the URLs are fetched
				// again.
				InstallerContext.getState().setStatusMessage("URLs timed out");
				logDownloadStatus();
			}
			try
			{
				archiveUrls = fetchDownloadUrls(archives);
				// The timestamp is updated only when the fetch succeeds, so a failed fetch keeps
				// the previous age.
				urlsTimestamp = System.currentTimeMillis();
			}
			catch(AuthenticationException e)
			{
				String errorMessage =
					LocaleManager.getLocalizednoHTMLString(
						StaticLanguageBundleKey.AUTHENTICATION_ERROR_MSG,
						true,
						e.getMessage());
				logger.warn(errorMessage);
				// For HTTP 401 the session is cleared and the login is shown. If a new session
				// exists afterwards, the whole download restarts; otherwise it fails with the
				// re-login message.
				if(e.getStatusCode() == HttpStatus.Unauthorized.getCode())
				{
					errorMessage = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.RELOGIN_MSG, true);
					logger.warn(errorMessage);
					SessionCookies.getInstance().setSession(null);
					InstallerContext.getState().showLogin();
					if(SessionCookies.getInstance().getSession() == null)
					{
						return new TaskResult(false, errorMessage);
					}
					else
					{
						// The recursive call repeats the connection and directory checks and
						// fetches again, because archiveUrls is still null or old.
						return downloadArchives(reporter, proxy, includeCurrent);
					}
				}
				return new TaskResult(false, e.getMessage(), e);
			}
			catch(UnknownHostException | SocketException e)
			{
				// When the configured link URL does not start with https, a host or socket error
				// is shown as a configuration problem and not retried.
				if(!RuntimeUtilities.getSetting(RuntimeUtilities.Setting.OMSDownloadlinkURL).startsWith("https"))
				{
					String problemMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNAL_UNKNOWNHOST_BADCFG_MSG,
																		 true);
					InstallerContext.getState()
						.showError(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true),
						   problemMsg);
					return new TaskResult(false, problemMsg, e);
				}
				else if(InstallerContext.getState().promptNetworkSettings(true, includeCurrent))
				{
					// With an https link URL the user may change network settings; accepting them
					// restarts the download from the beginning.
					return downloadArchives(reporter, proxy, includeCurrent);
				}
				else
				{
					return new TaskResult(false, e.getMessage(), e);
				}
			}
			catch(FileAccessException e)
			{
				// File access errors follow the same https rule, but for an https link URL they
				// show the exception detail and do not retry.
				if(!RuntimeUtilities.getSetting(RuntimeUtilities.Setting.OMSDownloadlinkURL).startsWith("https"))
				{
					String problemMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNAL_UNKNOWNHOST_BADCFG_MSG,
																		 true);
					InstallerContext.getState()
						.showError(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true),
						   problemMsg);
					return new TaskResult(false, problemMsg, e);
				}
				else
				{
					InstallerContext.getState()
						.showError(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true),
							e.getDetail());
					return new TaskResult(false, e.getMessage(), e);
				}
			}
		}

		// Iterates the cached map, not the archives set, so only archives with a fetched entry are
		// downloaded.
		for(Map.Entry<Archive, URL> archiveEntry : archiveUrls.entrySet())
		{
			Archive archive = archiveEntry.getKey();
			List<TaskArg> args = new ArrayList<>();

			args.add(new TaskArg("DEST_PATH", new File(dirToCreate, archive.getName() + ".xz")));

			URL fetchedUrl = archiveEntry.getValue();
			// Archives without a URL are left out. For example, with three archives where one has
			// no URL and the others have sizes 100 and 50, the total to download is 150.
			if(fetchedUrl != null)
			{
				args.add(new TaskArg("ARCHIVE_FILE", fetchedUrl));
				args.add(new TaskArg("ARCHIVE_SIZE", archive.getSize()));
				args.add(new TaskArg("MD5SUM", archive.getMd5Checksum()));
				args.add(new TaskArg("I_PROXY", proxy));

				totalDownloadSize += archive.getSize();

				archiveTaskArgArray.add(args.toArray(new TaskArg[0]));
			}
		}

		InstallerContext.getState().setTotalSizeToDownload(totalDownloadSize);
		// The archive count is the size of the full set, including archives skipped for lacking a
		// URL.
		InstallerContext.getState().setArchiveCount(archives.size());
		context = new DownloadTask();
		TaskResult result = context.execute(archiveTaskArgArray, reporter);
		// A failed download offers a retry unless the user already cancelled. A retry restarts the
		// whole method and reuses the cached URLs while they are under a day old.
		if(! result.isSuccess() && ! cancelled)
		{
			if(
				InstallerContext.getState().confirmRetry(
					StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_TITLE,
					StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_MSG,
					result.getMessage()))
			{
				logger.debug("There was an error downloading files and user wants to retry.");
				return downloadArchives(reporter, proxy, includeCurrent);
			}
			else if(cancelled)
			{
				logger.info("Download was cancelled by user.");
			}
			else
			{
				logger.info("There was an error downloading files and user did not want to retry.");
			}
		}
		return result;
	}

	protected File getDownloadDir2()
	{
		File downloadDir = InstallerContext.getState().getDownloadDirectory();
		// With no download directory set, a payload folder under the download root for the install
		// path is used.
		if(downloadDir == null)
		{
			downloadDir = new File(InstallerContext.getState().getDownloadRoot(getInstallPath()), "payload");
			logger.debug("The download directory was not set, use " + downloadDir);
		}

		// Stored normalized and absolute; this fails when no installation record exists yet.
		InstallerContext.getState().getInstallationRecord().setDownloadDir(downloadDir.toPath().normalize().toFile().getAbsolutePath());
		logger.debug("The download directory is set in InstRecord.dat: " + downloadDir);

		return downloadDir;
	}

	@Override
	public Set<Archive> getArchives()
	{
		// Downloads always include the installer module's archives.
		return collectDownloadArchives(true);
	}
	protected Set<Archive> collectDownloadArchives(boolean includeInstaller)
	{
		HashSet<Archive> archives = new HashSet<>();

		// Collects every install module's archives for the current platform and record into one
		// set.
		for (Module module : InstallerContext.getState().getInstallModules())
		{
			archives.addAll(module.getArchives(
					RuntimeUtilities.getPlatform(),
					InstallerContext.getState().getInstallationRecord()));
		}

		if (includeInstaller)
		{
			Module installerProduct = InstallerContext.getState().getInstallerConfig().getInstallerModule();
			if(installerProduct == null)
			{
				// Throws instead of silently skipping installer archives when the installer module
				// is missing.
				throw new LocalizedInstallException("Installer product could not be found, cannot download installer archives.");
			}

			archives.addAll(installerProduct.getArchives(RuntimeUtilities.getPlatform(), InstallerContext.getState().getInstallationRecord()));
		}

		logger.debug("Download archive numbers: " + archives.size());
		return archives;
	}

	protected Map<Archive, URL> fetchDownloadUrls(Set<Archive> archives)
		throws FileAccessException, AuthenticationException, UnknownHostException, HttpHostConnectException,
			   NoRouteToHostException, SocketException
	{
		Map<Archive, URL> fetchedUrls = new HashMap<>();
		// When PayloadURL is set, URLs are built locally from it and the resolver service is not
		// contacted.
		if(RuntimeUtilities.Setting.PayloadURL.getValue() != null)
		{
			for(Archive archive : archives)
			{
				try
				{
					fetchedUrls.put(archive, new URL(getArchiveUrl(archive)));
				}

				catch(MalformedURLException e)
				{
					// A malformed URL is only logged, so that archive is missing from the map and
					// downloadArchives skips it.
					logger.error("Download error, invalid download url: " + archive, e);
				}
			}
		}
		else
		{
			String version = InstallerContext.getState().getInstallerConfig().getVersion();
			String imagePlatform = InstallerContext.getState().getInstallerConfig().getImageVersion();

			InstallConsts.InstallType installType = InstallerContext.getState().getInstallType();
			String productKey = InstallerContext.getState().getPackageManifest().getName();
			// split the selected modules into device modules and software modules
		 	Set<String> requestedDevices = new HashSet<>();
			Set<String> requestedSWModules = new HashSet<>();
			// Module names are normalized and split into device modules and software modules for
			// the resolver request.
			for(Module module : InstallerContext.getState().getInstallModules())
			{
				String moduleName = StringUtils.normalizeName(module.getName());
				if(module instanceof DeviceModule)
				{
					requestedDevices.add(moduleName);
				}
				else
				{
					requestedSWModules.add(moduleName);
				}
			}

			// Without a payload URL, the resolver service maps every archive to a URL for .xz
			// files, using the product, install type, versions and the requested modules.
			fetchedUrls = DownloadUrlResolver.getInstance().resolveUrls(
											".xz",
											InstallerContext.getState().getPrompter(),
											archives,
											productKey,
											installType,
											version,
											imagePlatform,
											requestedDevices,
											requestedSWModules,
											true);
		}
		return fetchedUrls;
	}

	/**
	 * Configure the installation post exatraction by running install finalize tasks.
	 * @param reporter -  Progress reporter for the installation
	 */
	protected TaskResult finalizeInstall(ProgressReporter reporter)
	{
		// Total steps to perform finalization tasks
		int steps = countSteps();
		// currStep counts down from steps, and each optional task takes the current value before
		// it is decremented. With steps 5 and both shortcuts and registry enabled, shortcuts get
		// 5, registry 4 and post-install scripts 3.
		int currStep = steps;
		// Copy xic config file
		copyXicConfig();
		// Shortcut creation is followed by the first cancellation point, so a cancel never
		// interrupts one of these tasks partway.
		if(canCreateShortcuts())
		{
			createShortcuts(reporter, steps, currStep--);
		}
		// cancellation point
		if(cancelled)
		{
			return new TaskResult(false, "Installation was canceled during finalization.");
		}
		// registry entries
		if(canCreateRegistry())
		{
			createRegistryEntries(reporter, steps, currStep--);
		}
		// cancellation point
		if(cancelled)
		{
			return new TaskResult(false, "Installation was canceled during finalization.");
		}
		// executes install package's finalizing steps specified in the
		// packageManifest
		TaskResult result = runPostInstallScripts(reporter, steps, currStep--);
		// cancellation point
		if(cancelled)
		{
			// After the post-install scripts, a cancel returns before cleanup and record saving.
			return new TaskResult(false, "Installation was canceled during finalization.");
		}

		// executes finalize steps
		runFinalizeSteps(reporter, steps, currStep);

		// The finalize steps above run even when the post-install scripts failed; the script
		// result only decides the final progress status.
		if(result.isSuccess())
		{
			reporter.report(
					InstallConsts.InstallStep.RunFinalizingTasks,
					ProgressReporter.Status.OK,
					1,
					StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG,
					0);
		}
		else
		{
			reporter.report(
					InstallConsts.InstallStep.RunFinalizingTasks,
					ProgressReporter.Status.Error,
					1,
					StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG,
					0);
		}

		return result;
	}

	/*
	 * Executes the install finalizing tasks
	 * - cleanup, copy data directory and save the installation record
	 */
	private void runFinalizeSteps(ProgressReporter reporter, int steps, int currStep)
	{
		// Reported before and after the steps with the same message, using currStep and then
		// currStep minus one.
		reporter.report(
				InstallConsts.InstallStep.RunFinalizingTasks,
				ProgressReporter.Status.OK,
				steps,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG,
				currStep,
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.SETUP_UNINSTALLER_PROGRESS_BAR_MSG, true));

		// run cleanup tasks
		runCleanup();

		// copy data directory
		copyDataFiles();

		// save the installation record
		saveInstallationRecord();

		// record the downloads when a web install keeps them
		if (InstallerContext.getState().isWebInstall()
			&& !InstallerContext.getState().isDeleteDownloads()
			&& InstallerContext.getState().getInstallType() != InstallConsts.InstallType.Upgrade)
		{
			// The download record is saved only for web installs that keep their downloads and are
			// not upgrades.
			saveDownloadRecord();
		}

		reporter.report(
				InstallConsts.InstallStep.RunFinalizingTasks,
				ProgressReporter.Status.OK,
				steps,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG,
				--currStep,
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.SETUP_UNINSTALLER_PROGRESS_BAR_MSG, true));
	}

	protected void prepareInstallDirs()
	{
		// When no root was set, the install root becomes the record directory under the install
		// path.
		if(getInstallRoot() == null)
		{
			setInstallRoot(getInstallRecordDir(getInstallPath()));
		}
		logger.debug("The default xinstall directory will be set to " + getInstallRoot());
		Set<Path> dirsToPrepare = getModulePaths(getInstallPath());

		// Each module record directory gets a data subfolder, so later data copies have a place to
		// go.
		for(Path path : dirsToPrepare)
		{
			createDataDir(path.toFile().getAbsolutePath());
		}
	}

	private void createDataDir(String installRoot)
	{
		try
		{
			// Existing data folders are left untouched, and creation errors are only logged, so
			// preparation never stops the install.
			File dataDir = new File(installRoot, "data");
			if(! dataDir.exists())
			{
				Files.createDirectories(dataDir.toPath());
			}
		}
		catch(IOException e)
		{
			logger.debug("There was an error creating .xinstall directory. " + e.getMessage(), e);
		}
	}

	protected String getArchiveUrl(Archive archive)
	{
		// Builds the payload setting, a slash, the archive name and .xz; for setting S and archive
		// core this gives S/core.xz.
		return RuntimeUtilities.getSetting(RuntimeUtilities.Setting.PayloadURL) + '/' + archive.getName() + ".xz";
	}

	@Override
	public DiskSpaceResult createArchive(String dir)
	{
		// Starts valid and returns at the first problem found, carrying a localized message.
		DiskSpaceResult destinationResult = new DiskSpaceResult(true);

		File destDir = new File(dir);
		if(destDir.exists())
		{
			// Fails when the existing destination already holds the folder of any selected
			// non-standalone software module.
			for(Module module : getPackage().getSelectedSWModules())
			{
				if(!module.isStandalone())
				{
					File destPath = module.getAbsoluteDestinationPath(destDir);
					if(destPath.exists())
					{
						String error = LocaleManager.getLocalizedString(
								StaticLanguageBundleKey.DESTINATION_ALREADY_INUSE_ERROR,
								true,
								module.getNameNoHtml(),
								InstallerContext.getState().getProductName(),
								dir);
						destinationResult = new DiskSpaceResult(false);
						destinationResult.setMessage(error);
						return destinationResult;
					}
				}
			}

			// An existing install record in the destination makes it in use as soon as at least
			// one selected software module is not standalone.
			String xinstallDir = getInstallRecordDir(dir);
			if(new File(xinstallDir).exists() && new File(InstallRecordPaths.getRecordPath(xinstallDir)).exists())
			{
				boolean noStandAlone = true;
				for(Module module : getPackage().getSelectedSWModules())
				{
					if(!module.isStandalone())
					{
						noStandAlone = false;
						break;
					}
				}
				if(!noStandAlone)
				{
					String error = LocaleManager.getLocalizedString(
							StaticLanguageBundleKey.DESTINATION_ALREADY_INUSE_ERROR,
							true,
							"Acme",
							InstallerContext.getState().getProductName(),
							dir);
					destinationResult = new DiskSpaceResult(false);
					destinationResult.setMessage(error);
					return destinationResult;
				}
			}
		}

		// On Windows the path length is also limited. For example, a 120-character path against a
		// configured maximum of 100 fails.
		if(destinationResult.isValid() && RuntimeUtilities.isWindows)
		{
			if(dir.length() > InstallerContext.getState().getInstallerConfig().getDestMaxLength())
			{
				String error = LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.DESTINATION_TOO_LONG_ERROR,
						true,
						dir,
						InstallerContext.getState().getInstallerConfig().getDestMaxLength());
				destinationResult = new DiskSpaceResult(false);
				destinationResult.setMessage(error);
			}
		}

		return destinationResult;
	}

	/**
	 * Perform postextraction cleanup
	 */
	protected void runCleanup()
	{
		// Cleans whatever getCleanupTarget returns; runFinalizeSteps calls this before data is
		// copied and records are saved.
		DirectoryCleaner dirCleaner = DirectoryCleaner.of(getCleanupTarget());
		dirCleaner.clean();
	}

	protected Set<Path> getModulePaths(String installRoot)
	{
		Set<Path> modulePaths = new HashSet<>();

		for(Module module : InstallerContext.getState().getInstallModules())
		{
			// Standalone modules get their own record path. All other modules share the install
			// record directory, which the set keeps only once.
			if(module.isStandalone())
			{
				modulePaths.add(Paths.get(getRecordPath(module, installRoot)));
			}
			else
			{
				String moduleInstallRecordDir = getInstallRecordDir(installRoot);
				// The shared record directory is skipped when it equals the installer's own
				// directory.
				if(! InstallerState.getInstallerDir().equals(moduleInstallRecordDir))
				{
					modulePaths.add(Paths.get(moduleInstallRecordDir));
				}
			}
		}

		return modulePaths;
	}

	/**
	 * Copies data directory from the installer root.
	 */
	protected void copyDataFiles()
	{
		// Web installs also copy the installer data folder and idata.dat into the download
		// directory.
		if(InstallerContext.getState().isWebInstall())
		{
			File moduleSetupDir = new File(InstallerState.getInstallerDir());
			// Copy data directory
			Path modSrcDataPath = new File(moduleSetupDir, "data").toPath();
			Path modSrcIdat = new File(modSrcDataPath.toString(), "idata.dat").toPath();

			Path destDataPath = new File(getDownloadDir(), "data").toPath();
			Path destDataIdat = new File(destDataPath.toString(), "idata.dat").toPath();

			try
			{
				FileUtilities.copyDirectory(modSrcDataPath, destDataPath, "instRecord.dat");
			}
			catch(IOException e)
			{
				logger.warn("Failed copying the data directory under " + modSrcDataPath.toString(), e);
			}

			// Copy idat file to Data dest folder
			File idatFile;
			String idataPathStr = RuntimeUtilities.getSetting(RuntimeUtilities.Setting.IDataLocation);
			// idata.dat comes from the IDataLocation setting when it is set, otherwise from the
			// installer's own data folder.
			if(idataPathStr == null)
			{
				idatFile = new File(modSrcIdat.toString());
			}
			else
			{
				idatFile = new File(idataPathStr);
			}

			try
			{
				Files.copy(idatFile.toPath(), destDataIdat, StandardCopyOption.REPLACE_EXISTING);

				logger.debug("Copy " + idatFile.getAbsolutePath() + " to " + destDataIdat.toString());
			}
			catch(IOException e)
			{
				logger.warn("Failed copying idata file under " + idatFile, e);
			}
		}

		// Passing false means no module record directory is skipped.
		copyDataToModules(false);
	}

	protected void copyDataToModules(boolean includeCurrent)
	{
		Set<Path> dirsToCopy = getModulePaths(getInstallPath());

		File moduleSetupDir = new File(InstallerState.getInstallerDir());
		Path modSrcDataPath = new File(moduleSetupDir, "data").toPath();

		for(Path path : dirsToCopy)
		{
			// Skips the current install root only when includeCurrent is true, which is the
			// reverse of the includeCurrent check in collectInstallerArchives.
			if(path.toString().equals(getInstallRoot()) && includeCurrent)
			{
				continue;
			}

			Path destDataPath = new File(path.toString(), "data").toPath();
			try
			{
				FileUtilities.copyDirectory(modSrcDataPath, destDataPath, "instRecord.dat");
			}
			catch(IOException e)
			{
				logger.warn("Failed copying the data directory under " + path, e);
			}

			// Copy idat file to Data dest folder

			File idatFile;

			String idataPathStr = RuntimeUtilities.getSetting(RuntimeUtilities.Setting.IDataLocation);
			// Unlike copyDataFiles, idata.dat is copied to module directories only when the
			// IDataLocation setting is present.
			if(idataPathStr != null)
			{
				idatFile = new File(idataPathStr);

				Path destDataIdat = new File(destDataPath.toString(), "idata.dat").toPath();
				try
				{
					Files.copy(idatFile.toPath(), destDataIdat, StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException e)
				{
					logger.warn("Failed copying idata file under " + idatFile, e);
				}
			}
		}
	}

	/**
	 * Hook that runSteps calls between a successful extraction and finalization; it does nothing
	 * here.
	 */
	public void afterExtraction()
	{
	}

	public void setDownloadingPhase(boolean downloadingPhase)
	{
		// The reporter may not be set yet, because runSteps assigns it; the active flag is set
		// either way.
		if(progressReporter != null)
		{
			progressReporter.setDownloading(downloadingPhase);
		}
		active = true;
	}

	@Override
	public void deleteDirectory(String dir)
	{
		// Only queues the directory; the deletion happens wherever pathsToDelete is processed.
		pathsToDelete.add(dir);
	}

	@Override
	public void applyDeleteDownloads(boolean deleteDownloads)
	{
		InstallationRecord rec = InstallerContext.getState().getInstallationRecord();
		File installRoot = new File(getInstallPath());
		for(Module module : InstallerContext.getState().getInstallModules())
		{
			boolean revertModule = true;
			// Standalone modules that already have entries in the RegistryStore keep their files;
			// every other existing module destination is queued for deletion.
			if(module.isStandalone() && RegistryStore.getInstance().getEntries(module.getRefKey()) != null)
			{
				revertModule = false;
			}
			if(revertModule)
			{
				File modulePath = module.getAbsoluteDestinationPath(installRoot);
				if(modulePath.exists())
				{
					pathsToDelete.add(modulePath.toPath().normalize().toFile().getAbsolutePath());
				}
			}
		}
		// When downloads are deleted, the record's install-record directory is queued too, as a
		// normalized absolute path.
		if(deleteDownloads)
		{
			if(rec.getxInstallDir() != null)
			{
				File downFile = new File(rec.getxInstallDir());
				logger.debug("Need to remove xinstall dir: " + downFile);
				pathsToDelete.add(downFile.toPath().normalize().toFile().getAbsolutePath());
			}
		}
	}

	@Override
	public void prepareUninstall()
	{
		InstallationRecord rec = InstallerContext.getState().getInstallationRecord();
		// Without a shortcut manager or a record, no uninstall shortcuts are set.
		if(shortcutManager != null && rec != null)
		{
			List<String> shortcuts = shortcutManager.getShortcuts();
			for(Module module : InstallerContext.getState().getInstallModules())
			{
				// Shortcuts of standalone modules are removed from the list, so the uninstall
				// shortcuts cover only the rest.
				if(module.isStandalone())
				{
					for(String shortcut : shortcutManager.getModuleShortcuts(module.getRefKey()))
					{
						shortcuts.remove(shortcut);
					}
				}
			}
			shortcutManager.setUninstallShortcuts(rec.getProgramGroupFolder(), shortcuts.toArray(new String[0]));
		}
	}

	/***
	 * Create registry entries for this product and its modules.
	 */
	public void createRegistryEntries(ProgressReporter reporter, int steps, int currStep)
	{
		logger.info("Creating registry entries");
		reporter.report(
				InstallConsts.InstallStep.RunFinalizingTasks,
				ProgressReporter.Status.OK,
				steps,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG,
				currStep,
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_REGENTRIES_PROGRESS_BAR_MSG, true));

		// A registry-enabled install writes to HKEY_LOCAL_MACHINE by default; otherwise entries go
		// to HKEY_CURRENT_USER.
		boolean systemInstall = isRegistryEnabled();
		boolean associateFiles = isFileAssociationEnabled();

		String defaultHKey = RegistryEntry.HKeyType.HKEY_LOCAL_MACHINE.name();
		if(! systemInstall)
		{
			defaultHKey = RegistryEntry.HKeyType.HKEY_CURRENT_USER.name();
		}

		final Set<RegistryEntry> modifiedRegistryEntries = new HashSet<>();
		for(Module module : InstallerContext.getState().getInstallModules())
		{
			// Standalone modules resolve macros against their program group folder and its record
			// path; others use the install path and install root.
			String rootDir = module.isStandalone().booleanValue() ? getProgramGroupFolder(
				module,
				getInstallPath()) : getInstallPath();
			String xicDir = module.isStandalone().booleanValue() ? getRecordPath(module, rootDir) : getInstallRoot();
			for(RegistryEntry curEntry : module.getRegistryEntriesForPlatform(RuntimeUtilities.getPlatform()))
			{
				// File-association entries are skipped when associations are disabled.
				if(curEntry.getHkey() != null
				   && curEntry.getHkey().equalsIgnoreCase(RegistryEntry.HKeyType.FileAssoc.name()) && ! associateFiles)
				{
					logger.debug("Skipping file association registry entry:" + curEntry.toString());
				}
				else
				{
					// Entries without a hive, and file-association entries that are kept, are
					// written to the default hive.
					if(curEntry.getHkey() == null || curEntry.getHkey().equalsIgnoreCase(RegistryEntry.HKeyType.FileAssoc.name()))
					{
						curEntry.setHkey(defaultHKey);
					}
					// Runtime macros in the entry are filled in with the record directory, the
					// root, the module destination and the install root.
					curEntry.replaceRuntimeMacros(
							xicDir,
							rootDir,
							module.getAbsoluteDestinationPath(new File(rootDir)).getAbsolutePath(),
							getInstallRoot());
					modifiedRegistryEntries.add(curEntry);
				}
				// This runs for skipped entries too, so finishUninstall also tries to remove
				// file-association entries that were never added.
				if(! module.isStandalone())
				{
					// Save for uninstall time:
					registryEntries.add(curEntry);
				}
			}
		}
		// All entries are added in one call, after every module has been processed.
		RegistryStore.getInstance().addEntries(modifiedRegistryEntries);
		reporter.report(
				InstallConsts.InstallStep.RunFinalizingTasks,
				ProgressReporter.Status.OK,
				steps,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG,
				--currStep,
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_REGENTRIES_PROGRESS_BAR_MSG, true));
	}

	@Override
	public void finishUninstall()
	{
		// Removes only the non-standalone entries recorded by createRegistryEntries on this
		// instance.
		RegistryStore.getInstance().removeEntries(registryEntries);
	}

	@Override
	public String getProductId()
	{
		// Returns the localized finish message for Windows or for other platforms.
		if(RuntimeUtilities.isWindows)
		{
			return LocaleManager
				.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Install_WIN, true);
		}
		else
		{
			return LocaleManager
				.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Install_LIN, true);
		}
	}

	/**
	 * Copies xic config file (if any) to the installe root folder.
	 */
	protected void copyXicConfig()
	{
		File srcDir = new File(InstallerState.getInstallerDir());
		File cfgFile = new File(srcDir, InstallConsts.XIC_CONFIG_FILE_NAME);
		// The xic config file is copied only when it exists in the installer directory; it
		// replaces any copy in the install root, and a copy failure is only logged.
		if(cfgFile.exists())
		{
			File destDir = new File(getInstallRoot());
			File destCfg = new File(destDir, InstallConsts.XIC_CONFIG_FILE_NAME);
			try
			{
				Files.copy(cfgFile.toPath(), destCfg.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch(IOException e)
			{
				logger.debug("Unable to copy xic config file." + e);
			}
		}
		else
		{
			logger.debug("No xic config file found under " + cfgFile.toPath().toString());
		}
	}

	/**
	 * Internal class for creating symlinks; it removes existing files, if any,
	 * retries failed links and falls back to copying the link targets.
	 */
	private static class SymlinkCreator
	{
		private static final Logger logger = LogFactory.getLogger("com.ellarel.installer.workflow.SymlinkHelper");
		/**
		 * Budget shared by all recursive passes of one creator: a link can be tried five times
		 * (budget 4, 3, 2, 1, 0) before it falls back to copying.
		 */
		private int retriesLeft = 4;

		private final SymlinkContainer container;
		private final File destDir;

		private SymlinkCreator(SymlinkContainer container, File destDir)
		{
			this.container = container;
			this.destDir = destDir;
		}

		private void createAllLinks()
		{
			//noinspection unchecked
			createLinks((Set<SymlinkDescriptor>) container.getSymlinks());
		}

		/**
		 * Each pass retries only the links that failed in the pass before. A pass with budget left
		 * collects failures for another pass; a pass with the budget used up copies its failures
		 * instead.
		 */
		private void createLinks(Set<SymlinkDescriptor> failedLinks)
		{
			// Re-try if we have anything or else perform copy-fallback.
			Set<SymlinkDescriptor> retriableLinks = new HashSet<>();
			Set<SymlinkDescriptor> copyFallbackLinks = new HashSet<>();

			// Go through available symlinks:
			for(SymlinkDescriptor link : failedLinks)
			{
				// The link is made at destDir plus the descriptor's source and points to destDir
				// plus its target.
				File linkTo = new File(destDir, link.getSource());
				File linkFrom = new File(destDir, link.getTarget());
				logger.debug("Files.createSymbolicLink, targetFile: " + linkFrom + ", sourceFile: " + linkTo);

				// Any existing file at the link location is deleted first, and missing parent
				// folders are created, so createSymbolicLink does not fail on an existing file or
				// a missing folder.
				try
				{
					//noinspection ResultOfMethodCallIgnored
					linkTo.delete();
					if(! linkTo.getParentFile().exists())
					{
						//noinspection ResultOfMethodCallIgnored
						linkTo.getParentFile().mkdirs();
					}
					Files.createSymbolicLink(linkTo.toPath(), linkFrom.toPath());
				}
				catch(Throwable ex)
				{
					if(retriesLeft > 0)
					{
						String logMessage = "Unexpected error while creating symlink: " + link + ", will try again, ("
							+ retriesLeft + ")";
						logger.debug(logMessage, ex);
						retriableLinks.add(link);
					}
					else
					{
						logger.debug("Unexpected error while creating symlink: " + link + ", will copy instead", ex);
						copyFallbackLinks.add(link);
					}
				}
			}
			// The budget is decremented before the recursive pass, so the final pass sees zero and
			// routes its failures to the copy fallback.
			if(retriesLeft > 0 && ! retriableLinks.isEmpty())
			{
				--retriesLeft;
				createLinks(retriableLinks);
			}
			// Only the pass that ran with a zero budget has fallback links, so copying happens
			// once per failed link.
			if(retriesLeft <= 0 && ! copyFallbackLinks.isEmpty())
			{
				copyFallback(copyFallbackLinks);
			}
		}

		private void copyFallback(Set<SymlinkDescriptor> copyFallbackLinks)
		{
			for(SymlinkDescriptor link : copyFallbackLinks)
			{
				try
				{
					File linkTo = new File(destDir, link.getSource());
					File linkFrom = new File(destDir, link.getTarget());
					// Copies the target file into the link location, replacing anything there; if
					// this also fails, the link is only logged as an error.
					Files.copy(linkFrom.toPath(), linkTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException e)
				{
					String logMessage =
							"Unable to create symbolic link nor copy the :" + link + ", under: " + destDir;
					logger.error(logMessage);
					logger.debug(logMessage, e);
				}
			}
		}
	}
}
