package workflow;

import app.action.DownloadTask;
import app.action.DuplicateFileTask;
import app.action.ExtractHandler;
import app.action.ExtractResult;
import app.action.Parameter;

import app.auth.AuthException;
import app.auth.AuthSessionHolder;

import app.net.Callback;
import app.net.HttpStatus;
import app.net.InternetConnectionChecker;
import app.net.OmsHelper;
import app.net.OmsServiceException;

import app.settings.SettingsFileCreatorFactory;

import com.ellarel.installer.api.InstallConsts;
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
import com.ellarel.installer.data.ArchiveFileInfo;
import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.SymlinkContainer;
import com.ellarel.installer.data.SymlinkDescriptor;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.InstallException;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.io.FileWriter;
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

import registry.manager.RegistryManager;

import validators.DiskSpaceResult;

import org.apache.http.conn.HttpHostConnectException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields used here but not declared in this class, such as helper, status, progressReporter,
 * filesToRemove, running and shortcutManager, are inherited from Workflow.
 */
public class InstallWorkflow extends Workflow {

    /**
     * validateDestination rejects a Windows destination when its length plus the longest archive
     * path reaches this limit.
     */
    private static final int MAX_PATH_LENGTH = 255;


    /**
     * Written by doUninstall on the caller's thread and read by the worker thread started in
     * runUninstallStep; volatile makes the write visible to the worker without locking.
     */
    protected volatile boolean canceled = false;


    /**
     * Starts at 1 and is not reset, so a second call to extractArchiveSet continues numbering
     * where the first stopped, while retries inside one call reuse the already built work list and
     * keep their indexes.
     */
    private int archiveIndex = 1;    // running index passed as ARCHIVE_INDEX to each extraction

    protected static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.workflow.InstallWorkflow");


    /**
     * Filled by createRegistryEntries with every registry entry of non-standalone modules,
     * including skipped file associations, and handed to RegistryManager for deletion by
     * removeSystemEntries.
     */
    private Set<RegistryEntry> nonStandaloneRegistryEntries = new HashSet<>();

    /**
     * Passed to the ExtractHandler as its action type when extractArchiveSet builds it.
     */
    protected ProgressStep currentStep = ProgressStep.Extract;

    /**
     * Accumulates the first failure message of each failed extraction run and is shown in full in
     * the retry dialog; this class does not clear it.
     */
    protected final List<String> errorMessages = new ArrayList<String>();


    /**
     * Null until the first successful fetch in downloadArchives; the recursive retries there reuse
     * it unless it is older than a day.
     */
    private Map<Archive, URL> archiveUrls = null;


    /**
     * Time in epoch milliseconds at which archiveUrls was last fetched; -1 means no fetch has
     * happened yet.
     */
    private long urlsFetchTime = -1L;

    /**
     * Plain installs use InstallType.Install; subclasses pass another type through the protected
     * constructor.
     */
    public InstallWorkflow() {
        this(InstallType.Install);
    }

    protected InstallWorkflow(InstallType type) {
        super(type);
    }

