/*
 * Base class for installer workflows. It holds the install path, install root, download directory
 * and option flags, and it drives one run. runWorkflow calls the subclass's install and then
 * cleanup. cleanup deletes downloads, calls the subclass uninstall hooks, removes every path in
 * pathsToDelete and reports the final status. The class also writes installation, standalone and
 * download records with matching registry entries, runs platform scripts with a retry prompt, and
 * creates shortcuts after resolving install-path and platform tokens. executeScripts fills
 * executedScripts and createShortcut creates shortcutManager, and saveInstallationRecord reads
 * both, so scripts and shortcuts must come before the record is saved.
 */
package app.workflow;

import static com.ellarel.installer.data.LocaleManager.getLocalizedString;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLEANING_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLEANING_TITLE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CREATE_SHORTCUT_PROGRESS_BAR_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_TITLE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.INVALID_CHARS_IN_DEST;
import static com.ellarel.installer.data.StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_MSG_RETRY;
import static com.ellarel.installer.data.StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_TITLE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.UNINSTALL_PROGRESS_FILE_COMPLETED_MSG;
import static com.ellarel.installer.data.StaticLanguageBundleKey.UNINSTALL_PROGRESS_FILE_DELETION_MSG;

import context.PayloadLocation;
import context.WorkflowContext;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallConsts.ResultStatus;
import com.ellarel.installer.api.InstallConsts.Token;
import com.ellarel.installer.api.InstallerApi;
import com.ellarel.installer.api.InstallerContext;
import com.ellarel.installer.api.ProgressReporter;
import com.ellarel.installer.api.ProgressReporter.Level;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.postInst.ExecutedScript;
import com.ellarel.installer.data.postInst.InstallRecordStore;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.swig.InstalledEditionInfo;

import exceptions.ShortcutException;

import installer.runtime.FileUtilities;
import installer.runtime.LogFactory;
import installer.runtime.ProcessResult;
import installer.runtime.ProgressTask;
import installer.runtime.RuntimeUtilities;
import installer.runtime.RuntimeUtilities.Setting;
import installer.runtime.ScriptException;
import installer.runtime.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import steps.Steps;

import registry.RegistryManager;

import shortcuts.ShortcutManager;

import validation.DiskSpaceResult;
import validation.PathUtils;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the install itself, directory deletion, the uninstall hooks, step running,
 * archive sizing and the file and archive selections. The shared bookkeeping lives here.
 */
public abstract class BaseWorkflow {
    /**
     * The logger uses a fixed category string, so its log configuration does not follow this
     * class's name or package.
     */
    private static final Logger LOG = LogFactory.getLogger("com.ellarel.installer.workflow.Workflow");

    /**
     * Only validateInstallPath sets this field. It holds the accepted path, or null after a failed
     * validation. Record, registry and shortcut code all resolve module locations from it.
     */
    private String installPath;

    /**
     * Stays null until setInstallRoot is called. getInstallationRecordPath returns it, so the
     * product record and its registry entry are written against this value.
     */
    private String installRoot = null;

    /**
     * When null, getDownloadDir falls back to the context's default download directory.
     */
    protected String downloadDirOverride;

    /**
     * saveInstallationRecord reads the ref key and name of this package once a non-standalone
     * module is installed, so it must be set before that call.
     */
    private com.ellarel.installer.data.Package currentPackage;

    /**
     * Fixed at construction. Upgrade keeps the record's version and skips installer-level
     * shortcuts, and NetworkInstall passes shortcut icon paths through mapPath.
     */
    private final InstallType installType;

    /**
     * Captured once from getInstallPlatform. Most methods below query getInstallPlatform again
     * instead of reading this field.
     */
    private final Platform platform;

    protected WorkflowContext context;

    /**
     * Stays null until createShortcut first fetches the singleton, unless a subclass assigns it
     * earlier. Record saving copies installed shortcuts only when it is non-null, so shortcuts
     * should be created before the records are saved.
     */
    protected ShortcutManager shortcutManager = null;

    /**
     * May be null. cleanup then runs the cleaning inline, and cleanDownloads skips the final
     * finish report.
     */
    protected ProgressReporter progressReporter;

    /**
     * Starts as OK. cleanDownloads switches it to UninstallIncomplete when any path fails to
     * delete, and it is the status handed to the progress reporter's finish call.
     */
    protected ResultStatus status = InstallConsts.ResultStatus.OK;

    // The workflow is active until terminated
    protected volatile boolean active = true;

    /**
     * Ref keys of the two license-manager shortcuts. getShortcutCommand matches them
     * case-insensitively to build the launch command stored in each registry entry.
     */
    private static final String LICENSE_MANAGER_WIN_SHORTCUT = "LicenseManagerSCs_ManageEllarelLicenses_WIN_SHORTCUT";
    private static final String LICENSE_MANAGER_LIN_SHORTCUT = "LicenseManagerSCs_ManageEllarelLicenses_LIN_SHORTCUT";

    /**
     * Flag to indicate when downloaded files should be removed.
     */
    private boolean deleteDownloads = false;

    /**
     * Defaults to true. In this class only its getter and setter touch it; the same holds for the
     * program group and registry flags below.
     */
    private boolean shortcutsEnabled = true;

    private boolean programGroupEnabled = true;

    /**
     * Caches the default program group. getDefaultProgramGroup fills it on first use,
     * setProgramGroup overrides it, and setting it back to null makes the localized default get
     * computed again.
     */
    private String programGroupFolder = null;

    private boolean registryEnabled = true;

    /**
     * The files and directories removeFiles deletes. Subclasses fill it, and each entry is removed
     * recursively.
     */
    protected List<String> pathsToDelete = new ArrayList<String>();

    /**
     * Filled by executeScripts and copied into the product record by saveInstallationRecord. The
     * HashSet drops repeats only as far as the equals and hashCode of ExecutedScript allow.
     */
    protected Set<ExecutedScript> executedScripts;

