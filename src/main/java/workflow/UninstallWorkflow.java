/*
 * Removes an installed product using the installation record held by the installer factory.
 * runUninstallStep starts a background thread that works through the stages in order. First,
 * deleteInstallFiles collects directories into the inherited filesToRemove list, retrying while
 * the user accepts permission prompts. Next come shortcut removal, registry cleanup through
 * removeSystemEntries, and the file removal pass. Finally, directories are scheduled for deletion
 * and the listener is told the final status. getPathsToDelete builds the target set from the
 * record's install paths plus the installer and download directories, and adds each one's parent
 * when isSafeToRemoveDir finds no other subdirectory there. Most remaining overrides do nothing or
 * return empty results.
 */
package workflow;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import app.net.Callback;
import registry.manager.RegistryManager;
import shortcuts.ShortcutManager;
import validators.DiskSpaceResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class UninstallWorkflow extends Workflow
{
    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.workflow.UninstallWorkflow");
    /**
     * Depth limit for walkFileTree, where the start path is depth 0. Entries at exactly this depth
     * reach visitFile rather than preVisitDirectory, so only the root and directories up to three
     * levels below it are collected.
     */
    private static final int MAX_DEPTH = 4;

    public UninstallWorkflow()
    {
        this(InstallConsts.InstallType.Uninstall);
    }

    public UninstallWorkflow(InstallConsts.InstallType installType)
    {
        super(installType);
        // running starts true and is cleared as soon as runUninstallStep begins.
        running = true;
    }

    @Override
    protected String getWorkflowId()
    {
        return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.UNINSTALL_WORKFLOW, true);
    }

    @Override
    public void doUninstall()
    {
    }

    /**
     * Runs the same registry cleanup that the background thread in runUninstallStep performs.
     */
    protected void cleanUpRegistry()
    {
        removeSystemEntries();
    }

    @Override
    public String getDownloadPath()
    {
        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        // Computed lazily and cached in the inherited field; once set, it is never recomputed. For
        // example, a recorded download dir of /data/cache/pkg yields /data/cache. With no record
        // or no download dir, the current value is returned, which may be null.
        if (downloadPath == null && api.getInstallationRecord() != null && api.getInstallationRecord().getDownloadDir() != null)
        {
            downloadPath = new File(api.getInstallationRecord().getDownloadDir()).getParent();
        }
        return downloadPath;
    }

    @Override
    public void runUninstallStep(final InstallListener listener, Callback callback)
    {
        running = false;

        // The record is read once on the calling thread and captured for the worker thread. When
        // it is null, nothing runs and the listener never receives onInstallFinished.
        final InstallationRecord record = InstallerFactory.getInstance(null).getInstallationRecord();
        if (record != null)
        {
            logger.debug("Initiating uninstallation process.");
            // Runs on its own thread, so this method returns at once; completion is reported only
            // through listener.onInstallFinished.
            new Thread()
            {
                public void run()
                {
                    // The same value is passed as the progress figure and as the message argument;
                    // the registry stage later reuses the variable with 1.
                    int progress = 2;
                    listener.logMessage(InstallConsts.ProgressStep.UninstallShortcuts, progress,
                            StaticLanguageBundleKey.UNINSTALL_PROGRESS_SC_DELETION_MSG, progress);

                    // The loop ends after a pass finds no existing path that lacks write
                    // permission, or when the user declines. Each such path prompts the user again.
                    boolean rerun = true;
                    while (rerun)
                    {
                        // Each pass appends to filesToRemove again; collectPath's contains check
                        // keeps repeated passes from adding duplicates.
                        rerun = deleteInstallFiles(listener, record);
                    }

                    removeShortcuts(listener , progress, record.getProgramGroupFolder(), record.getInstalledShortcuts());
                    progress = 1;
                    listener.logMessage(InstallConsts.ProgressStep.UninstallRegistry, progress, StaticLanguageBundleKey.UNINSTALL_PROGRESS_REG_DELETION_MSG, progress);

                    if (record.getInstallRegKey() != null)
                    {
                        RegistryManager.getInstance().isRegistered(record.getInstallRegKey());
                    }

                    logger.debug("Cleaning up registry entries");
                    // removeSystemEntries fetches the installation record from the factory again
                    // instead of using the captured record.
                    removeSystemEntries();
                    listener.logMessageWithResult(InstallConsts.ProgressStep.UninstallRegistry, InstallListener.CallbackResult.OK, progress,
                            StaticLanguageBundleKey.UNINSTALL_PROGRESS_REG_COMPLETED_MSG, 0, new Object[0]);

                    // Paths containing ".xinstall" are dropped from the leftovers, so only other
                    // surviving paths mark the uninstall incomplete. For example,
                    // {"/p/.xinstall/log", "/p/bin"} leaves {"/p/bin"} and sets
                    // UninstallIncomplete.
                    Set<String> remainingFiles = removeFiles(listener);
                    if (!remainingFiles.isEmpty())
                    {
                        // The iterator's remove is used because removing from the set inside a
                        // for-each loop would throw ConcurrentModificationException.
                        for (Iterator<String> iterator = remainingFiles.iterator(); iterator.hasNext();)
                        {
                            if (iterator.next().contains(".xinstall"))
                            {
                                iterator.remove();
                            }
                        }
                    }

                    if (!remainingFiles.isEmpty())
                    {
                        logger.debug("Not all files are removed, need manually remove them.");
                        status = InstallConsts.ExitCode.UninstallIncomplete;
                    }

                    // startXic runs only for an interrupted workflow that ended with OK or
                    // UninstallIncomplete.
                    if (UninstallWorkflow.this.isInterrupted() && (status.equals(InstallConsts.ExitCode.OK) || status.equals(InstallConsts.ExitCode.UninstallIncomplete)))
                    {
                        RuntimeUtilities.startXic();
                    }

                    // reverse order puts subdirectories before their parents
                    List<String> dirs = new ArrayList<String>(getPathsToDelete(record));
                    Collections.sort(dirs, Collections.reverseOrder());
                    // getPathsToDelete runs again here, so its parent-directory checks see the
                    // disk as it is after the removals above.
                    FileUtilities.scheduleDirectoryDeletion(dirs, InstallerGUI.class);
                    // This is the only completion notice on the normal path; status is whatever
                    // the inherited field holds, possibly set to UninstallIncomplete above.
                    listener.onInstallFinished(getInstallType(), status);
                }
            }.start();
        } else
        {
            logger.debug("Nothing to uninstall, since nothing was installed yet!");
        }
    }

    /**
     * Adds every directory under each writable install path to filesToRemove, deepest first.
     * Returns true if any existing path was not writable and the user did not decline, so the
     * caller runs it again. Only the path's own name is tested for ".xinstall".
     */
    protected boolean deleteInstallFiles(InstallListener listener, InstallationRecord record)
    {
        boolean retry = false;
        boolean declined = false;
        final Set<String> pathsToDelete = getPathsToDelete(record);
        for (String path : pathsToDelete)
        {
            File ff = new File(path);
            // Missing paths are skipped silently and cause no retry.
            if (ff.exists() && !ff.getName().contains(".xinstall"))
            {
                // Only the top path's own write permission is checked; entries below it are not
                // tested before they are collected.
                boolean allowed = ff.canWrite();

                if (allowed)
                {
                    // The empty option set leaves out FOLLOW_LINKS, so symbolic links are not
                    // followed during the walk.
                    try
                    {
                        // Collect the directories to remove, up to MAX_DEPTH levels deep
                        Files.walkFileTree(ff.toPath(), new HashSet<FileVisitOption>(), MAX_DEPTH, new SimpleFileVisitor<Path>()
                        {
                            // A helper rather than a visitor override: only preVisitDirectory
                            // calls it, so directories are collected and regular files are not.
                            // The contains check is a linear scan of the list.
                            public FileVisitResult collectPath(Path file, BasicFileAttributes attrs) throws IOException
                            {
                                String pathStr = file.toString();
                                if (!filesToRemove.contains(pathStr))
                                {
                                    filesToRemove.add(pathStr);
                                }
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                            {
                                return collectPath(dir, attrs);
                            }
                        });
                    }
                    catch (IOException ex)
                    {
                        // SimpleFileVisitor rethrows visit failures, which ends this path's walk.
                        // Directories gathered before the failure stay in filesToRemove, and the
                        // loop moves on to the next path.
                        logger.error("Failed getting the list of directories to delete for " + path, ex);
                    }
                }
                else
                {
                    retry = true;
                    logger.error("Does not have permission to delete files under " + path);
                    // The loop continues after a decline, so later unwritable paths still prompt,
                    // and each further decline reports UserAbort again.
                    boolean cont = InstallerFactory.getInstance(null).confirmMessage(
                            StaticLanguageBundleKey.UNINSTALL_ERROR_TITLE, StaticLanguageBundleKey.UNINSTALL_BAD_PERMISSION_MSG, path);

                    // Declining reports UserAbort to the listener and ends the retries.
                    if (!cont)
                    {
                        listener.onInstallFinished(getInstallType(), InstallConsts.ExitCode.UserAbort);
                        declined = true;
                    }
                }
            }
        }

        // Reverse lexical order puts children ahead of parents across the whole list, including
        // entries from earlier passes; for example, "/p/a/b" comes before "/p/a".
        Collections.sort(filesToRemove, Collections.reverseOrder());
        // A retry happens only when some path was unwritable and no prompt in this pass was
        // declined; one decline returns false even if other prompts were accepted.
        return retry && !declined;
    }

    private Set<String> getPathsToDelete(InstallationRecord record)
    {
        Set<String> pathsToDelete = record.getInstallPaths();
        // the installer dir goes; its parent too if nothing else remains there
        pathsToDelete.add(record.getxInstallDir());
        File xxx = new File(record.getxInstallDir());
        File parentXxx = xxx.getParentFile();
        // The parent is added only when it holds no subdirectory other than the installer dir. For
        // example, if /opt/tool contains only the subdirectory inst, then /opt/tool is added too.
        boolean installerDirIsEmptyAfterUninstall = isSafeToRemoveDir(record.getxInstallDir(), parentXxx);
        if (installerDirIsEmptyAfterUninstall)
        {
            logger.debug("Safe to delete .xinstall dir.");
            pathsToDelete.add(parentXxx.getAbsolutePath());
        }
        // the download dir goes; its parent too if nothing else remains there
        if (record.getDownloadDir() != null)
        {
            String dlPath = getDownloadPath();
            // The download path wins when it exists. Since getDownloadPath returns the parent of
            // the recorded dir unless downloadPath was set elsewhere, a record of /data/cache/pkg
            // adds /data/cache and then tests /data. Only when that path is null or missing does
            // the recorded dir itself get used.
            if (dlPath == null || !new File(dlPath).exists())
            {
                dlPath = record.getDownloadDir();
            }
            pathsToDelete.add(dlPath);
            File parentDlDir = new File(dlPath).getParentFile();
            boolean XInstDirEmptyAfterUninstall = isSafeToRemoveDir(dlPath, parentDlDir);
            if (XInstDirEmptyAfterUninstall)
            {
                logger.debug("Safe to delete Downloads dir.");
                pathsToDelete.add(parentDlDir.getAbsolutePath());
            }
        }
        return pathsToDelete;
    }

    private boolean isSafeToRemoveDir(String directoryToDeletePath, File parentDir)
    {
        boolean isDirEmpty = true;
        // Only subdirectories are listed, so regular files in the parent never block its removal.
        String[] filesArray = parentDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File current, String name)
            {
                return new File(current, name).isDirectory();
            }
        });

        // list returns null when parentDir is not a readable directory; the method then returns
        // true.
        if (filesArray != null)
        {
            for (String fileName : filesArray)
            {
                String path = parentDir.getAbsolutePath().concat(File.separator).concat(fileName);
                // The comparison is an exact string match against parent absolute path plus
                // separator plus name. A directoryToDeletePath written differently, such as a
                // relative path, never matches, so any subdirectory makes the result false.
                if (!path.equals(directoryToDeletePath))
                {
                    logger.debug("Found " + path + ". Not deleting " + parentDir.getAbsolutePath());
                    isDirEmpty = false;
                    break;
                }
            }
        }
        return isDirEmpty;
    }

    private void removeShortcuts(InstallListener listener, int progress, String programGroupFolder, Set<String> shortcuts)
    {
        listener.logMessage(InstallConsts.ProgressStep.UninstallShortcuts, progress, StaticLanguageBundleKey.UNINSTALL_PROGRESS_SC_DELETION_MSG, progress - 1);
        // An empty shortcut set skips ShortcutManager entirely; either way, the stage is then
        // reported with result OK.
        if (shortcuts.isEmpty())
        {
            logger.debug("NO shortcuts to remove.");
        } else
        {
            logger.debug("Delete shortcuts...");
            List<String> scList = new ArrayList<String>(shortcuts);
            ShortcutManager.getInstance().deleteShortcuts(programGroupFolder, scList.toArray(new String[0]));
        }
        listener.logMessageWithResult(InstallConsts.ProgressStep.UninstallShortcuts, InstallListener.CallbackResult.OK, progress,
                StaticLanguageBundleKey.UNINSTALL_PROGRESS_SC_COMPLETED_MSG, 0, new Object[0]);
    }

    @Override
    public DiskSpaceResult validateDestination(String destPath)
    {
        return new DiskSpaceResult(true);
    }

    @Override
    public Set<ArchiveEntry> getPackageFiles(String destination, boolean useFullPath)
    {
        return new HashSet<ArchiveEntry>();
    }

    @Override
    public Set<Archive> getArchives()
    {
        return new HashSet<Archive>();
    }

    @Override
    public void deletePath(String fileName)
    {
        throw new RuntimeException("Not implemented yet!");
    }

    @Override
    public void deleteInstallRecords(boolean isCancel)
    {
    }

    @Override
    public void removePostInstallFiles()
    {

    }

    @Override
    public void removeSystemEntries()
    {
        // Requires a non-null installation record from the factory. A failed deletion is only
        // logged, and the uninstall continues.
        Set<RegistryEntry> regEntries = InstallerFactory.getInstance(null).getInstallationRecord().getRegistryEntries();
        boolean isSuccessful = RegistryManager.getInstance().deleteEntries(regEntries);
        if (isSuccessful)
        {
            logger.debug("Cleaning up registry entries - SUCCESS");
        } else
        {
            logger.debug("Cleaning up registry entries - FAIL");
        }
    }

    @Override
    public String getInstallerName()
    {
        return LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNINSTALL_FINISH_MSG, true);
    }

    @Override
    public boolean canCreateRegistry()
    {
        // Uninstall never creates registry entries through the base workflow.
        return false;
    }
}