    /**
     * The localized label is used as the prefix of the edition log line written in
     * runUninstallStep.
     */
    @Override
    protected String getWorkflowId() {
        return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.INSTALL_WORKFLOW, true);
    }

    /**
     * Requests cancellation: sets canceled and a UserAbort exit code, records a Cancel state on
     * the installer and cancels the running helper task. The worker thread notices the flag at its
     * next check and returns without calling onInstallFinished.
     */
    @Override
    public void doUninstall() {
        canceled = true;
        status = ExitCode.UserAbort;
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        // A download that already finished (Complete) or failed (Error) keeps that result, so the
        // reported metrics still describe what happened to the download.
        if (installer.getCancelMode() != ConnectionResult.Complete && installer.getCancelMode() != ConnectionResult.Error) {
            installer.setCancelMode(ConnectionResult.Cancel);
        }
        // An Error install status is kept rather than overwritten by Cancel.
        if (installer.getInstallStatus() != InstallStatus.Error) {
            installer.setInstallStatus(InstallStatus.Cancel);
        }
        installer.setCancelMessage("canceled");

        // helper is null until the first phase creates a task, so a cancel before any download or
        // extraction only sets the flags.
        if (helper != null) {
            helper.cancel();
        }
        LOG.debug("Canceled.");
    }

    /**
     * When the local cache check fails and the payload is missing (an online install), the current
     * download and install figures are posted through OmsHelper; when the cache check succeeds
     * they are only logged at debug level.
     */
    protected void reportDownloadStatus() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        // b is true when a local cache exists for this version and image version; in that case no
        // metrics are posted.
        boolean b = RuntimeUtilities.checkLocalCache(installer.getInstallData().getVersion(),
                installer.getInstallData().getImageVersion());
        // With no local cache but the payload present, neither branch runs and nothing is
        // reported.
        if (!b && installer.isPayloadMissing()) {
            OmsHelper.getInstance().postMetrics(
                    installer.getCancelMode().getLabel(),
                    installer.getInstallStatus().getLabel(),
                    installer.getInstallSize(),
                    installer.getArchiveSize(),
                    installer.getDiskSpaceNeeded(),
                    installer.getSelectedCount(),
                    installer.getPendingCount(),
                    installer.getSkippedCount(),
                    installer.getCancelMessage()
            );
        } else if (b) {
            LOG.debug(
                    "DownloadStatus: " + installer.getCancelMode().getLabel()
                            + ", InstallStatus: " + installer.getInstallStatus().getLabel()
                            + ", DownloadStartTime: " + installer.getInstallSize()
                            + ", DownloadEndTime: " + installer.getArchiveSize()
                            + ", TotalSizeToDownload: " + installer.getDiskSpaceNeeded()
                            + ", NumberOfArchivesDownloaded: " + installer.getSelectedCount()
                            + ", NumberOfArchivesFailed: " + installer.getPendingCount()
                            + ", TotalNumberOfRetry: " + installer.getSkippedCount()
                            + ", MSG: " + installer.getCancelMessage()
            );
        }
    }


    /**
     * Creates the installation record only when the installer holds none yet, so repeated calls
     * keep the first record and its paths.
     */
    private void createInstallationRecord() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        if (installer.getInstallationRecord() == null) {
            // Product ref key is null when no product is selected.
            String product = getProduct() != null ? getProduct().getRefKey() : null;
            InstallationRecord record = installer.getRecordStore().create(
                    installer.getVersion2(),
                    getDestinationPath(),
                    getProgramFolder(),
                    isRegistryEnabled(),
                    isPostInstallEnabled(),
                    isCleanup(),
                    getCurrentPackage().getRefKey(),
                    product,
                    InstallerBaseAPI.getInstallerRootDir(),
                    new File(getInstallRoot()).toPath().normalize().toFile().getAbsolutePath()
            );
            // This call needs getProduct() to be non-null whenever the install data lists any
            // products.
            if (!installer.getInstallData().getProducts().isEmpty()) {
                record.setInstalledProduct(getProduct().getRefKey());
            }
            installer.setInstallationRecord(record);
        }
    }


    /**
     * Returns right after starting the worker thread; results reach the caller only through the
     * listener, mainly finish and onInstallFinished.
     */
    @Override
    public void runUninstallStep(final InstallListener listener, final Callback callback) {
        // Stored so abortDownloads can later switch this listener to interactive mode.
        this.progressReporter = listener;

        LOG.info(getWorkflowId() + " Edition: " + getCurrentPackage().getName());
        LOG.info("Installation directory is " + getDestinationPath());

        // Must run before createInstallationRecord, which reads getInstallRoot() that
        // prepareDirectories sets when it is still null.
        prepareDirectories();

        createInstallationRecord();

        // Each later phase checks result.isSuccess(), so a failure in one phase skips the rest
        // while the finally block still reports and notifies.
        new Thread() {
            public void run() {
                InstallerBaseAPI installer = InstallerFactory.getInstance(null);
                // This initial success value is what the finally block sees if an exception occurs
                // while canceled, so the download directory is then not cleaned.
                ExtractResult result = new ExtractResult(true, "Done!");
                try {

                    List<String> logFiles = new ArrayList<>();

                    // A script failure sets ScriptExecFailed but does not return; the download,
                    // extraction and finalizing phases are skipped because each requires a
                    // successful result.
                    result = runPreInstallScripts(listener);

                    if (!result.isSuccess()) {
                        LOG.error("FATAL " + result.getMessage(), result.getCause());
                        logFiles.add(LogUtils.getLogFile());
                        status = ExitCode.ScriptExecFailed;
                    }
                    // Returning from inside try still runs the finally block, which calls
                    // listener.finish and reports status but skips onInstallFinished because
                    // canceled is set.
                    if (canceled) {
                        LOG.info("Cancelled during preinstall!");
                        return;
                    }

                    // Downloading happens only for an online install (payload missing) with at
                    // least one module to install; a local payload goes straight to extraction.
                    if (result.isSuccess() && installer.isPayloadMissing()
                            && installer.getSelectedPackage2() != null
                            && !installer.getSelectedPackage2().getModules2install().isEmpty()) {
                        // Marks the progress reporter interactive and sets the inherited running
                        // flag before downloads start.
                        abortDownloads(true);
                        result = downloadArchives(listener, callback, false);
                        if (!result.isSuccess() && !canceled) {
                            LOG.error(result.getMessage(), result.getCause());
                            listener.logMessageWithResult(ProgressStep.Download, CallbackResult.Error, 0,
                                    StaticLanguageBundleKey.DOWNLOAD_ERROR_MSG, 0);
                            logFiles.add(LogUtils.getLogFile());
                            status = ExitCode.DownloadFailed;
                            // The Error cancel mode is what reportDownloadStatus sends from the
                            // finally block.
                            installer.setCancelMode(ConnectionResult.Error);
                        } else if (!canceled) {
                            // On success the download is marked Complete and the install status
                            // moves to InstallStarted before extraction, and a status report is
                            // sent right away.
                            installer.setCancelMode(ConnectionResult.Complete);
                            installer.setInstallStatus(InstallStatus.InstallStarted);
                            installer.setCancelMessage(result.getMessage());
                            reportDownloadStatus();
                        }
                    }
                    if (canceled) {
                        LOG.debug("Canceled during download!");
                        return;
                    }
                    if (result.isSuccess()
                            && installer.getSelectedPackage2() != null
                            && !installer.getSelectedPackage2().getModules2install().isEmpty()) {
                        // Extraction runs for both online and local installs once there are
                        // modules to install.
                        abortDownloads(false);
                        String archivePassword = installer.getArchivePassword();
                        result = extractArchives(listener, archivePassword, callback);
                        // The result is only treated as an error when not canceled, since
                        // cancelling the extractor also produces a failed result.
                        if (!result.isSuccess() && ! canceled) {
                            LOG.debug("Fatal error extracting archives, " + result.getMessage(), result.getCause());
                            listener.logMessageWithResult(ProgressStep.Extract, CallbackResult.Error, 0,
                                    StaticLanguageBundleKey.EXTRACT_ERROR_MSG, 0);
                            logFiles.add(LogUtils.getLogFile());
                            status = ExitCode.ExtractFailed;
                            installer.setInstallStatus(InstallStatus.Error);
                        } else if (!canceled) {
                            // Success moves the install to PostInstallStarted and reports it
                            // before the finalizing tasks run.
                            installer.setInstallStatus(InstallStatus.PostInstallStarted);
                            installer.setCancelMessage(result.getMessage());
                            reportDownloadStatus();
                        }
                    }
                    if (canceled) {
                        LOG.debug("Canceled during Install!");
                        return;
                    }

                    // The onInstallComplete hook runs only after a successful extraction and
                    // before the finalizing tasks.
                    if (result.isSuccess()) onInstallComplete();
                    if (result.isSuccess()) {
                        // Finalizing covers disk optimisation, shortcuts, registry, post-install
                        // scripts and uninstaller setup; its result decides between Complete and
                        // Error.
                        result = runFinalizingTasks(listener);
                        if (!result.isSuccess() && ! canceled) {
                            LOG.error("Install finalization step failed. " + result.getMessage(), result.getCause());
                            logFiles.add(LogUtils.getLogFile());
                            status = ExitCode.FinalizationTasksFailed;
                            installer.setInstallStatus(InstallStatus.Error);
                        } else if (!canceled) {
                            installer.setInstallStatus(InstallStatus.Complete);
                        }
                    }
                    // The last phase's message becomes the cancel message whatever the outcome,
                    // unless canceled, in which case doUninstall has already set it.
                    if (!canceled) installer.setCancelMessage(result.getMessage());

                } catch (Throwable ex) {
                    if (!canceled) {
                        LOG.error("Install terminated unexpectedly. " + ex.getMessage());
                        LOG.debug("Install terminated unexpectedly. " + ex.getMessage(), ex);
                        status = ExitCode.UNEXPECTED_ERROR;
                        result = new ExtractResult(false, ex.getMessage());
                        // A download already marked Complete keeps that mode, so a later failure
                        // is reported as an install error rather than a download error.
                        if (installer.getCancelMode() != ConnectionResult.Complete) {
                            installer.setCancelMode(ConnectionResult.Error);
                        }
                        installer.setInstallStatus(InstallStatus.Error);
                        installer.setCancelMessage(ex.getMessage());
                    }
                    else {
                        LOG.debug("Installation was cancelled. ", ex);
                        installer.setInstallStatus(InstallStatus.Cancel);
                        installer.setCancelMessage("canceled");
                    }
                } finally {
                    listener.finish();
                    reportDownloadStatus();
                    if (!result.isSuccess() && ! canceled) cleanDownloadDir();
                    if (!canceled) {
                        installer.initLogFile();
                        listener.onInstallFinished(getInstallType(), status);
                    }
                }
            }
        }.start();
    }

    /**
     * Runs the package-level pre-install scripts first and then those of each selected module,
     * numbering them on one shared progress scale. An InstallException from any script returns a
     * failure immediately; non-fatal errors are collected and shown together as one warning at the
     * end.
     */
    public ExtractResult runPreInstallScripts(InstallListener listener) {
        int currentCount = 0;
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        List<IDataEltDecorator<Script>> preInstallScripts2Execute = installer.getSelectedPackage2().getPreInstallScriptsToExecute(
                RuntimeUtilities.getInstallPlatform());

        // onScriptsReady is called on each script list before the list is counted or run.
        onScriptsReady(preInstallScripts2Execute);


        // Count the pre install scripts here so we know how many steps to show
        int scriptSize = preInstallScripts2Execute.size();
        // Example: a package with 2 scripts and modules A and B with 1 and 3 scripts gives
        // preInstallSize 6; package scripts start at step 0, A at 2 and B at 3.
        int preInstallSize = scriptSize;
        for (com.ellarel.installer.data.Module module : installer.getSelectedPackage2().getSelectedModules()) {
            preInstallSize += module.getPreInstallScriptsToExecute().size();
        }

        // collects non-fatal script errors; a fatal error stops the run
        List<String> result = new LinkedList<String>();

        // With no package-level scripts runScripts is not called, but module scripts below still
        // run.
        if (!preInstallScripts2Execute.isEmpty()) {
            try {
                runScripts(listener,
                        ProgressStep.RunPreInstallerScripts,
                        preInstallSize,
                        currentCount,
                        preInstallScripts2Execute,
                        InstallerBaseAPI.getInstallerRootDir(),
                        getDestinationPath(),
                        getDestinationPath(),
                        getInstallRoot(),
                        result,
                        installer.getSelectedPackage2().getRefKey());
            } catch (InstallException ex) {
                return new ExtractResult(false, ex.getMessage());
            }
        }


        // run module-level install scripts
        for (com.ellarel.installer.data.Module module : installer.getSelectedPackage2().getSelectedModules()) {
            List<IDataEltDecorator<Script>> preInstallScriptsPerModule = module.getPreInstallScriptsToExecute();

            onScriptsReady(preInstallScriptsPerModule);

            if (!preInstallScriptsPerModule.isEmpty()) {
                String path = getDestinationPath();
                String installRoot = getInstallRoot();
                // Standalone modules run their scripts against their own installed path and record
                // path instead of the shared destination and install root.
                if (module.isStandalone()) {
                    path = resolveInstalledPath(module, path);
                    installRoot = getRecordPath(module, path);
                }
                try {
                    runScripts(listener,
                            ProgressStep.RunPreInstallerScripts,
                            preInstallSize,
                            scriptSize,
                            preInstallScriptsPerModule,
                            InstallerBaseAPI.getInstallerRootDir(),
                            path,
                            path + File.separatorChar + module.getDestinationDirectory(),
                            installRoot, result,
                            module.getRefKey());
                } catch (InstallException ex) {
                    return new ExtractResult(false, ex.getMessage());
                }
                // scriptSize now serves as the starting step of the next module with scripts, as
                // in the worked example above.
                scriptSize += preInstallScriptsPerModule.size();
            }
        }

        // Non-fatal errors appear as a warning but do not fail the step.
        showScriptErrors(result);

        // The done message is logged only on the success path; the early returns above skip it.
        listener.logMessageWithResult(ProgressStep.RunPreInstallerScripts, CallbackResult.OK, 1,
                StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_DONE_MSG, 0);

        return new ExtractResult(true, "Pre-Install tasks executed successfully.");
    }


    /**
     * startIndex is the count of steps still remaining, as passed from runFinalizingTasks, so the
     * first script's position is progressBarSize minus startIndex. Package scripts run first, then
     * those of each selected module, with standalone modules using their own installed and record
     * paths.
     */
    public ExtractResult runPostInstallScripts(InstallListener listener, int progressBarSize, int startIndex) {
        List<String> result = new LinkedList<String>();

        // Example: with 10 steps in total and 7 remaining, the scripts begin at step 3.
        int current = progressBarSize - startIndex;

        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        List<IDataEltDecorator<Script>> postInstallScripts2Execute = installer.getSelectedPackage2().getPostInstallScriptsToExecute(
                RuntimeUtilities.getInstallPlatform());

        onScriptsReady(postInstallScripts2Execute);

        if (!postInstallScripts2Execute.isEmpty()) {

            try {
                runScripts(listener,
                        ProgressStep.RunFinalizingTasks,
                        progressBarSize,
                        current,
                        postInstallScripts2Execute,
                        InstallerBaseAPI.getInstallerRootDir(),
                        getDestinationPath(),
                        getDestinationPath(),
                        getInstallRoot(),
                        result,
                        installer.getSelectedPackage2().getRefKey());
            } catch (InstallException ex) {
                return new ExtractResult(false, ex.getMessage());
            }
            // current advances by the number of package scripts so module scripts continue
            // numbering after them.
            current += postInstallScripts2Execute.size();
        }


        // run module-level install scripts
        for (com.ellarel.installer.data.Module module : installer.getSelectedPackage2().getSelectedModules()) {
            List<IDataEltDecorator<Script>> postInstallScriptsPerModule = module.getPostInstallScriptsToExecute();
            onScriptsReady(postInstallScriptsPerModule);
            if (!postInstallScriptsPerModule.isEmpty()) {
            	String path = getDestinationPath();
                String installRoot = getInstallRoot();
                if (module.isStandalone()) {
                	path = resolveInstalledPath(module, path);
                    installRoot = getRecordPath(module, path);
                }
                try {

                    runScripts(listener,
                            ProgressStep.RunFinalizingTasks,
                            progressBarSize,
                            current,
                            postInstallScriptsPerModule,
                            InstallerBaseAPI.getInstallerRootDir(),
                            path,
                            path + File.separatorChar + module.getDestinationDirectory(),
                            installRoot,
                            result,
                            module.getRefKey());
                } catch (InstallException ex) {
                    return new ExtractResult(false, ex.getMessage());
                }

                current += postInstallScriptsPerModule.size();
            }
        }

        // Collected non-fatal errors are shown as one warning; the method still returns success.
        showScriptErrors(result);

        return new ExtractResult(true, "Post-Install tasks executed successfully.");
    }


    /**
     * Nothing is shown for an empty list; otherwise errors are joined with HTML line breaks, for
     * example "a" and "b" become "a<br>b", and passed into a localized warning.
     */
    private void showScriptErrors(List<String> scriptErrors) {
        if (scriptErrors.isEmpty()) return;

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String error : scriptErrors) {
            if (!first) sb.append("<br>");
            first = false;
            sb.append(error);
        }

        String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SCRIPT_NON_FATAL_ERROR_MSG,
                true, sb.toString());
        String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_TITLE, true);
        InstallerFactory.getInstance(null).reportWarning(title, msg);
    }


    /**
     * Extracts every package archive into its destination, then creates symlinks; symlinks are not
     * attempted when extraction failed.
     */
    protected ExtractResult extractArchives(InstallListener listener, String archivePwd, Callback callback) {

        ExtractResult result = extractArchiveSet(listener, archivePwd, callback, getPackageFiles(getDestinationPath(), false));

        if (!result.isSuccess()) return result;

        return createSymlinks();
    }

    /**
     * Combines the module archives with the installer module's archive targets; both sets are
     * keyed by destination path and archive.
     */
    @Override
    public Set<ArchiveEntry> getPackageFiles(String installDir, boolean excludeStandalone) {

        Set<ArchiveEntry> archives = getOptionalPackageFiles(installDir, excludeStandalone);

        archives.addAll(getArchiveTargets(installDir, excludeStandalone));

        return archives;
    }
        
    /**
     * Pairs each archive of every module to install, for the install platform and current
     * installation record, with that module's resolved destination folder; excludeStandalone skips
     * standalone modules.
     */
    @Override
    public Set<ArchiveEntry> getOptionalPackageFiles(String installDir, boolean excludeStandalone) {
    	Set<ArchiveEntry> archives = new HashSet<>();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        for (com.ellarel.installer.data.Module module : installer.getModulesToInstall()) {
            if (excludeStandalone && module.isStandalone()) continue;
            File dest = resolveModuleFile(installDir, module);
            List<Archive> ars = module.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord());
            for (Archive ar : ars) {
            	archives.add(new ArchiveEntry(dest.getAbsolutePath(), ar));
            }
            LOG.debug("Module: " + module.getNameNoHtml() + " dest: " + dest + " Archive numbers in module: "
                    + ars.size() + " Total archive numbers: " + archives.size());
        }
        return archives;
    }

    /**
     * Same pairing as getOptionalPackageFiles but keeps only archives whose symlink flag is false,
     * and includes standalone modules.
     */
    protected Set<ArchiveEntry> getNonSymlinkArchives(String installDir) {
    	Set<ArchiveEntry> archives = new HashSet<>();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        for (com.ellarel.installer.data.Module module : installer.getModulesToInstall()) {
            File dest = resolveModuleFile(installDir, module);
            List<Archive> ars = module.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord());
            LOG.debug("Module: " + module.getNameNoHtml() + " dest: " + dest);
            for (Archive ar : ars) {
                if (!ar.getSymLink()) {
                	archives.add(new ArchiveEntry(dest.getAbsolutePath(), ar));
                }
            }
        }
        return archives;
    }
    
    /**
     * Counterpart of getNonSymlinkArchives that keeps only archives flagged as symlinks.
     */
    protected Set<ArchiveEntry> getSymlinkArchives(String installDir) {
    	Set<ArchiveEntry> archives = new HashSet<>();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        for (com.ellarel.installer.data.Module module : installer.getModulesToInstall()) {
            File dest = resolveModuleFile(installDir, module);
            List<Archive> ars = module.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord());
            LOG.debug("Module: " + module.getNameNoHtml() + " dest: " + dest);
            for (Archive ar : ars) {
                if (ar.getSymLink()) {
                    archives.add(new ArchiveEntry(dest.getAbsolutePath(), ar));
               }
            }
        }
        return archives;
    }    

    /**
     * Includes the install root among the targets by passing addDownloadDir as true.
     */
    public Set<ArchiveEntry> getArchiveTargets(String installDir, boolean excludeStandalone) {

        return collectArchiveTargets(installDir, true, excludeStandalone);
    }

    /**
     * Pairs each installer-module archive with the download directory, when a fresh online install
     * without reporting is running, and with every source path from getSourcePaths. Throws
     * LocalizedException when the install data has no installer module.
     */
    protected Set<ArchiveEntry> collectArchiveTargets(String installDir, boolean addDownloadDir, boolean excludeStandalone) {

        Set<ArchiveEntry> archives = new HashSet<>();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        com.ellarel.installer.data.Module installerModule = installer.getInstallData().getInstallerModule();
        if (installerModule != null) {
            List<Archive> ars = installerModule.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord());
            // Upgrades and report-enabled runs do not place installer archives in the download
            // directory.
            if (installer.isPayloadMissing()
                    && installer.getInstallType2() != InstallType.Upgrade
                    && !isReportEnabled()) {
                File dest = new File(getDownloadPath());
                for (Archive ar : ars) {
                	archives.add(new ArchiveEntry(dest.getAbsolutePath(), ar));
                }
            }

            
            for (Path sourcePath :getSourcePaths(installDir, excludeStandalone)) {
                // With addDownloadDir false, a source path equal to the install root is skipped,
                // so installer archives go only to the other source paths.
                if (sourcePath.toFile().getAbsolutePath().equals(getInstallRoot()) && !addDownloadDir) {
                    continue;
                }
                for (Archive ar : ars) {
                	archives.add(new ArchiveEntry(sourcePath.toFile().getAbsolutePath(), ar));
                }
            }
        } else {
            throw new LocalizedException("Failed installing installer files, the installer product could not be found.");
        }
        return archives;
    }


    /**
     * Builds one parameter array per archive entry, runs them all through a new ExtractHandler and
     * keeps offering retries until a run succeeds or the user declines. On success, and only when
     * the CreateIPathArchiveJSON setting is "true", records which archive files went to which
     * destination.
     */
    protected ExtractResult extractArchiveSet(InstallListener listener, String archivePwd, Callback callback, Set<ArchiveEntry> allArchives) {

        LOG.debug("Number of archives to extract: " + allArchives.size());

        LOG.trace("archiveToInstalls: " + allArchives);

        // Replacing helper lets doUninstall cancel this extraction.
        helper = new ExtractHandler();

        ((ExtractHandler)helper).setActionType(currentStep);

        InstallerBaseAPI installer = InstallerFactory.getInstance(null);

        List<Parameter[]> work = new ArrayList<Parameter[]>();
        File payloadPath = installer.resolvePayloadLocation();
        HashMap<String, Set<String>> archiveListMap = new HashMap<>();

        for (ArchiveEntry currEntry : allArchives) {
        	Archive currentArchive = currEntry.getArchive();
            // Payload files are stored as the archive name plus ".xz" inside the resolved payload
            // location.
            String fileName = currentArchive.getName() + ".xz";
            // Groups archive file names by destination key for the archive record written by
            // saveArchiveRecord.
            if (archiveListMap.containsKey(currEntry.getKey())) {
                archiveListMap.get(currEntry.getKey()).add(fileName);
            } else {
                Set<String> archNameSet = new HashSet<>();
                archNameSet.add(fileName);
                archiveListMap.put(currEntry.getKey(), archNameSet);
            }
            File destDir = new File(currEntry.getKey());
            // A missing destination is created up front; the mkdirs result is not checked here.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            List<Parameter> ps = new ArrayList<Parameter>();
            Parameter p0 = new Parameter("DEST_PATH", new File(currEntry.getKey()));

            File archive = new File(payloadPath, fileName);
            ps.add(p0);
            ps.add(new Parameter("ARCHIVE_FILE", archive));
            ps.add(new Parameter("ARCHIVE_PASSWD", archivePwd));
            ps.add(new Parameter("ARCHIVE_SIZE", currentArchive.getUnCompressedSize()));
            ps.add(new Parameter("NUM_OF_FILES_IN_ARCHIVE", currentArchive.getNumberOfFiles()));
            ps.add(new Parameter("ARCHIVE_ISSYMLINK", currentArchive.getSymLink()));
            // The index is passed as a string and post-incremented, so the first archive gets "1",
            // the next "2", and so on.
            ps.add(new Parameter("ARCHIVE_INDEX", "" + archiveIndex++));

            work.add(ps.toArray(new Parameter[0]));
        }

        ExtractResult result = helper.execute(work, listener);
        if (!result.isSuccess() && !canceled) {
            // Only the first failure of this call adds a message; failures of retries are not
            // added, and the dialog shows the whole accumulated list.
            errorMessages.add(result.getMessage());
            boolean retry = true;
            // The loop ends either when a retry succeeds or when the user picks cancel, which
            // makes confirmWithOptions return false.
            while (retry) {
                retry = installer.getGuiCallback().confirmWithOptions(
                		StaticLanguageBundleKey.EXTRACT_ERROR_TITLE,
                		StaticLanguageBundleKey.EXTRACT_ERROR_DETAILED_MSG,
                		StaticLanguageBundleKey.RETRY_BUTTON,
                		StaticLanguageBundleKey.CANCEL_BUTTON,
                		errorMessages.toArray(new String[0]));
                if (retry) {
                    // Retries reuse the same work list, so archive indexes and destinations stay
                    // unchanged.
                    result = helper.execute(work, listener);
                    if (result.isSuccess())  {
                        retry = false;
                    }
                } else {
                    if (canceled) {
                        LOG.debug("Extraction was cancelled by user.");
                    } else {
                        LOG.debug("There was an error extracting files and user did not want to retry.");
                    }
                }
            }
        }

        // A successful extraction turns into a failure if the archive record cannot be written.
        if (result.isSuccess() && RuntimeUtilities.getSystemSetting(RuntimeUtilities.InstallerSetting.CreateIPathArchiveJSON.getKey()).equals("true")) {
            try {
                saveArchiveRecord(archiveListMap);
            } catch (IOException e) {
                result = new ExtractResult(false, "Failed saving the install path archive record file.", e);
            }
        }


        return result;
    }

    /**
     * Symlinks are only created when the install platform matches the running platform; a mismatch
     * still counts as success.
     */
    protected ExtractResult createSymlinks() {

        if (RuntimeUtilities.getInstallPlatform() != RuntimeUtilities.platform) {
            return new ExtractResult(true, "install platform does not match system platform no need to create symlinks!");
        }
        for (com.ellarel.installer.data.Module<?> module : InstallerFactory.getInstance(null).getModulesToInstall()) {
            File dest = resolveModuleFile(getDestinationPath(), module);
            for (SymlinkContainer sc : module.getSymlinks(RuntimeUtilities.getInstallPlatform())) {
                LOG.trace("Symlik: " + sc.getRefKey() + ", for Module: " + module.getNameNoHtml() + " dest: " + dest);
                // One SymlinkHelper per container; individual link failures are logged and fall
                // back to copies, so this method returns success either way.
                new SymlinkHelper(sc, dest).createAll();
            }
        }
        return new ExtractResult(true, "created the symlinks");
    }

    /**
     * Checks connectivity, prepares a writable download directory, obtains download URLs, cached
     * for up to a day, and runs a DownloadTask over every archive that has a URL. Network,
     * authentication and task failures either end in a failed result or, after user confirmation
     * or re-login, restart the whole method recursively.
     */
    protected ExtractResult downloadArchives(InstallListener listener, Callback callback, boolean downloadInstaller) {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        List<Parameter[]> work = new ArrayList<Parameter[]>();
        if (!InternetConnectionChecker.getInstance().isConnected()) {
            LOG.debug("Don't have internet connection, will ask to fix it");
            // The user is asked once to fix the connection; connectivity is checked again
            // afterwards and a still-missing connection fails the download.
            installer.getGuiCallback().resolveChoice(true, false);
            boolean connected = InternetConnectionChecker.getInstance().isConnected();
            LOG.debug(connected ? "Internet connection resotred" : "Still Don't have internet connection, will failt");
            if (!connected) return new ExtractResult(false, "No internet connection");
        }

        File downloadDir = null;
        StaticLanguageBundleKey postMsg = null;
        try {
            downloadDir = getDownloadDir();

            // Creation is attempted only when the directory is missing; writability is checked
            // next so a read-only existing directory is also rejected.
            if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                postMsg = StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY;
                // Thrown only to reach the catch below with postMsg already naming the specific
                // error.
                throw new OmsServiceException(0, downloadDir.getAbsolutePath());
            }

            if (!downloadDir.canWrite()) {
                postMsg = StaticLanguageBundleKey.CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR;
                throw new OmsServiceException(0, downloadDir.getAbsolutePath());
            }

            // The payload location is switched to the download directory so extraction later reads
            // the downloaded files from there.
            InstallerBaseAPI.setPayloadLocation(downloadDir);

        } catch (Throwable ex) {
            // A null postMsg means the failure came from getDownloadDir itself rather than the two
            // checks above.
            if (postMsg == null) postMsg = StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DOWNLOAD_DIR;
            installer.reportError(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, postMsg, downloadDir.getAbsolutePath(), "NA");
            return new ExtractResult(false, LocaleManager.getLocalizedString(postMsg, true, downloadDir.getAbsolutePath(), "NA"));
        }

        Set<Archive> archiveToDownloads = getArchives();

        // origin true means the URLs must be fetched, which holds when nothing is cached yet.
        boolean origin;
        if (archiveUrls == null)
            origin = true;
        else
            origin = false;

        // 24 * 60 * 60 * 1000 is 86,400,000 ms; for example, a retry 25 hours after the fetch sees
        // 90,000,000 ms elapsed, so URLs are fetched again and a Timeout status is reported first.
        if (urlsFetchTime != -1L && System.currentTimeMillis() - urlsFetchTime >= 24 * 60 * 60 * 1000) {
            origin = true;
            installer.setCancelMode(ConnectionResult.Timeout);
            installer.setCancelMessage("URLs timed out");
            reportDownloadStatus();
        }

        try {
            if (archiveUrls == null || origin) {
                archiveUrls = getDownloadUrls(archiveToDownloads);
                urlsFetchTime = System.currentTimeMillis();
            }
        } catch (AuthException ex) {
            String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.AUTHENTICATION_ERROR_MSG, true, ex.getMessage());
            LOG.warn(msg);
            // On HTTP 401 the session token is cleared and the listener notified; if a token is
            // present afterwards the whole download restarts, otherwise it fails with the re-login
            // message.
            if (ex.getStatusCode() == HttpStatus.Unauthorized.getCode()) {
                msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.RELOGIN_MSG, true);
                LOG.warn(msg);
                AuthSessionHolder.getInstance().getSession().setToken((String) null);
                installer.notifyListener();
                if (AuthSessionHolder.getInstance().getSession().getToken() == null) {
                    return new ExtractResult(false, msg);
                } else {
                    return downloadArchives(listener, callback, downloadInstaller);
                }
            } else {

                return new ExtractResult(false, ex.getMessage(), ex);
            }
        } catch (UnknownHostException | SocketException ex) {
            String settingKey = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL);
            // A link URL setting that does not start with "https" is treated as a misconfigured
            // internal host and reported as such, with no retry offered.
            if (!settingKey.startsWith("https")) {
                String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNAL_UNKNOWNHOST_BADCFG_MSG, true);
                installer.reportErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true), msg);
                return new ExtractResult(false, msg, ex);
            } else {
                // When the user confirms, the whole method restarts, repeating the connectivity
                // and directory checks.
                if (installer.confirmAction(true, downloadInstaller)) {
                    return downloadArchives(listener, callback, downloadInstaller);
                }
                return new ExtractResult(false, ex.getMessage(), ex);
            }
        } catch (OmsServiceException ex) {
            String settingKey = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL);
            if (!settingKey.startsWith("https")) {
                String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INTERNAL_UNKNOWNHOST_BADCFG_MSG, true);
                installer.reportErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true), msg);
                return new ExtractResult(false, msg, ex);
            } else {
                // For an https service, the service error detail is shown to the user.
                installer.reportErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true), ex.getDetail());
                return new ExtractResult(false, ex.getMessage(), ex);
            }
        }

        long diskSpaceNeeded = 0L;
        int size = archiveToDownloads.size();
        for (Map.Entry<Archive, URL> e : archiveUrls.entrySet()) {
            List<Parameter> ps = new ArrayList<Parameter>();
            File downloadLocation = new File(downloadDir, e.getKey().getName()+".xz");
            Archive ar = e.getKey();
            ps.add(new Parameter("DEST_PATH", downloadLocation));
            URL url = e.getValue();
            // Archives whose URL is null get no work item and are not downloaded.
            if (url != null) {
                ps.add(new Parameter("ARCHIVE_FILE", url));
                ps.add(new Parameter("ARCHIVE_SIZE", ar.getSize()));
                ps.add(new Parameter("MD5SUM", ar.getMd5Checksum()));
                ps.add(new Parameter("I_PROXY", callback));
                // diskSpaceNeeded sums the compressed sizes of the archives actually queued.
                diskSpaceNeeded += ar.getSize();
                work.add(ps.toArray(new Parameter[0]));
            }
        }
        
        installer.setFreeSpace(diskSpaceNeeded);
        installer.setMaxPathLength(size);

        // Replacing helper lets doUninstall cancel the running download.
        helper = new DownloadTask();
        ExtractResult result = helper.execute(work, listener);
        if (!result.isSuccess() && !canceled) {
            boolean retry = installer.confirmMessage(StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_TITLE,
                    StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_MSG, result.getMessage());
            // A retry restarts the whole method, rebuilding the work list and reusing cached URLs
            // if they are still fresh.
            if (retry) {
                LOG.debug("There was an error downloading files and user wants to retry.");
                result = downloadArchives(listener, callback, downloadInstaller);
            } else if (canceled) {
                LOG.info("Download was cancelled by user.");
            } else {
                LOG.info("There was an error downloading files and user did not want to retry.");
            }
        }
        return result;
    }


    /**
     * Uses the resolved payload location when one is set, otherwise a "payload" folder under the
     * directory built from the destination. The normalized absolute path is stored in the
     * installation record, which must already exist.
     */
    protected File getDownloadDir() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        File downloadDir = installer.resolvePayloadLocation();
        if (downloadDir == null)    {
            downloadDir = new File(installer.buildDownloadDir(getDestinationPath()), "payload");
            LOG.debug("The download directory was not set, use " + downloadDir);
        }
        installer.getInstallationRecord().setDownloadDir(downloadDir.toPath().normalize().toFile().getAbsolutePath());
        LOG.debug("The download directory is set in InstRecord.dat: " + downloadDir);
        return downloadDir;
    }

    /**
     * Downloads include the installer module's archives along with those of the modules being
     * installed.
     */
    @Override
    public Set<Archive> getArchives() {
        return collectArchives(true);
    }

    /**
     * Gathers the platform archives of every module to install into one set, adding the installer
     * module's archives when addInstaller is true, and throws when that module is missing.
     */
    protected Set<Archive> collectArchives(boolean addInstaller) {
        HashSet<Archive> res = new HashSet<>();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        for (com.ellarel.installer.data.Module module : installer.getModulesToInstall()) {
            res.addAll(module.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord()));
        }

        // if we want to download the installer files too, add them separately
        if (addInstaller) {
            com.ellarel.installer.data.Module installerModule = installer.getInstallData().getInstallerModule();
            if (installerModule == null) {
                throw new LocalizedException("Installer product could not be found, cannot download installer archives.");
            }
            res.addAll(installerModule.getArchives(RuntimeUtilities.getInstallPlatform(), installer.getInstallationRecord()));
        }

        LOG.debug("Download archive numbers: " + res.size());
        return res;
    }

    /**
     * With a PayloadURL setting, each archive URL is built locally and malformed ones are logged
     * and left out; otherwise the links are requested from the service using the version, build,
     * package, install type and the HTML-stripped names of device and other modules.
     */
    protected Map<Archive, URL> getDownloadUrls(Set<Archive> archiveToDownloads)
            throws OmsServiceException, AuthException, UnknownHostException,
            HttpHostConnectException, NoRouteToHostException, SocketException {

        Map<Archive, URL> res = new HashMap<Archive, URL>();
        if (RuntimeUtilities.InstallerSetting.PayloadURL.getValue() != null) {
            for (Archive ar : archiveToDownloads) {
                try {
                    res.put(ar, new URL(getPayloadUrl(ar)));
                } catch (MalformedURLException ex) {
                    LOG.error("Download error, invalid download url: " + ar, ex);
                }
            }
        } else {
            InstallerBaseAPI installer = InstallerFactory.getInstance(null);
            String version = installer.getInstallData().getVersion();
            String buildVersion = installer.getInstallData().getImageVersion();
            InstallType installType = installer.getInstallType2();
            String packageName = installer.getSelectedPackage2().getName();

            Set<String> deviceNames = new HashSet<String>();
            Set<String> moduleNames = new HashSet<String>();
            for (com.ellarel.installer.data.Module m : installer.getModulesToInstall()) {
                // Device modules and other modules are sent as separate name sets.
                String materialized = TextTimeVersionUtils.stripHtml(m.getName());
                if (m instanceof DeviceModule) {
                    deviceNames.add(materialized);
                } else {
                    moduleNames.add(materialized);
                }
            }

            res = OmsHelper.getInstance().requestDownloadLinks(".xz", installer.getGuiCallback(), archiveToDownloads,
                    packageName, installType, version, buildVersion, deviceNames, moduleNames, true);
        }
        return res;
    }

    /**
     * current counts down from countProgressSteps as each step reports progress. The steps run in
     * this order: disk optimisation, config copy, shortcuts, registry, post-install scripts,
     * uninstaller setup.
     */
    protected ExtractResult runFinalizingTasks(InstallListener listener) {
        // result stays this initial success when disk optimisation is not enabled.
        ExtractResult result = new ExtractResult(true, "OK");

        // current starts at the total and counts down as each step takes its slot.
        int progressBarSize = countProgressSteps();
        int current = progressBarSize;
        LOG.debug("progress bar beginning total tasks:" + progressBarSize + ", remaining:" + current);

        // Disk optimisation runs only when reporting is enabled; its failure skips shortcuts,
        // registry and scripts, and the result is then reported as an error.
        if (isReportEnabled()) {
    		current--;
    		result = optimizeDiskSpace(listener, progressBarSize, current);
			if (!result.isSuccess()) {
				LOG.error(result.getMessage(), result.getCause());
			}
        }
        
        if (result.isSuccess()) {
        	// The config file copy is done before shortcuts and its outcome does not affect the
        	// result.
        	copyXicConfig();
            if (canCreateShortcuts()) {
                LOG.debug("progress bar before shortcut creation total tasks:" + progressBarSize + ", remaining:" + current);
            	// The three-argument overload receives current before the decrement; for example,
            	// with 7 remaining shortcuts get 7 and current becomes 6.
            	runFinalizingTasks(listener, progressBarSize, current--);
            }

            // if install has been cancelled don't bother with the rest
            if (canceled) {
                return new ExtractResult(false, "Installation was canceled during finalization.");
            }

            if (canCreateRegistry()) {
                LOG.debug("progress bar before regentries total tasks:" + progressBarSize + ", remaining:" + current);
                // Registry entries get the remaining count before its decrement; their outcome is
                // not checked.
                createRegistryEntries(listener, progressBarSize, current--);
            }

            // if install has been cancelled don't bother with the rest
            if (canceled) {
                return new ExtractResult(false, "Installation was canceled during finalization.");
            }

            LOG.debug("progress bar before scripts total tasks:" + progressBarSize + ", remaining:" + current);
            // The scripts receive current before the decrement, after which current drops by one
            // more slot per post-install script; for example, 5 with 2 scripts leaves 2.
            result = runPostInstallScripts(listener, progressBarSize, current--);
            current -= countPostInstallScripts();
        }

        if (canceled) {
            return new ExtractResult(false, "Installation was canceled during finalization.");
        }

        if (result.isSuccess()) {
            LOG.debug("progress bar before installerfiles total tasks:" + progressBarSize + ", remaining:" + current);
    		// The uninstaller step gets its slot only when the scripts succeeded.
    		current--;
            setupUninstaller(listener, progressBarSize, current);

            LOG.debug("progress bar END total tasks:" + progressBarSize + ", remaining:" + current);
            listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.OK, 1,
                    StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG, 0);
        } else {
            listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.Error, 1,
                    StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG, 0);
        }

    	return result;    	
    }


	/**
	 * Logs the start, replaces duplicate files with the DuplicateFileTask and, after success on an
	 * online install, deletes the download directory. It reports OK at current minus one whatever
	 * the deduplication result.
	 */
	protected ExtractResult optimizeDiskSpace(InstallListener listener, int progressBarSize, int current) {
		

        String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.OPTIMIZE_DISKSPACE_USAGE_PROGRESS_MSG, true);
        listener.logMessage(ProgressStep.RunFinalizingTasks, progressBarSize,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, current, msg);
		
		
		ExtractResult result = deduplicateFiles();
        //
        // now cleanup the payload download dir if there was an online install
        //
        if (result.isSuccess() && InstallerFactory.getInstance(null).isPayloadMissing()) {
            // The download path is queued in the inherited filesToRemove list and removed without
            // a progress listener.
            filesToRemove.add(getDownloadPath());
            removeFiles((InstallListener) null);
        }
        listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.OK, progressBarSize,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, --current, msg);
        return result;
	}

	/**
	 * Groups installed files by checksum and then by destination key; each checksum with more than
	 * one file across all keys becomes one DUP_FILE_CONTAINER work item.
	 */
	protected ExtractResult deduplicateFiles() {
		// key is the checksum, value is the map of hardlink destination folder - > Duplicate files
        Map<String, Map<String, Set<ArchiveFileInfo>>> hardLinkCandidates = new HashMap<>();
        for (Map.Entry<String, Set<ArchiveFileInfo>> e : InstallerFactory.getInstance(null).getArchiveFilesByKey(getDestinationPath()).entrySet()) {

            for (ArchiveFileInfo fileInfo : e.getValue()) {

                if (hardLinkCandidates.get(fileInfo.getChecksum()) == null) {
                    hardLinkCandidates.put(fileInfo.getChecksum(), new HashMap<String, Set<ArchiveFileInfo>>());
                }

                if (hardLinkCandidates.get(fileInfo.getChecksum()).get(e.getKey()) == null) {
                    hardLinkCandidates.get(fileInfo.getChecksum()).put(e.getKey(), new HashSet<ArchiveFileInfo>());
                }

                // add returns false when an equal ArchiveFileInfo is already in that set; it is
                // logged and counted once.
                if (!hardLinkCandidates.get(fileInfo.getChecksum()).get(e.getKey()).add(fileInfo)) {
                    LOG.error("This file was already in there!!! " + fileInfo.getChecksum() + ":" + fileInfo.getSize() + ":" + e.getKey() + ":" + fileInfo.getPath() );
                }
            }
        }

        helper = new DuplicateFileTask();

        List<Parameter[]> work = new LinkedList<Parameter[]>();

        // then replace duplicate files of each duplicate
        for (Map.Entry<String, Map<String, Set<ArchiveFileInfo>>> e : hardLinkCandidates.entrySet()) {
            Map<String, Set<ArchiveFileInfo>> duplicates = e.getValue();

            int numberOfDuplicates = 0;
            for (Set<ArchiveFileInfo> fileInfo : duplicates.values()) {
                numberOfDuplicates+= fileInfo.size();
            }
            // Example: a checksum with two files under one key and one under another counts 3 and
            // is queued; a checksum seen once is skipped.
            if (numberOfDuplicates <= 1) {
                // no duplicates
                continue;
            }

            List<Parameter> ps = new ArrayList<Parameter>();
            ps.add(new Parameter("DUP_FILE_CONTAINER", duplicates));
            work.add(ps.toArray(new Parameter[0]));
        }
        // Runs with a null listener, so deduplication reports no progress of its own.
        return helper.execute(work, null);
	}

	/**
	 * Writes the uninstall support data in order: settings files, data directory copies, the
	 * installation record, then a download record and a session-id file, but only for fresh online
	 * installs.
	 */
	private void setupUninstaller(InstallListener listener, int progressBarSize, int current) {
        String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SETUP_UNINSTALLER_PROGRESS_BAR_MSG, true);

        listener.logMessage(ProgressStep.SetupUpUninstaller, progressBarSize,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, current, msg);

        deleteTempFiles();
        copyDataFiles();
        saveInstallationRecord();
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        // The download record is saved only for an online install that is neither an update nor an
        // upgrade, with reporting off.
        if (installer.isPayloadMissing() && !installer.isUpdateInstall() && installer.getInstallType2() != InstallType.Upgrade && !isReportEnabled()) {
            saveDownloadRecord();
        }

        boolean hasUlt = installer.hasUlt();
        // The session-id file is written only when hasUlt is true and the install is a fresh
        // online one.
        if (hasUlt && installer.isPayloadMissing() && !installer.isUpdateInstall() && installer.getInstallType2() != InstallType.Upgrade) {
            createWebtalkInfo();
        }

        listener.logMessageWithResult(ProgressStep.SetupUpUninstaller, CallbackResult.OK, progressBarSize,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, --current, msg);

	}

    /**
     * Writes the OmsHelper session id into a text file at a fixed relative path under the selected
     * install directory, a fixed product folder and the version; a write failure is only logged.
     */
    protected void createWebtalkInfo() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        String dst = installer.getSelectedInstallDir() + File.separator + "Vivado" + File.separator
                + installer.getVersion2() + File.separator + InstallConsts.webtalkInfoPath;
        String content = OmsHelper.getInstance().getSessionId();
        try {
            FileUtilities.writeTextToPath(new File(dst).toPath().normalize().toFile().getAbsolutePath(), content);
            LOG.debug("Created webtalkinfo file " + dst);
        } catch (IOException e) {
            LOG.error("Could not create webtalkinfo file: " + dst);
            LOG.debug("Could not create webtalkinfo file: " + dst, e);
        }
    }

    /**
     * Defaults the install root to the xinstall path of the destination when unset, then makes
     * sure each source path has a "data" subfolder.
     */
    protected void prepareDirectories() {
        if (getInstallRoot() == null) {
            String path = getXInstallPath(getDestinationPath());
            setInstallRoot(path);
        }
        LOG.debug("The default xinstall directory will be set to " + getInstallRoot());
        for (Path p : getSourcePaths(getDestinationPath(), false)) {
            createDataDirectory(p.toFile().getAbsolutePath());
        }
    }

    /**
     * A failure to create the directory is logged at debug level and does not stop the install.
     */
    private void createDataDirectory(String dir) {
        try {
            File dataDir = new File(dir, "data");
            if (!dataDir.exists()) {
                Files.createDirectories(dataDir.toPath());
            }
        } catch (IOException e) {
            LOG.debug("There was an error creating .xinstall directory. " + e.getMessage(), e);
        }
    }

    /**
     * For an archive named core the URL is the PayloadURL setting value followed by "/core.xz".
     */
    protected String getPayloadUrl(Archive archive) {
        String url = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.PayloadURL) + "/" + archive.getName() + ".xz";
        return url;
    }

    /**
     * Checks run in order and the first failure returns: an existing folder for any selected
     * non-standalone module, then an existing installation record when the selection has any
     * non-standalone module, then on Windows the total path length. A destination that does not
     * exist skips the first two checks.
     */
    @Override
    public DiskSpaceResult validateDestination(String destination) {
        DiskSpaceResult result = new DiskSpaceResult(true);
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        File destinationDir = new File(destination);
        if (destinationDir.exists()) {
            for (com.ellarel.installer.data.Module m : getCurrentPackage().getSelectedSWModules()) {
                if (m.isStandalone()) {
                    // Standalone modules may share a destination with existing installs, so their
                    // folders are not checked.
                    continue;  // standalone apps can be installed together with others
                }
                File moduleDir = m.getAbsoluteDestinationPath(destinationDir);
                if (moduleDir.exists()) {
                    String templateMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DESTINATION_ALREADY_INUSE_ERROR, true, m.getNameNoHtml(), installer.getVersion2(), destination);
                    result = new DiskSpaceResult(false);
                    result.setMessage(templateMsg);
                    return result;
                }
            }
            String marker = getXInstallPath(destination);
            File f = new File(marker);
            if (f.exists()) {
                String irecord = InstallationRecordManager.getInstRecordPath(marker);
                File f2 = new File(irecord);
                // Reaching the marker requires the xinstall folder of this destination to exist.
                if (f2.exists()) {   // an installation record exists at this path; only standalone modules may be added
                    boolean onlyStandalone = true;
                    for (com.ellarel.installer.data.Module m : getCurrentPackage().getSelectedSWModules()) {
                        if (!m.isStandalone()) {
                            onlyStandalone = false;
                            break;
                        }
                    }
                    if (!onlyStandalone) {
                        // The in-use message here names a fixed product name instead of a module.
                        String templateMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DESTINATION_ALREADY_INUSE_ERROR, true, "Acme", installer.getVersion2(), destination);
                        result = new DiskSpaceResult(false);
                        result.setMessage(templateMsg);
                        return result;
                    }
                }
            }
        }

        // check path length on windows only
        if (result.isValid() && RuntimeUtilities.IS_WINDOWS) {
            // Example: an 8-character destination without a trailing separator counts as 9; with a
            // longest archive path of 246 the total is 255, which is rejected, and the message
            // allows at most 255 - 246 = 9 characters.
            int dl = destination.length();
            if (!destination.endsWith(File.separatorChar + "")) {
                dl++;  // + 1 for the file separator
            }
            int arl = installer.computeMaxPathLength();
            int totalPathLen = dl + arl;
            LoggerFactory.getLogger(getClass()).debug("Max dest path (including dest dir: " + totalPathLen);
            if (totalPathLen >= MAX_PATH_LENGTH) {
                String templateMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DESTINATION_TOO_LONG_ERROR, true, destination, MAX_PATH_LENGTH - arl);
                result = new DiskSpaceResult(false);
                result.setMessage(templateMsg);
            }
        }
        return result;
    }

    /**
     * Creates the settings files through the creator for the current platform.
     */
    protected void deleteTempFiles() {
        SettingsFileCreatorFactory.createFileCreator(getPlatform()).createSettingsFiles();
    }

    /**
     * Standalone modules add their own record path unless excludeStandalone is set; non-standalone
     * modules add the shared xinstall path, except when it equals the installer root directory.
     * The set keeps the shared path once however many modules share it.
     */
    protected Set<Path> getSourcePaths(String destination, boolean excludeStandalone) {
        HashSet<Path> sourcePaths = new HashSet<Path>();
        for (com.ellarel.installer.data.Module m : InstallerFactory.getInstance(null).getModulesToInstall()) {
            if (m.isStandalone() && !excludeStandalone) {
            	sourcePaths.add(Paths.get(getRecordPath(m, destination)));
            } else if (!m.isStandalone()) {
                String irp = getXInstallPath(destination);
                if (!InstallerBaseAPI.getInstallerRootDir().equals(irp)) {
                	sourcePaths.add(Paths.get(irp));
                }
            }
        }
        return sourcePaths;
    }

    /**
     * Record paths of the standalone modules being installed, used to find their data folders.
     */
    protected Set<Path> getStandalonePaths(String destination) {
        HashSet<Path> sourcePaths = new HashSet<Path>();
        for (com.ellarel.installer.data.Module m : InstallerFactory.getInstance(null).getModulesToInstall()) {
            if (m.isStandalone()) {
            	sourcePaths.add(Paths.get(getRecordPath(m, destination)));
            }
        }
        return sourcePaths;
    }

    /**
     * For online installs without reporting, copies the installer's data tree, except
     * instRecord.dat, into the download directory and copies idata.dat there too, taking the
     * custom IDataLocation file when that setting is present. Then copies data into every source
     * path; copy failures are only logged.
     */
    protected void copyDataFiles() {
        LOG.trace("Copy the data directory and idata.dat to download image and xinstall");
        if (InstallerFactory.getInstance(null).isPayloadMissing() && !isReportEnabled()) {
            // copy idata to downloaddir
            String installRoot = InstallerBaseAPI.getInstallerRootDir();
            Path sourcePath = new File(installRoot, "data").toPath();
            Path sourceIDataPath = new File(sourcePath.toString(), "idata.dat").toPath();

            Path targetPath = new File(getDownloadPath(), "data").toPath();
            Path targetIDataPath = new File(targetPath.toString(), "idata.dat").toPath();
            try {
                FileUtilities.copyTreeExcept(sourcePath, targetPath, "instRecord.dat");
            } catch (IOException ex) {
                LOG.warn("Failed copying from: " + sourcePath.toString() + " to: " + targetPath.toString(), ex);
            }

            String customLocation = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IDataLocation);
            File dataFile = new File(sourceIDataPath.toString());
            if (customLocation != null) {
                dataFile = new File(customLocation);
            }
            try {
                Files.copy(dataFile.toPath(), targetIDataPath, StandardCopyOption.REPLACE_EXISTING);
                LOG.debug("Copy " + dataFile.getAbsolutePath() + " to " + targetIDataPath.toString());
            } catch (IOException ex) {
                LOG.warn("Failed copying idata file under " + dataFile, ex);
            }
        }
        copyDataToPaths(false);
    }

    /**
     * Copies the installer's data tree, except instRecord.dat, into a "data" folder under each
     * source path, skipping the install root when excludeDestination is true. Also copies a custom
     * idata file when IDataLocation is set, and finally removes license files from standalone data
     * folders.
     */
    protected void copyDataToPaths(boolean excludeDestination) {
        Set<Path> targetPaths = getSourcePaths(getDestinationPath(), false);
        String installRoot = InstallerBaseAPI.getInstallerRootDir();
        Path sourcePath = new File(installRoot, "data").toPath();
        for (Path target : targetPaths) {
            if ((target.toString().equals(getInstallRoot())) && excludeDestination) {
                continue;
            }
            Path targetPath = new File(target.toString(), "data").toPath();
            try {
                FileUtilities.copyTreeExcept(sourcePath, targetPath, "instRecord.dat");
            } catch (IOException ex) {
                LOG.warn("Failed copying from: " + sourcePath.toString() + " to: " + targetPath.toString(), ex);
            }

            // we may have an idata in the idata location so pick it up from there
            String customLocation = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IDataLocation);
            File dataFile = null;
            if (customLocation != null) {
                dataFile = new File(customLocation);
                Path targetIDataPath = new File(targetPath.toString(), "idata.dat").toPath();
                try {
                    Files.copy(dataFile.toPath(), targetIDataPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    LOG.warn("Failed copying idata file under " + dataFile, ex);
                }
            }
        }

        // delete the EULA files
        deleteEulaFiles();
    }

    /**
     * Removes two named license text files from each standalone module's data folder if present;
     * failures are logged at debug level.
     */
    public void deleteEulaFiles() {
        Set<Path> targetPaths = getStandalonePaths(getDestinationPath());
        for (Path target : targetPaths) {
            Path targetPath = new File(target.toString(), "data").toPath();
            LOG.debug("Delete non regular EULA files under " + targetPath.toString());
            try {
                Files.deleteIfExists(new File(targetPath.toString(), "Petalinux_EULA.txt").toPath());
            } catch (IOException ex) {
                LOG.debug("Failed deleting: " + new File(targetPath.toString(), "Petalinux_EULA.txt").toString(), ex);
            }
            try {
                Files.deleteIfExists(new File(targetPath.toString(), "Third_Party_Software_End_User_License_Agreement.txt").toPath());
            } catch (IOException ex) {
                LOG.debug("Failed deleting: " + new File(targetPath.toString(), "Third_Party_Software_End_User_License_Agreement.txt").toString(), ex);
            }
        }
    }

    /**
     * Hook called by the worker thread after a successful extraction and before the finalizing
     * tasks; it does nothing in this class.
     */
    public void onInstallComplete() {
        
    }



	/**
	 * Sets the stored progress reporter, when there is one, to interactive and sets the inherited
	 * running flag to true.
	 */
	public void abortDownloads(boolean waitForCompletion) {

		if (progressReporter != null) {
			progressReporter.setInteractive(true);
		}
		running = true;
	}
	
	/**
	 * Only queues the path in filesToRemove; nothing is deleted by this call.
	 */
	@Override
	public void deletePath(String f) {
        filesToRemove.add(f);		
	}

	/**
	 * Queues for removal the existing destination folder of each module to install and the
	 * xinstall directory, taken from the record or the install root. Standalone modules already
	 * found in the registry are left out.
	 */
	@Override
	public void deleteInstallRecords(boolean excludeStandalone) {
		InstallerBaseAPI installer = InstallerFactory.getInstance(null);
		InstallationRecord rec = installer.getInstallationRecord();
        String xinst = rec.getxInstallDir();
        if (xinst == null) {
            xinst = getInstallRoot();
        }
        String installDir = getDestinationPath();
        File installDirFile = new File(installDir);

        for (com.ellarel.installer.data.Module m : installer.getModulesToInstall()) {
        	boolean addmod = true;
        	if (m.isStandalone() && RegistryManager.getInstance().findFirstByRefKey(m.getRefKey()) != null) {
        		addmod = false;
        	}
        	if (addmod) {
                File mPath = m.getAbsoluteDestinationPath(installDirFile);
                if (mPath.exists()) filesToRemove.add(mPath.toPath().normalize().toFile().getAbsolutePath());
        	}
        }

        if (xinst != null) {
        	File f = new File(xinst);
            LOG.debug("Need to remove xinstall dir: " + f);
            filesToRemove.add(f.toPath().normalize().toFile().getAbsolutePath());
        }
	}

	/**
	 * Deletes every shortcut the shortcut manager knows except those belonging to standalone
	 * modules; nothing happens without both a shortcut manager and an installation record.
	 */
	@Override
	public void removePostInstallFiles() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        InstallationRecord rec = installer.getInstallationRecord();
        if (shortcutManager != null && rec != null)  {

            List<String> shortcuts = shortcutManager.getAllShortcuts();

            // standalone apps shortcuts should not be removed
            for (com.ellarel.installer.data.Module m : installer.getModulesToInstall()) {
                if (m.isStandalone()) {
                    Set<String> removeShortcuts = shortcutManager.getShortcutsFor(m.getRefKey());
                    for (String shortcut : removeShortcuts) {
                        shortcuts.remove(shortcut);
                    }
                }
            }

            shortcutManager.deleteShortcuts(rec.getProgramGroupFolder(), shortcuts.toArray(new String[0]));
        }
	}

	/**
	 * Collects the platform registry entries of every module to install, fills in their runtime
	 * path macros and adds them through RegistryManager. Entries are written under
	 * HKEY_LOCAL_MACHINE when isCleanup() is true and under HKEY_CURRENT_USER otherwise.
	 */
	public void createRegistryEntries(InstallListener listener, int progressBarSize, int current) {
		
        LOG.info("Creating registry entries");
        
        String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_REGENTRIES_PROGRESS_BAR_MSG, true);
        listener.logMessage(ProgressStep.RunFinalizingTasks, progressBarSize,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, current, msg);
        
        boolean managedInstall = isCleanup();
        boolean createAssoc = isCleanupEnabled();

        String hKey = RegistryEntry.HKeyType.HKEY_LOCAL_MACHINE.name();
        if (!managedInstall) {
            hKey = RegistryEntry.HKeyType.HKEY_CURRENT_USER.name();
        }

        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        Set<RegistryEntry> entries = new HashSet<RegistryEntry>();
        for (com.ellarel.installer.data.Module m : installer.getModulesToInstall()) {

            String destinationPath = m.isStandalone() ? resolveInstalledPath(m, getDestinationPath()) : getDestinationPath();
            String destRoot = m.isStandalone() ? getRecordPath(m, destinationPath) : getInstallRoot();

            Set<RegistryEntry> regEntries = m.getRegistryEntriesForPlatform(RuntimeUtilities.getInstallPlatform());
            for (RegistryEntry re : regEntries) {
                // File association entries are skipped when isCleanupEnabled() is false.
                if (re.getHkey() != null && re.getHkey().equalsIgnoreCase(RegistryEntry.HKeyType.FileAssoc.name()) && !createAssoc) {
                    // don't create file associations unless they were enabled
                    LOG.debug("Skipping file association registry entry:" + re.toString());
                } else {
                    // Entries without a key and enabled file associations are reassigned in place
                    // to the chosen root key.
                    if (re.getHkey() == null || re.getHkey().equalsIgnoreCase(RegistryEntry.HKeyType.FileAssoc.name())) {
                        re.setHkey(hKey);
                    }
                    // Macros are resolved against the module's own root and paths, which for
                    // standalone modules are their installed and record paths.
                    re.replaceRuntimeMacros(destRoot, destinationPath, m.getAbsoluteDestinationPath(new File(destinationPath)).getAbsolutePath(), getInstallRoot());
                    entries.add(re);
                }
                // Every entry of a non-standalone module is tracked, including skipped ones, so
                // removeSystemEntries covers all of them.
                if (!m.isStandalone()) nonStandaloneRegistryEntries.add(re);
            }
        }

        RegistryManager.getInstance().addEntries(entries);

		listener.logMessageWithResult(ProgressStep.RunFinalizingTasks, CallbackResult.OK, progressBarSize,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, --current, msg);
       	
	}

	@Override
	public void removeSystemEntries() {
        RegistryManager.getInstance().deleteEntries(nonStandaloneRegistryEntries);		
	}

	/**
	 * Chooses the finish message by the installed features and the operating system; the first
	 * matching branch wins, and only the first inserts the destination and version.
	 */
	@Override
	public String getInstallerName() {
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);
        String name = "";
        if (installer.hasVersal() && installer.hasVitis() && RuntimeUtilities.IS_LINUX) {
            name = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Install_VERSAL, true,
                    getDestinationPath(), InstallerFactory.getInstance(null).getVersion2());
        } else if(installer.hasVivadoSysgen() && RuntimeUtilities.IS_LINUX) {
            name = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Install_LIN_XDF, true);
        } else if (installer.hasPetalinux()) {
            name = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Install_PETALINUX, true);
        } else {
            name = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG, true);
        }
        return name;
	}

    /**
     * Copies the config file from the installer root to the same relative path under the install
     * root when it exists, replacing any existing copy; failures are logged at debug level.
     */
    protected void copyXicConfig() {
        File f = new File(InstallerBaseAPI.getInstallerRootDir());
        File configFile = new File(f, InstallConsts.xicConfigPath);
        if (configFile.exists()) {
            File target = new File(getInstallRoot());
            File targetFile = new File(target, InstallConsts.xicConfigPath);
            try {
                Files.copy(configFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                LOG.debug("Unable to copy xic config file." + ex);
            }
        } else {
            LOG.debug("No xic config file found under " + configFile.toPath().toString());
        }
    }


    /**
     * Helper class used to create symlinks listed in the modulesets.
     */
    private static class SymlinkHelper {
        private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.workflow.SymlinkHelper");
        /**
         * Shared across the recursive passes of createLinks, so each link gets at most five
         * attempts: the first pass plus four retries, counting 4 down to 0.
         */
        private int retryCount = 4;
        private final SymlinkContainer container;
        private final File destDir;

        private SymlinkHelper(SymlinkContainer container, File destDir) {
            this.container = container;
            this.destDir = destDir;
        }

        private void createAll() {
            createLinks(container.getSymlinks());
        }

        /**
         * Create all symlinks listed. Retry 4 times before replacing the symlink with a copy.
         */
        private void createLinks(Set<SymlinkDescriptor> srcLinks) {
            Set<SymlinkDescriptor> retries = new HashSet<>();
            Set<SymlinkDescriptor> copies = new HashSet<>();
            // Each descriptor's source becomes the link location under destDir and its target the
            // path the link points to.
            for (SymlinkDescriptor relPath : srcLinks) {

                String msg;
                File linkFrom = new File(destDir, relPath.getSource());
                File linkTo = new File(destDir, relPath.getTarget());
                try {
                    // Deleting first keeps createSymbolicLink from failing on an existing file at
                    // the link location.
                    linkFrom.delete();
                    if (!linkFrom.getParentFile().exists()) {
                        linkFrom.getParentFile().mkdirs();
                    }
                    Files.createSymbolicLink(linkFrom.toPath(), linkTo.toPath());
                } catch (Throwable ex) {

                    // A failure adds the link to the retry set while attempts remain; once
                    // retryCount reaches 0 it goes to the copy set.
                    if (retryCount > 0) {
                        msg = "Unexpected error while creating symlink: " + relPath + ", will try again, (" + retryCount + ")";
                        LOG.debug(msg, ex);
                        retries.add(relPath);
                    } else {
                        msg = "Unexpected error while creating symlink: " + relPath + ", will copy instead";
                        LOG.debug(msg, ex);
                        copies.add(relPath);
                    }
                }
            }
            // Only the failed links are retried, and each pass uses one retry.
            if (retryCount > 0 && !retries.isEmpty()) {
                --retryCount;
                createLinks(retries);
            }
            // Example: a link failing every time fails in five passes; in the fifth retryCount is
            // 0, so it is copied.
            if (retryCount <= 0 && !copies.isEmpty()) {
                copyFallback(copies);
            }
        }

        private void copyFallback(Set<SymlinkDescriptor> copies) {
            for (SymlinkDescriptor relPath : copies) {
                try {
                    File linkFrom = new File(destDir, relPath.getSource());
                    File linkTo = new File(destDir, relPath.getTarget());
                    // The fallback copies the target file's contents to the link location,
                    // replacing whatever is there.
                    Files.copy(linkTo.toPath(), linkFrom.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    String msg = "Unable to create symbolic link nor copy the :" + relPath + ", under: " + this.destDir;
                    LOG.error(msg);
                    LOG.debug(msg, ex);
                }
            }
        }        
    } 
    
	
    /**
     * Writes a JSON object mapping each destination directory to the array of ".xz" archive names
     * extracted there, for example {"dir": ["a.xz"]}. The file goes under the ".xinstall" folder
     * of the selected install directory and replaces any earlier content; an IOException reaches
     * extractArchiveSet, which then reports failure.
     */
    private void saveArchiveRecord(Map<String, Set<String>> archiveContent) throws IOException {
        JSONObject obj = new JSONObject();
        for (String key : archiveContent.keySet()) {
            JSONArray ary = new JSONArray();
            for (String val : archiveContent.get(key)) {
                ary.add(val);
            }
            obj.put(key, ary);
        }

        String inst = InstallerFactory.getInstance(null).getSelectedInstallDir();
        String archiveFile = inst +  File.separator + ".xinstall" + File.separator + ".archive_content_src.txt";
        LOG.debug("JSON file " + archiveFile);
        try (FileWriter fileWriter = new FileWriter(archiveFile)) {
            fileWriter.write(obj.toJSONString());
            fileWriter.flush();
            fileWriter.close();
        }
    }    


}