    /**
     * The executed-scripts set is created here, so executeScripts can add to it before any record
     * exists.
     */
    public BaseWorkflow(InstallType installType) {
        this.installType = installType;
        platform = RuntimeUtilities.getInstallPlatform();
        executedScripts = new HashSet<ExecutedScript>();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * cleanup runs on the same thread right after install returns. If install throws, cleanup is
     * not reached, because there is no finally block. An inactive workflow does nothing.
     */
    public void runWorkflow() {
        if (isActive()) {
            install();

            cleanup();
        }
    }

    protected abstract String getDisplayName();

    public abstract void install();

    /**
     * Deletes each path in pathsToDelete depth-first. Files are deleted as they are visited, and a
     * directory is deleted only after its contents. Every path that could not be removed goes into
     * the returned set, which is empty when everything was deleted. Progress is reported once per
     * entry as a count of entries remaining, then a completion report with 0 follows.
     */
    protected Set<String> removeFiles(ProgressReporter progressReporter, String installRoot) {
        LOG.debug("Removing files...");

        int maxProgress = pathsToDelete.size();

        // The loop iterates a copy, so pathsToDelete can change without disturbing it.
        List<String> allPaths = new ArrayList<String>(pathsToDelete);
        // Declared final so the anonymous visitor below can add failures to it.
        final Set<String> failed = new HashSet<String>();

        int numDeleted = 0;
        for (String fileOrFolder : allPaths) {
            try {
                File fileOrDir = new File(fileOrFolder);
                // A path that does not exist is skipped without counting as a failure, but it
                // still advances the progress count.
                if (fileOrDir.exists()) {
                    LOG.debug("Deleting directory " + fileOrDir.toString());
                    // walkFileTree also accepts a plain file. It then calls visitFile once for
                    // that file, so single files and whole trees take the same route.
                    Files.walkFileTree(fileOrDir.toPath(), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            return visitFileEntry(file, attrs);
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                            return postVisitEntry(dir, e);
                        }

                        // Both visit callbacks return CONTINUE even on failure, so one undeletable
                        // entry does not stop the rest of the tree from being processed.
                        public FileVisitResult visitFileEntry(Path file, BasicFileAttributes attrs) throws IOException {
                            File delFile = file.toFile();
                            // The cleanup helpers in bin are left in place; don't attempt to delete those now.
                            if (file.getParent().toFile().getName().equals("bin")
                                    && (delFile.getName().equals("_xInstallerCleanup.exe") || delFile.getName()
                                            .equals("xsetup.bat"))) {
                                // Skipped files stay on disk, so their bin directory is not empty.
                                // Its delete in postVisitEntry then fails and records bin, and in
                                // turn its parents, in failed.
                                return FileVisitResult.CONTINUE;
                            }
                            try {
                                Files.delete(file);
                            } catch (IOException e) {
                                try {
                                    // The second attempt clears the read-only flag first, because
                                    // a read-only file can refuse deletion. Throwable is caught,
                                    // so any error on this retry only records the file as failed.
                                    file.toFile().setWritable(true);
                                    Files.delete(file);
                                } catch (Throwable TError) {
                                    LOG.debug("Could not delete " + file + ". " + e.getMessage());
                                    failed.add(file.toString());
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        // When e is null, all children were visited, so the directory should be
                        // empty and can be deleted. A non-null e means listing the directory
                        // failed partway.
                        public FileVisitResult postVisitEntry(Path dir, IOException e) throws IOException {
                            if (e == null) {
                                try {
                                    Files.delete(dir);
                                } catch (IOException e1) {
                                    LOG.debug("Could not delete " + dir + ". " + e1.getMessage());
                                    failed.add(dir.toString());
                                }
                            } else {
                                // directory iteration failed; record the directory as not deleted
                                LOG.debug("Did not delete " + dir + ", an error occured deleting its content." + e.getMessage());
                                failed.add(dir.toString());
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
                }
            } catch (IOException e) {
                // This catch takes errors thrown by walkFileTree itself, such as a failure to open
                // the starting path. The top-level path is then recorded as failed.
                LOG.debug("Could not delete base directory " + fileOrFolder + ". " + e.getMessage());
                failed.add(fileOrFolder);
            }

            String fileOrdDirName = fileOrFolder.toString();

            // Long names are shortened for the progress text to 39 characters plus "...". A
            // 50-character path is shown as 42 characters.
            if (fileOrdDirName.length() > 40) {
                fileOrdDirName = fileOrdDirName.substring(0, 39) + "...";
            }

            numDeleted++;

            // The value reported is the count still left. With 4 paths the reports carry 3, 2, 1
            // and then 0.
            progressReporter.report(InstallConsts.ProgressStep.UninstallFiles, maxProgress,
                    UNINSTALL_PROGRESS_FILE_DELETION_MSG, maxProgress - (numDeleted), fileOrdDirName);
        }

        // Runs after every path has been tried, so parents emptied by the deletions above can be
        // removed as well.
        removeEmptyInstallDirs();

        progressReporter.report(InstallConsts.ProgressStep.UninstallFiles, maxProgress,
                UNINSTALL_PROGRESS_FILE_COMPLETED_MSG, 0);

        return failed;

    }

    /**
     * Remove the empty parent directories, up to the installation root, of the recorded install paths that no longer
     * exist.
     **/
    protected void removeEmptyInstallDirs() {
        // The recorded paths are copied into a new HashSet, so adding the xinstall directory does
        // not change the record's own collection, and duplicates are tried once. For each recorded
        // path that is gone, empty parents are removed from its parent directory upward, limited
        // by the installation root.
        String installationRootStr = InstallerContext.getInstance().getInstallRecord().getInstallationRoot();
        Set<String> installPaths = new HashSet<String>(InstallerContext.getInstance().getInstallRecord()
                .getInstallPaths());
        installPaths.add(InstallerContext.getInstance().getInstallRecord().getxInstallDir());

        for (String path : installPaths) {
            File file = new File(path);
            if (!file.exists()) {
                FileUtilities.removeEmptyParents(file.getParentFile(), installationRootStr);
            }
        }
    }

    protected void cleanup() {
        // ask the user before removing the downloads when required
        final boolean removeDownloads;
        // The answer is taken here, before the progress task starts, so the question is asked on
        // the calling thread. When no prompt is wanted, downloads are removed by default.
        if (InstallerContext.getInstance().shouldPromptDeleteDownloads()) {
            removeDownloads = InstallerContext.getInstance().askConfirmation(DELETE_DOWNLOAD_DIR_TITLE,
                    DELETE_DOWNLOAD_DIR_MSG);
        } else {
            removeDownloads = true;
        }

        // With a reporter, cleaning runs as a task with a localized title and message. Without
        // one, it runs inline on this thread.
        if (progressReporter != null) {
            ProgressTask task = new ProgressTask() {
                @Override
                public void run() {
                    cleanDownloads(removeDownloads);
                }

                @Override
                public String getTitle() {
                    return getLocalizedString(CLEANING_TITLE, true);
                }

                @Override
                public String getMessage() {
                    return getLocalizedString(CLEANING_MSG, true);
                }
            };
            progressReporter.runTask(task);
        } else {
            cleanDownloads(removeDownloads);
        }
    }

    protected void cleanDownloads(boolean removeDownloads) {

        InstallationRecord record = InstallerContext.getInstance().getInstallRecord();
        // All three conditions must hold. The record must list a download directory,
        // getDownloadDir must resolve to one, and removal must be allowed. The directory deleted
        // is the one from getDownloadDir (the override or the context default), not the path
        // stored in the record.
        if (record.getDownloadDir() != null && getDownloadDir() != null && removeDownloads) {
            File downloadDir = new File(getDownloadDir());

            if (downloadDir.exists()) {
                LOG.debug("Need to delete downloaded files: " + downloadDir);
                // Normalizing removes "." and ".." segments, so deleteDirectory receives a plain
                // absolute path.
                deleteDirectory(downloadDir.toPath().normalize().toFile().getAbsolutePath());
            }
        }

        // The hooks run whether or not the downloads were removed. Only applyDeleteDownloads is
        // told which choice was made.
        applyDeleteDownloads(removeDownloads);

        // prepareUninstall and then finishUninstall run before removeFiles copies pathsToDelete,
        // so any entries these hooks add are deleted in the same pass.
        prepareUninstall();

        finishUninstall();

        // remove the installed files
        Set<String> failedRemovals = removeFiles(progressReporter, record.getInstallationRoot());
        // A single failed path is enough to mark the whole uninstall as incomplete.
        if (!failedRemovals.isEmpty()) {
            status = InstallConsts.ResultStatus.UninstallIncomplete;
        }

        if (progressReporter != null) {
            // send out a progressEvent reaching max
            progressReporter.finish(getInstallType(), status);
        }

    }

    /**
     * Receives the normalized absolute path of the download directory from cleanDownloads.
     */
    public abstract void deleteDirectory(String path);

    /**
     * Called with the user's choice, or true when no prompt was required.
     */
    public abstract void applyDeleteDownloads(boolean removeDownloads);

    public abstract void prepareUninstall();

    public abstract void finishUninstall();

    public abstract void runSteps(ProgressReporter reporter, Steps steps);

    /**
     * Called by validateInstallPath only after the path check passes. Its free space, required
     * space and writable values are then overwritten with the values from the path check and the
     * caller.
     */
    public abstract DiskSpaceResult createArchive(String installPath);

    /**
     * Checks the path first, including for invalid destination characters. A valid path is then
     * sized by createArchive, and the archive result keeps the free space and writable flag from
     * the check plus the caller's requiredSpace. For example, if the check passes with space to
     * spare but createArchive reports an invalid result, the method returns that result and
     * installPath becomes null.
     */
    public DiskSpaceResult validateInstallPath(String path, long requiredSpace, String parentExceptionMsg) {

        DiskSpaceResult result = PathUtils.checkPath(path, parentExceptionMsg, requiredSpace,
                INVALID_CHARS_IN_DEST);

        // perform additional checks only if the install path is valid
        if (result.isValid()) {
            // this check resets freeSpace and writable - preserve it.
            long freeSpace = result.getFreeSpace();
            // createArchive returns a new result, so these values must be read from the check's
            // result before it is replaced.
            boolean isWritable = result.isWritable();
            // fill out the permissions and required space members.
            result = createArchive(path);

            // copy the save values
            result.setFreeSpace(freeSpace);
            result.setRequiredSpace(requiredSpace);
            result.setWritable(isWritable);
        }

        // A failed validation also clears a path accepted earlier, so getInstallPath never keeps a
        // path that has since failed.
        if (!result.isValid()) {
            installPath = null;
        } else {
            installPath = path;
        }

        return result;
    }

    public String getInstallPath() {
        return installPath;
    }

    /**
     * A standalone module is placed relative to the location where the registry says it is already
     * installed, when that location still exists. Any other module is placed relative to
     * installPath.
     */
    public File resolveModuleDestination(String installPath, Module<?> module) {
        File destFile;
        if (module.isStandalone()) {
            File installDir = new File(resolveInstalledPath(module, installPath));
            destFile = module.getAbsoluteDestinationPath(installDir);
        } else {
            destFile = module.getAbsoluteDestinationPath(new File(installPath));
        }

        return destFile;
    }

    /**
     * Returns the registry's installed path only when an edition for the module's ref key exists,
     * its path is non-null, and that path joined with the module's destination directory exists on
     * disk. Otherwise the given installPath is returned unchanged. For example, a registry path of
     * /opt/tools with destination mod is used only if /opt/tools/mod exists.
     */
    public String resolveInstalledPath(Module<?> module, String installPath) {
        // see if the module to install is already installed. If so, we'll use that location as the installed path.

        InstalledEditionInfo installedEditionInfo = RegistryManager.getInstance().getInstalledEdition(
                module.getRefKey());

        if (installedEditionInfo != null) {
            String installedPath = installedEditionInfo.getInstalledPath();
            // File accepts a null parent string and treats it as absent, so this line is safe
            // before the null check below.
            File installedDir = new File(installedPath, module.getDestinationDirectory());

            // validate that the install directory is really there.
            if (installedPath != null && installedDir.exists()) {
                installPath = installedPath;
            }
        }

        return installPath;
    }

    public void setDeleteDownloads(boolean deleteDownloads) {
        this.deleteDownloads = deleteDownloads;
    }

    public boolean isDeleteDownloads() {
        return deleteDownloads;
    }

    public void setShortcutsEnabled(boolean shortcutsEnabled) {
        this.shortcutsEnabled = shortcutsEnabled;
    }

    public boolean isShortcutsEnabled() {
        return shortcutsEnabled;
    }

    public void setRegistryEnabled(boolean registryEnabled) {
        this.registryEnabled = registryEnabled;
    }

    public boolean isRegistryEnabled() {
        return registryEnabled;
    }

    public void setProgramGroupEnabled(boolean programGroupEnabled) {
        this.programGroupEnabled = programGroupEnabled;
    }

    public boolean isProgramGroupEnabled() {
        return programGroupEnabled;
    }

    /**
     * The platform suffix is _LIN for LIN32 and LIN64 and _WIN for every other platform. It
     * produces keys such as DEFAULT_PROGRAM_FOLDER_LIN. The localized result is cached in
     * programGroupFolder, so later calls and setProgramGroup share one value.
     */
    public String getDefaultProgramGroup() {
        if (programGroupFolder == null) {
            String platformKey = "_WIN";
            switch (RuntimeUtilities.getInstallPlatform()) {
            case LIN32:
            case LIN64:
                platformKey = "_LIN";
                break;
            }

            programGroupFolder = getLocalizedString(
                    new DynamicLanguageBundleKey("DEFAULT_PROGRAM_FOLDER" + platformKey), true);
        }

        return programGroupFolder;
    }

    /**
     * An existing installation's program group from the registry takes priority. When there is no
     * installed edition, or it has no folder, the default program group is used.
     */
    public String getProgramGroupFolder(Module<?> module) {
        String programGroup = null;

        InstalledEditionInfo installedEditionInfo = RegistryManager.getInstance().getInstalledEdition(
                module.getRefKey());

        if (installedEditionInfo != null) {
            programGroup = installedEditionInfo.getProgGroupFolder();

            if (programGroup != null) {
                return programGroup;
            }
        }

        return getDefaultProgramGroup();
    }

    public void setProgramGroup(String programGroup) {
        this.programGroupFolder = programGroup;
    }

    /**
     * Passing null removes the override, and getDownloadDir then returns the context default
     * again.
     */
    public void setDownloadDir(String downloadDir) {
        this.downloadDirOverride = downloadDir;
    }

    public String getDownloadDir() {
        if (downloadDirOverride == null) {
            return InstallerContext.getInstance().getDefaultDownloadDir();
        }

        return downloadDirOverride;
    }

    public com.ellarel.installer.data.Package getPackage() {
        return currentPackage;
    }

    public void setPackage(com.ellarel.installer.data.Package currentPackage) {
        this.currentPackage = currentPackage;
    }

    public InstallType getInstallType() {
        return installType;
    }

    public Platform getPlatform() {
        return platform;
    }

    /**
     * A new PayloadLocation is built on every call from the context's current payload path.
     */
    protected PayloadLocation getPayloadLocation() {
        return new PayloadLocation("PAYLOAD_LOCATION", InstallerContext.getInstance().getPayloadPath());
    }

    public abstract Set<SelectedFile> getSelectedFiles(String regKey);

    // Return all archives
    public abstract Set<Archive> getArchives();

    /**
     * Save the installation record for the product, and separate records for standalone modules.
     */
    protected void saveInstallationRecord() {

        // The record starts from the context's current installation record. It is filled in place
        // and saved only at the end, and only when a non-standalone module is present.
        InstallationRecord record = InstallerContext.getInstance().getInstallRecord();
        record.setInstalledPackage(InstallerContext.getInstance().getInstallation().getRefKey());

        // do not overwrite the version when upgrading
        if (!this.getInstallType().equals(InstallConsts.InstallType.Upgrade)) {
            record.setVersion(InstallerContext.getInstance().getProductVersion());
        }

        // Every script run so far is added, so executeScripts must run before this method for its
        // scripts to be recorded.
        for (ExecutedScript e : executedScripts) {
            record.addScript(e);
        }

        boolean foundProductModule = false;
        // add module refkeys 2 install paths
        List<Module<?>> modulesThatNeedsStrig = InstallerContext.getInstance().getModulesWithDestinations();

        // Each standalone module gets its own registry entry and record and is also listed by name
        // in the product record. The other modules are merged into the product record together
        // with their registry entries, shortcuts and, where needed, destination paths.
        for (Module<?> module : InstallerContext.getInstance().getModulesToInstall()) {
            if (module.isStandalone()) {
                String recordPath = getRecordPath(module, getInstallPath());
                // registerInstallation returns null when registry work is skipped for this
                // platform or setting. That null is then stored as the standalone record's
                // registry key.
                String installRegKey = registerInstallation(recordPath,
                        resolveInstalledPath(module, getInstallPath()), module.getRefKey(), module
                        .getName(), module.getInstallSize(), module.isStandalone());
                // saveStandaloneRecord also removes this module's shortcuts from the product
                // record, so each shortcut ends up in one record only.
                saveStandaloneRecord(module, record, installRegKey);

                LOG.debug("Done saving the installation record for standalone Module<?>  "
                        + StringUtils.stripHtml(module.getName()) + " in " + recordPath);
                // add the installed standalone modules
                record.getInstalledModules().put(module.getRefKey(), module.getNameNoHtml());
            } else {
                foundProductModule = true;
                String cleanName = StringUtils.stripHtml(module.getName());
                // add the installed modules
                record.getInstalledModules().put(module.getRefKey(), cleanName);
                record.getRegistryEntries().addAll(
                        module.getRegistryEntriesForPlatform(RuntimeUtilities.getInstallPlatform(), true));

                LOG.debug("Done saving the installation record for none standalone Module<?>  "
                        + StringUtils.stripHtml(module.getName()));

                // we need to handle the case when a modules are added to existing
                // products.
                if ((shortcutManager != null)
                        && (shortcutManager.getInstalledShortcuts(module.getRefKey()) != null)) {
                    // Both checks are needed: the manager may not exist yet, and it may hold no
                    // shortcuts for this module.
                    record.getInstalledShortcuts().addAll(shortcutManager.getInstalledShortcuts(module.getRefKey()));
                }

                // keep full destination paths of modules that have them
                if (modulesThatNeedsStrig.contains(module)) {
                    record.getInstallPaths().add(
                            module.getAbsoluteDestinationPath(new File(getInstallPath())).getAbsolutePath());
                }
            }
        }

        // Only when a product module was installed is the product record saved and its registry
        // entry created. A run with only standalone modules leaves the product record unsaved
        // here.
        if (foundProductModule == true) {
            String regInstallPath = getInstallRoot();
            // The install root serves as both the registry entry path and the package path, and
            // the install path is used for uninstalling. The size comes from the context for the
            // install path.
            record.setInstallRegKey(createRegistryEntry(regInstallPath, getInstallRoot(),
                    getInstallPath(), InstallerContext.getInstance().getInstallSize(getInstallPath()), getPackage()
                    .getRefKey(), getPackage().getName(), false));
            InstallRecordStore.saveRecord(record, getInstallationRecordPath());
            LOG.debug("Done saving the installation record in " + getInstallationRecordPath());
        }
    }

    protected void saveDownloadRecord() {

        // The product record at the install root is the source by default. When it does not exist,
        // each standalone module in turn replaces the choice, so the last standalone module in the
        // list supplies the record file.
        File installRecordFile = new File(InstallRecordStore.getRecordFile(getInstallationRecordPath()));

        if (!installRecordFile.exists()) {
            for (Module<?> module : InstallerContext.getInstance().getModulesToInstall()) {
                if (module.isStandalone()) {
                    String recordPath = getRecordPath(module, getInstallPath());
                    installRecordFile = new File(InstallRecordStore.getRecordFile(recordPath));
                }

            }
        }

        String installRecordPath = InstallRecordStore.getDownloadRecordPath(getDownloadDir());

        // The loaded record is given the current installation's ref key, then saved as a download
        // record under the download directory, so the download directory carries its own copy.
        InstallationRecord record = InstallRecordStore.loadRecord(installRecordFile);
        record.setInstalledPackage(InstallerContext.getInstance().getInstallation().getRefKey());
        InstallRecordStore.saveDownloadRecord(record, installRecordPath);

        LOG.debug("Done saving the download record: " + installRecordPath);
    }

    /**
     * Subclasses may override where the product record is kept. By default it is the install root.
     */
    protected String getInstallationRecordPath() {
        return getInstallRoot();
    }

    /**
     * Runs only when the running platform equals the install platform and the
     * NoInstallRegistryCreation setting is absent; otherwise it returns null. With no installed
     * edition, a new entry is created. An edition at the same uninstall path is updated in place
     * with the current product and image versions, and its entry name is kept. An edition
     * elsewhere is removed and replaced. For example, an old entry at /old with a new path /new is
     * deleted before the new one is created.
     */
    private String registerInstallation(String regEntryInstallPath, String uninstallPath, String refKey, String name,
            long size, boolean isStandalone) {
        String returnStr = null;

        if (RuntimeUtilities.platform == RuntimeUtilities.getInstallPlatform()
                && RuntimeUtilities.getSettingValue(Setting.NoInstallRegistryCreation) == null) {
            InstalledEditionInfo installedEditionInfo = RegistryManager.getInstance().getInstalledEdition(refKey);

            if (installedEditionInfo == null) {
                returnStr = createRegistryEntry(regEntryInstallPath, regEntryInstallPath, uninstallPath, size,
                        refKey, name, isStandalone);
            } else {

                if (installedEditionInfo.getInstalledPath() != null
                        && installedEditionInfo.getInstalledPath().equals(uninstallPath)) {
                    // Update registry entry
                    RegistryManager.getInstance().updateEntry(regEntryInstallPath,
                            InstallerContext.getInstance().getProductVersion(),
                            InstallerContext.getInstance().getImage().getImageVersion());
                    returnStr = installedEditionInfo.getRegEntryName();
                } else {
                    RegistryManager.getInstance().removeEntry(installedEditionInfo.getRegEntryName());
                    returnStr = createRegistryEntry(regEntryInstallPath, regEntryInstallPath, uninstallPath, size,
                            refKey, name, isStandalone);
                }
            }
        } else {
            LOG.debug("Will not update registries for: " + RuntimeUtilities.getInstallPlatform() + " on "
                    + RuntimeUtilities.platform);
        }

        return returnStr;
    }

    /**
     * Builds the uninstall command from the xsetup launcher in the entry's install directory:
     * xsetup.exe on Windows, plain xsetup elsewhere. It appends " -Uninstall" and any extra
     * arguments, so a Windows install at C:\X gives "C:\X\xsetup.exe -Uninstall". The quiet
     * uninstall string always names xsetup.exe. It returns the registry entry name, or null when
     * the platform or setting gates skip the work or the manager returns none.
     */
    protected String createRegistryEntry(String regEntryInstallPath, String regPackageInstallPath, String uninstallPath,
            long size, String refKey, String name, boolean isStandalone) {

        if (RuntimeUtilities.platform == RuntimeUtilities.getInstallPlatform()
                && RuntimeUtilities.getSettingValue(Setting.NoInstallRegistryCreation) == null) {
            File installDir = new File(regEntryInstallPath);
            File uninstallFile;
            if (RuntimeUtilities.isWindows) {
                uninstallFile = new File(installDir, "xsetup.exe");
            } else {
                uninstallFile = new File(installDir, "xsetup");
            }

            String uninstallString = uninstallFile.toPath().normalize().toFile().getAbsolutePath() + " -Uninstall"
                    + getExtraUninstallArgs();

            String quietUninstallString = new File(regEntryInstallPath, "xsetup.exe").getAbsolutePath();
            // The license-manager launch command is stored with the entry. It is an empty string
            // when the package has no such shortcut.
            String launchVLMString = getShortcutCommand(refKey);
            LOG.debug("LaunchVlmString is " + launchVLMString);

            // The cast keeps only the low 32 bits of size, so a size above Integer.MAX_VALUE does
            // not reach the registry unchanged.
            String returnStr = RegistryManager.getInstance().createEntry((int) size, refKey,
                    StringUtils.stripHtml(name),
                    InstallerContext.getInstance().getProductVersion(),
                    InstallerContext.getInstance().getImage().getImageVersion(), uninstallString,
                    quietUninstallString, regPackageInstallPath, uninstallPath,
                    InstallerContext.getInstance().getRegistrySettings(), isStandalone, launchVLMString);

            if (returnStr != null) {
                return returnStr;
            }
        } else {
            LOG.debug("Will not update registries for: " + RuntimeUtilities.getInstallPlatform() + " on "
                    + RuntimeUtilities.platform);
        }

        return null;

    }

    /**
     * Finds the package by ref key and returns the command of the first license-manager shortcut
     * that targets the install platform. It returns an empty string when the package is unknown or
     * no such shortcut exists. Install-path tokens and the platform name are resolved in both the
     * target and the arguments.
     */
    public String getShortcutCommand(String srcRefKey) {
        String shortCutCommand = "";

        com.ellarel.installer.data.Package pkg = InstallerContext.getInstance().getImage().getPkgByRef(srcRefKey);

        if (pkg == null) {
            return shortCutCommand;
        }

        for (Module<?> pkgModule : pkg.getModules2install()) {
            for (Shortcut shortcut : pkgModule.getShortcuts()) {
                Set<Platform> platforms = shortcut.getPlatforms();

                // Both conditions must hold: the shortcut must list the install platform, and its
                // ref key must be one of the two license-manager keys.
                boolean validPlatform = platforms.contains(RuntimeUtilities.getInstallPlatform());
                boolean foundShortcut = shortcut.getRefKey().equalsIgnoreCase(LICENSE_MANAGER_LIN_SHORTCUT)
                        || shortcut.getRefKey().equalsIgnoreCase(LICENSE_MANAGER_WIN_SHORTCUT);

                if (foundShortcut && validPlatform) {
                    // for the above shortcuts, the fields we care about have already been replaced.
                    String target = shortcut.getTarget();
                    String instPath = InstallerApi.getInstallerPath();
                    String installPath = getInstallPath();
                    String installRoot = getInstallRoot();
                    String modulePath = resolveModuleDestination(installPath, pkgModule).getAbsolutePath();

                    target = RuntimeUtilities.replaceInstallPaths(target, instPath, installPath, modulePath,
                            installRoot, false);
                    // The platform directory is detected from the resolved target and then
                    // substituted into both the target and the arguments, so they agree.
                    String platformVal = RuntimeUtilities.findPlatformDirectory(target);
                    target = RuntimeUtilities.replacePlatformName(target, platformVal);

                    String args = null;
                    // if the shortcut has args, need to replace install paths in the args.
                    if (!shortcut.getArgs().isEmpty()) {
                        // Arguments are joined with single spaces and trimmed, so ["-a", "-b"]
                        // becomes "-a -b". When one of them is exactly "-Uninstall", the
                        // workflow's extra uninstall arguments are appended.
                        StringBuilder sb = new StringBuilder();
                        boolean hasUninstall = false;
                        for (String arg : shortcut.getArgs()) {
                            hasUninstall = hasUninstall || "-Uninstall".equals(arg);
                            sb.append(arg).append(" ");
                        }
                        if (hasUninstall) {
                            sb.append(getExtraUninstallArgs());
                        }
                        args = sb.toString().trim();
                    }
                    args = RuntimeUtilities.replaceInstallPaths(args, instPath, installPath, modulePath, installRoot,
                            false);
                    args = RuntimeUtilities.replacePlatformName(args, platformVal);

                    // With no arguments the command is the target alone. Otherwise the target and
                    // arguments are joined by one space.
                    shortCutCommand = (args == null) ? target : target + " " + args;
                    return shortCutCommand;
                }
            }
            if ((shortCutCommand != null) && (!shortCutCommand.isEmpty())) {
                return shortCutCommand;
            }
        }

        return shortCutCommand;
    }

    /**
     * Allow workflows to add additional arguments to the uninstall command.
     */
    protected String getExtraUninstallArgs() {
        // The default adds nothing, so commands end at "-Uninstall" unless a subclass adds more.
        return "";
    }

    /**
     * Reuses the record already stored at the module's record path when there is one. Otherwise it
     * creates a record that copies the product record's version, shortcut options and original
     * image path, and fills it with the registry key, registry entries, module name and
     * destination path. A reused record is not given the new registry key; only its shortcuts and
     * version are updated before it is saved.
     */
    private void saveStandaloneRecord(Module<?> module, InstallationRecord installRecord, String installRegKey) {
        String filePath = resolveInstalledPath(module, getInstallPath());
        String recordPath = getRecordPath(module, getInstallPath());
        String programGroupFolder = getProgramGroupFolder(module);
        InstallationRecord record = InstallRecordStore.getInstance().findRecord(recordPath);

        if (record == null) {
            String pkgRefKey = InstallerContext.getInstance().getImage().getPackageRefKeyForStandaloneProduct(module);
            // The new record is placed at the module's resolved installed path, with the module's
            // own or the default program group.
            record = InstallRecordStore.getInstance().createRecord(installRecord.getVersion(), filePath,
                    programGroupFolder, installRecord.getCreateDesktopShortcuts(),
                    installRecord.getCreateProgramGroupShortcuts(), installRecord.getCreateShortcutsForAllUsers(),
                    pkgRefKey, installRecord.getOrigImagePath(), recordPath);

            record.setInstallRegKey(installRegKey);
            record.getRegistryEntries().addAll(
                    module.getRegistryEntriesForPlatform(RuntimeUtilities.getInstallPlatform(), true));
            // remove the html stuff.
            String cleanName = StringUtils.stripHtml(module.getName());
            record.getInstalledModules().put(module.getRefKey(), cleanName);
            // Add the full destination path
            record.getInstallPaths().add(
                    module.getAbsoluteDestinationPath(new File(filePath)).getAbsolutePath());
        }

        if (shortcutManager != null) {

            // Shortcuts created for this module move from the product record into the standalone
            // record.
            HashSet<Shortcut> installedShortcuts = shortcutManager.getInstalledShortcuts(module.getRefKey());
            // we need to handle the case when a modules are added to existing
            // products.
            record.getInstalledShortcuts().addAll(installedShortcuts);
            // don't want duplicates.
            installRecord.getInstalledShortcuts().removeAll(installedShortcuts);
        }

        // the standalone record takes the product version.
        record.setVersion(installRecord.getVersion());
        // Saved at the module's record path, the same path registerInstallation used as the
        // registry entry location.
        InstallRecordStore.saveRecord(record, recordPath);
    }

    public String getInstallRoot() {
        return installRoot;
    }

    /**
     * Gives the module's installed path followed by .xinstall and the module's destination
     * directory. For example, /opt/app with destination modA gives /opt/app/.xinstall/modA.
     */
    public String getRecordPath(Module<?> module, String string) {
        return resolveInstalledPath(module, string) + File.separator + ".xinstall"
                + File.separator + module.getDestinationDirectory();
    }

    public void setInstallRoot(String InstallRoot) {
        this.installRoot = InstallRoot;
    }

    /**
     * Runs the given scripts in order and reports progress as maxProgress minus preFixProgress
     * minus the number of scripts finished. With 10, 3 and two finished, it reports 5. A failing
     * script marked abortOnFailure offers one retry and throws ScriptException if the retry is
     * declined or fails. Other failures go into failureMessages and the loop continues. Nothing
     * runs when the running platform differs from the install platform.
     */
    protected void executeScripts(ProgressReporter progressReporter, InstallConsts.ProgressStep step, int maxProgress,
            int preFixProgress, List<IDataEltDecorator<Script>> scripts, String instPath, String installPath,
            String modulePath, String installRoot, List<String> failureMessages, String id) throws ScriptException {
        if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
            LOG.info("Will not execute scripts for: " + RuntimeUtilities.getInstallPlatform() + " on "
                    + RuntimeUtilities.platform);
            return;
        }

        int progress = 0;
        // Pre-install scripts get their own progress message. Every other step uses the
        // finalizing-tasks message.
        LanguageBundleKey progressMsg = step == InstallConsts.ProgressStep.RunPreInstallerScripts ? PRE_ISNTALL_SCRIPT_MSG
                : FINALIZING_TASKS_PROGRESS_BAR_MSG;

        for (IDataEltDecorator<Script> scriptDecorator : scripts) {
            Script script = scriptDecorator.getElement();

            String scriptName = script.getNameNoHtml();
            // Long script names are shortened for the progress bar to 39 characters plus "...".
            if (scriptName.length() > 40) {
                scriptName = scriptName.substring(0, 39) + "...";
            }
            // Progress is reported before each script, including scripts skipped for another
            // platform. Those skipped scripts never advance the count.
            progressReporter.reportWithLevel(step, Level.OK, maxProgress, progressMsg,
                    maxProgress - preFixProgress - progress, scriptName);

            // Just running what is needed for the current platform.
            if (script.getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
                // The script is recorded before it runs, so a script that fails still appears in
                // the saved record.
                executedScripts.add(new ExecutedScript(id, scriptDecorator));
                ProcessResult result = executeScript(script, instPath, installPath, modulePath, installRoot);

                // A null result is neither counted nor treated as a failure.
                if (result != null) {
                    if (result.getExitCode() != 0) {
                        String failureMessage = null;

                        // The failure map is keyed by exit code. A match yields "name: mapped
                        // text". When there is no match or the text is blank, the message falls
                        // back to stderr, then stdout, then the script name, skipping blank values
                        // at each step.
                        if (script.getFailureMessageMap().containsKey(new Integer(result.getExitCode()))) {
                            failureMessage = script.getName() + ": "
                                    + script.getFailureMessageMap().get(new Integer(result.getExitCode()));
                        }

                        if ((failureMessage == null) || (failureMessage.trim().isEmpty())) {
                            failureMessage = result.getStderr();
                            if ((failureMessage == null) || (failureMessage.trim().isEmpty())) {
                                failureMessage = result.getStdout();
                            }
                            if ((failureMessage == null) || (failureMessage.trim().isEmpty())) {
                                failureMessage = script.getName();
                            }
                        }

                        // A successful retry counts the script and moves on with continue. A
                        // declined prompt or a failed retry falls through to the log-and-throw
                        // branch below.
                        if (script.getAbortOnFailure()) {
                            if (InstallerContext.getInstance().askConfirmation(SCRIPT_EXEC_FAILED_TITLE,
                                    SCRIPT_EXEC_FAILED_MSG_RETRY, script.getName(), failureMessage)) {
                                ProcessResult retryResult = executeScript(script, instPath, installPath, modulePath,
                                        installRoot);
                                if (retryResult != null && retryResult.getExitCode() == 0) {
                                    progress++;
                                    progressReporter.reportWithLevel(step, ProgressReporter.Level.OK, maxProgress,
                                            progressMsg, maxProgress - preFixProgress - progress, scriptName);
                                    continue;
                                }
                            }
                        } else {
                            // Failures of scripts not marked abortOnFailure still count as
                            // finished, and they are reported at Warning level.
                            progress++;
                            progressReporter.reportWithLevel(
                                    step,
                                    script.getAbortOnFailure() ? ProgressReporter.Level.Error
                                            : ProgressReporter.Level.Warning, maxProgress, progressMsg, maxProgress
                                            - preFixProgress - progress, scriptName);
                        }

                        String logMessage = "Unable to run " + script + ", exit code: " + result.getExitCode()
                                + ", stdout: " + result.getStdout() + ", stderr: " + result.getStderr()
                                + " failure msg:\n " + failureMessage;

                        // A script marked abortOnFailure ends the run with ScriptException unless
                        // the retry offered by the prompt succeeds. Other failures are collected in failureMessages and
                        // the loop moves on.
                        if (script.getAbortOnFailure()) {
                            LOG.debug(logMessage);
                            LOG.fatal(failureMessage);
                            throw new ScriptException(logMessage);
                        }

                        // Non-aborting failures are handed back to the caller through
                        // failureMessages, which this method only appends to.
                        failureMessages.add(failureMessage);
                        LOG.debug(logMessage);
                    } else {
                        progress++;
                        progressReporter.reportWithLevel(step, ProgressReporter.Level.OK, maxProgress, progressMsg,
                                maxProgress - preFixProgress - progress, scriptName);
                    }
                }
            }
        }
    }

    /**
     * Resolves install-path tokens in the executable and the working directory, then substitutes
     * the platform directory found in the executable. A platform token still left throws for
     * abortOnFailure scripts; for other scripts it is logged and the script still runs. The
     * process runs with the JVM's environment plus every system property.
     */
    private ProcessResult executeScript(Script script, String instPath, String installPath, String modulePath,
            String installRoot) {
        String exec = RuntimeUtilities.resolveInstallPaths(script.getExecutable(), instPath, installPath, modulePath,
                installRoot);
        String runIn = RuntimeUtilities.resolveInstallPaths(script.getExecIn(), instPath, installPath, modulePath,
                installRoot);

        String value = RuntimeUtilities.findPlatformDirectory(exec);
        if (value != null) {
            exec = RuntimeUtilities.replacePlatformName(exec, value);
        }

        // Reaching here with the token still present means no platform directory could be
        // substituted.
        if (exec.contains(Token.Platform.getValue())) {
            String string = "Could not find platform for: " + exec + " defined in: " + script;

            if (script.getAbortOnFailure()) {
                LOG.fatal(string);
                throw new ScriptException(string);
            } else {
                LOG.error(string);
            }
        }

        // Normalize executables given as paths.
        if (exec.contains("\\") || (exec.contains("/") && !exec.contains("&"))) {
            try {
                File executableFile = new File(exec);

                exec = executableFile.toPath().normalize().toFile().getAbsolutePath();
            } catch (InvalidPathException e) {
                // the executable is not a file name; keep it as it is
                LOG.debug("Got, " + e.getMessage() + ", ignoring", e);
            }
        }

        // Arguments receive the same path-token resolution and the same platform directory as the
        // executable.
        List<String> scriptArgs = replaceArgs(script.getArgs(), instPath, installPath, modulePath, installRoot, value);

        LOG.debug("Executing script " + script.getNameNoHtml() + ": " + exec + " " + scriptArgs.toString());

        Map<String, String> envVars = new HashMap<String, String>();
        // System properties are added after the environment, so a property overrides an
        // environment variable of the same name.
        envVars.putAll(System.getenv());
        for (Entry<Object, Object> prop : System.getProperties().entrySet()) {
            envVars.put(prop.getKey().toString(), prop.getValue().toString());
        }

        ProcessResult result;
        // WIN32 and WIN64 use the Windows runner. Every other platform uses the Unix runner.
        switch (RuntimeUtilities.getInstallPlatform()) {
        case WIN32:
        case WIN64:
            result = RuntimeUtilities.runWinScript(exec, runIn, scriptArgs, envVars, script.getRunInBg());
            break;
        default:
            result = RuntimeUtilities.runUnixScript(exec, runIn, scriptArgs, envVars, script.getRunInBg());
            break;
        }

        return result;
    }

    /**
     * An empty list is returned as the same instance. Otherwise a new list is built with path
     * tokens resolved in each argument and, when platform is non-null, the platform name replaced.
     */
    public List<String> replaceArgs(List<String> args, String instPath, String installPath, String modulePath,
            String installRoot, String platform) {
        if (args.isEmpty()) {
            return args;
        }

        List<String> scriptArgs = new ArrayList<String>(args.size());
        for (String arg : args) {
            String tmp = arg;
            tmp = RuntimeUtilities.resolveInstallPaths(arg, instPath, installPath, modulePath, installRoot);
            if (platform != null) {
                tmp = RuntimeUtilities.replacePlatformName(tmp, platform);
            }
            scriptArgs.add(tmp);
        }
        return scriptArgs;
    }

    /**
     * Reports shortcut creation at maxSteps and then once more at maxSteps minus one, whether the
     * work succeeds or throws. shortcutManager.finish is called once on either path, and a
     * Throwable is rethrown after that.
     */
    protected void createShortcuts(ProgressReporter progressReporter, int maxProgress, int maxSteps) {
        progressReporter.reportWithLevel(ProgressStep.RunFinalizingTasks, Level.OK, maxProgress,
                FINALIZING_TASKS_PROGRESS_BAR_MSG, maxSteps, getLocalizedString(CREATE_SHORTCUT_PROGRESS_BAR_MSG, true));
        List<Module<?>> modules = null;
        modules = new LinkedList<Module<?>>(InstallerContext.getInstance().getModulesToInstall());

        try {
            String instPath = InstallerApi.getInstallerPath();
            String installPath = getInstallPath();
            String installRoot = getInstallRoot();

            // Except on upgrade, the installer module's shortcuts are created first under the
            // "Installer" generator in the default program group.
            if (this.getInstallType() != InstallType.Upgrade) {
                LOG.debug("Creating install level shortcuts.");
                Set<String> shortcutGensSet = new HashSet<String>();
                shortcutGensSet.add("Installer");

                Module<?> installerModule = InstallerContext.getInstance().getImage().getInstallerModule();

                if (installerModule != null) {
                    createShortcutSet(shortcutGensSet, installerModule.getShortcuts(), instPath, installPath,
                            installPath, installRoot, getDefaultProgramGroup(), false);
                }

            }

            // Each module starts from the workflow's install path, root and default group. A
            // standalone module then switches to its installed location and its record path.
            for (Module<?> module : modules) {
                LOG.debug("Creating shortcuts for Module<?>  " + module.getName());
                installPath = getInstallPath();
                installRoot = getInstallRoot();
                String programGroup = getDefaultProgramGroup();

                if (module.isStandalone()) {
                    installPath = resolveInstalledPath(module, getInstallPath());
                    installRoot = getRecordPath(module, getInstallPath());

                    // check if the module has a program group of its own.
                    String moduleProgGroup = getProgramGroupFolder(module);

                    // When a standalone module has its own program group, its common shortcuts are
                    // first created in the default group's path, tagged with both the module ref
                    // key and "Installer". This happens before programGroup is switched below.
                    if (!moduleProgGroup.equals(programGroup)) {
                        Set<String> shortcutGensSet = new HashSet<String>();
                        shortcutGensSet.add(module.getRefKey());
                        shortcutGensSet.add("Installer");

                        createShortcutSet(shortcutGensSet, module.getShortcuts(), instPath, installPath, installPath
                                + File.separatorChar + module.getDestinationDirectory(), installRoot,
                                module.getFullProgramGroupPath(programGroup), true);
                    }

                    programGroup = moduleProgGroup;
                }

                // The module path joins the install path and the module's destination directory
                // with the platform separator, for example /opt/app/modA.
                String modulePath = installPath + File.separatorChar + module.getDestinationDirectory();
                Set<String> shortcutGensSet = new HashSet<String>();
                shortcutGensSet.add(module.getRefKey());

                // The full set of desktop, program-group and common shortcuts is created under the
                // module's ref key alone, in the module's own program group when it has one.
                createShortcutSet(shortcutGensSet, module.getShortcuts(), instPath, installPath, modulePath,
                        installRoot, module.getFullProgramGroupPath(programGroup), false);
            }
        } catch (Throwable t) {
            progressReporter.reportWithLevel(ProgressStep.RunFinalizingTasks, Level.OK, maxProgress,
                    FINALIZING_TASKS_PROGRESS_BAR_MSG, --maxSteps,
                    getLocalizedString(CREATE_SHORTCUT_PROGRESS_BAR_MSG, true));
            if (shortcutManager != null) {
                shortcutManager.finish();
            }
            throw t;
        }

        progressReporter.reportWithLevel(ProgressStep.RunFinalizingTasks, Level.OK, maxProgress,
                FINALIZING_TASKS_PROGRESS_BAR_MSG, --maxSteps, getLocalizedString(CREATE_SHORTCUT_PROGRESS_BAR_MSG, true));
        if (shortcutManager != null) {
            shortcutManager.finish();
        }
    }

    /**
     * Counts the finalizing steps. There is 1 base step, plus 1 for shortcuts, plus 1 for
     * registry, plus the installation's post-install scripts, plus each selected module's
     * post-install scripts. For example, shortcuts but no registry, 2 installation scripts and
     * modules with 1 and 3 scripts give 1+1+0+2+4 = 8.
     */
    public int countSteps() {
        int max = 1;

        if (canCreateShortcuts()) {
            max = max + 1;
        }

        if (canCreateRegistry()) {
            max = max + 1;
        }

        List<IDataEltDecorator<Script>> postInstScriptsToExec = InstallerContext.getInstance().getInstallation()
                .getPostInstallScriptsToExecute(RuntimeUtilities.getInstallPlatform());
        // handleScripts runs before the size is read, so any change a subclass makes to the list
        // shows in the count.
        handleScripts(postInstScriptsToExec);

        max = max + postInstScriptsToExec.size();

        Set<Module<?>> activeModules = InstallerContext.getInstance().getInstallation().getSelectedModules();
        for (Module<?> module : activeModules) {
            max = max + module.getPostInstallScriptsToExecute().size();
        }

        return max;
    }

    /**
     * Registry entries are allowed only when running on the install platform and on Windows.
     */
    public boolean canCreateRegistry() {
        if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
            LOG.debug("Will not create registry entries for: " + RuntimeUtilities.getInstallPlatform() + " on "
                    + RuntimeUtilities.platform);
            return false;
        }

        if (RuntimeUtilities.isWindows == false) {
            LOG.debug("Will not create registry on Linux");
            return false;
        }

        return true;
    }

    /**
     * Shortcuts are allowed when at least one of desktop or program-group shortcuts is enabled and
     * the running platform matches the install platform.
     */
    public boolean canCreateShortcuts() {

        if (!InstallerContext.getInstance().isDesktopShortcutsEnabled()
                && !InstallerContext.getInstance().isProgramGroupShortcutsEnabled()) {
            LOG.debug("Shortcuts creation is disabled");
            return false;
        }

        if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
            LOG.info("Will not create shortcuts for: " + RuntimeUtilities.getInstallPlatform() + " on "
                    + RuntimeUtilities.platform);
            return false;
        }

        return true;
    }

    /**
     * When realOnly is true, only the common shortcuts are created. Otherwise desktop shortcuts
     * are created with a null folder (which createShortcut treats as desktop), program-group
     * shortcuts in folderPath, then common shortcuts in folderPath. Each shortcut's errors are
     * caught and logged at debug, so one bad shortcut does not stop the others.
     */
    private void createShortcutSet(Set<String> shortcutGensSet, Set<Shortcut> sourceSet, String instPath,
            String installPath, String modulePath, String installRoot, String folderPath, boolean realOnly) {

        InstallerApi api = InstallerContext.getInstance();

        if (!realOnly) {
            Set<Shortcut> desktopShortcuts = api.getDesktopShortcuts(sourceSet);

            for (Shortcut rs : desktopShortcuts) {
                try {
                    createShortcut(shortcutGensSet, rs, instPath, installPath, modulePath, installRoot, null);
                } catch (Throwable e) {
                    Logger.getLogger(Module.class).debug("Unexpected error creating shortcut " + rs.getName(), e);
                }
            }

            Set<Shortcut> programGroupShortcuts = api.getProgramGroupShortcuts(sourceSet);

            for (Shortcut rs : programGroupShortcuts) {
                try {
                    createShortcut(shortcutGensSet, rs, instPath, installPath, modulePath, installRoot, folderPath);
                } catch (Throwable e) {
                    Logger.getLogger(Module.class).debug("Unexpected error creating shortcut " + rs.getName(), e);
                }
            }
        }

        Set<Shortcut> commonShortcuts = api.getCommonShortcuts(sourceSet);

        for (Shortcut rs : commonShortcuts) {
            try {
                createShortcut(shortcutGensSet, rs, instPath, installPath, modulePath, installRoot, folderPath);
            } catch (Throwable e) {
                Logger.getLogger(Module.class).debug("Unexpected error creating shortcut " + rs.getName(), e);
            }
        }
    }

    /**
     * Identity by default. createShortcut passes uninstall targets, and on network installs icon
     * files, through it before resolving tokens.
     */
    protected String mapPath(String string) {
        return string;
    }

    /**
     * A null folderPath means a desktop shortcut. Each kind is skipped when its option is disabled
     * in the context. All fields are token-resolved, and the shortcut is dropped if a platform
     * token survives in the target, icon, start-in directory or arguments. Auto-start is checked
     * first, so it wins over both the desktop and program-group kinds.
     */
    private void createShortcut(Set<String> shortcutGensSet, Shortcut shortcut, String instPath, String installPath,
            String modulePath, String installRoot, String folderPath) throws ShortcutException {

        if ((folderPath == null) && !InstallerContext.getInstance().isDesktopShortcutsEnabled()) {
            LOG.debug("User does not want to create desktop shortcuts");
            return;
        } else if ((folderPath != null) && !InstallerContext.getInstance().isProgramGroupShortcutsEnabled()) {
            LOG.debug("User does not want to create desktop shortcuts");
            return;
        }

        String args = null;
        boolean hasUninstall = false;
        // if the shortcut has args, need to replace install paths in the args.
        if (!shortcut.getArgs().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String arg : shortcut.getArgs()) {
                hasUninstall = hasUninstall || "-Uninstall".equals(arg);
                sb.append(arg).append(" ");
            }
            if (hasUninstall) {
                sb.append(getExtraUninstallArgs());
            }
            args = sb.toString().trim();
        }
        // The arguments are resolved after the extra uninstall arguments are appended, so those
        // extras also get path tokens replaced.
        args = RuntimeUtilities.replaceInstallPaths(args, instPath, installPath, modulePath, installRoot, false);

        String target = shortcut.getTarget();
        if (hasUninstall) {
            target = mapPath(target);
        }
        target = RuntimeUtilities.replaceInstallPaths(target, instPath, installPath, modulePath, installRoot, false);
        // The platform directory is taken from the resolved target alone and then applied to the
        // icon, start-in directory and arguments too.
        String value = RuntimeUtilities.findPlatformDirectory(target);
        String startIn = shortcut.getStartIn();
        startIn = RuntimeUtilities.replaceInstallPaths(startIn, instPath, installPath, modulePath, installRoot, false);
        String iconFile = shortcut.getIconFile();
        if (installType == InstallConsts.InstallType.NetworkInstall) {
            iconFile = mapPath(iconFile);
        }
        iconFile = RuntimeUtilities.replaceInstallPaths(iconFile, instPath, installPath, modulePath, installRoot,
                false);

        if (value != null) {
            target = RuntimeUtilities.replacePlatformName(target, value);
            iconFile = RuntimeUtilities.replacePlatformName(iconFile, value);
            startIn = RuntimeUtilities.replacePlatformName(startIn, value);
            args = RuntimeUtilities.replacePlatformName(args, value);
        }

        if (target.contains(Token.Platform.getValue())) {
            LOG.error("Will not create the shortcut since target has invalid entry: " + target);
            return;
        }

        if (iconFile.contains(Token.Platform.getValue())) {
            LOG.error("Will not create the shortcut since iconFile has invalid entry: " + iconFile);
            return;
        }

        if (startIn.contains(Token.Platform.getValue())) {
            LOG.error("Will not create the shortcut since target has invalid entry: " + startIn);
            return;
        }

        if ((args != null) && (args.contains(Token.Platform.getValue()))) {
            LOG.error("Will not create the shortcut since target has invalid entry: " + args);
            return;
        }

        LOG.debug("Creating shortcut: " + target + " args: " + args + " icon file: " + iconFile + " startIn: "
                + startIn);

        String name = shortcut.getName();

        // On Windows the name gets a .lnk suffix when it lacks one, so "Tool" becomes "Tool.lnk".
        if (RuntimeUtilities.isWindows && !name.endsWith(".lnk")) {
            name = name + ".lnk";
        }

        boolean autoStart = shortcut.isAutoStart();

        // The manager always receives a string, so missing arguments become empty.
        if (args == null) {
            args = "";
        }

        // The singleton is fetched lazily here. From then on the record-saving methods also see
        // the shortcuts it tracks.
        if (shortcutManager == null) {
            shortcutManager = ShortcutManager.getInstance();
        }

        if (autoStart) {
            LOG.debug("Creating auto start shortcut: " + target);
            // Every kind of shortcut uses the description when present and the shortcut name
            // otherwise.
            shortcutManager.createAutoStartShortcut(shortcutGensSet, target, startIn, args, iconFile, name,
                    (shortcut.getDescription() != null ? shortcut.getDescription() : shortcut.getName()),
                    shortcut.isRunMinimized(), true, InstallerContext.getInstance().isForAllUsers());
        } else if (folderPath == null) {
            LOG.debug("Creating desktop shortcut: " + target);
            shortcutManager.createDesktopShortcut(shortcutGensSet, target, startIn, args, iconFile, name,
                    (shortcut.getDescription() != null ? shortcut.getDescription() : shortcut.getName()),
                    shortcut.isRunMinimized(), true, InstallerContext.getInstance().isForAllUsers());
        } else {
            // A non-blank subfolder is trimmed and appended with the platform separator, so folder
            // Group with subfolder " Docs " becomes Group/Docs.
            if ((shortcut.getSubFolder() != null) && (shortcut.getSubFolder().trim().length() > 0)) {
                folderPath += File.separatorChar + shortcut.getSubFolder().trim();
            }

            LOG.debug("Creating program group shortcut: " + target);
            shortcutManager.createProgramGroupShortcut(shortcutGensSet, folderPath, target, startIn, args, iconFile,
                    name,
                    (shortcut.getDescription() != null ? shortcut.getDescription() : shortcut.getName()),
                    shortcut.isRunMinimized(), true, InstallerContext.getInstance().isForAllUsers());
        }

    }

    protected String getInstallRecordDir(String installPath) {

        // Builds installPath/.xinstall/<edition key>_<image version> from the current product
        // edition and image.
        String xinstallDirName = installPath + File.separator + ".xinstall" + File.separator
                + InstallerContext.getInstance().getProduct().getEdition().getXInstallKey() + "_"
                + InstallerContext.getInstance().getImage().getVersion();

        return xinstallDirName;
    }

    /**
     * Do workflow specific handling of scripts.
     */
    public void handleScripts(List<IDataEltDecorator<Script>> postInstScriptsToExec) {

    }

    /**
     * Subclasses supply the product identifier.
     */
    public abstract String getProductId();
}
