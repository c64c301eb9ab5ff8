/*
 * Runs an update as a variant of UpgradeWorkflow that skips deduplication, temp-file deletion and
 * directory preparation. Before the inherited save, it stores the installer root as the update
 * image path in the installation record. The registry key step creates nothing: it returns the key
 * already in the record, and returns null when the running platform differs from the install
 * platform. Archives come from every module selected for install, and when installation completes,
 * each file in the factory's removal list is deleted. copyDataFiles copies the udata.dat file, or
 * the file named by the IDataLocation setting, into the log directory's data folder.
 */
package workflow;

import app.action.ExtractResult;
import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.RuntimeUtilities;
import registry.manager.RegistryManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.net.Callback;

public class UpdateWorkflow extends UpgradeWorkflow
{
    public UpdateWorkflow()
    {
        super(InstallConsts.InstallType.Update);
    }

    @Override
    protected String getWorkflowId()
    {
        return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.UPDATE_WORKFLOW, true);
    }

    @Override
    public void runUninstallStep(InstallListener listener, Callback callback)
    {
        // running is cleared before delegating to the upgrade and install chain.
        running = false;
        super.runUninstallStep(listener, callback);
    }

    @Override
    protected ExtractResult deduplicateFiles()
    {
        // Reports success with message "ok" without inspecting any files.
        return new ExtractResult(true,"ok");
    }

    @Override
    protected void saveInstallationRecord()
    {
        // Set before super.saveInstallationRecord so the saved record already carries the update
        // image path.
        InstallerFactory.getInstance(null).getInstallationRecord().setOrigUpdateImagePath(InstallerBaseAPI.getInstallerRootDir());
        super.saveInstallationRecord();
    }

    @Override
    protected String createInstallRegistryEntry(String productName, String installRoot, String displayedName, long installSize, String installId, String version, boolean isEnabled)
    {
        // A null key is returned without touching the registry when the install targets a
        // different platform than the one running.
        if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform())
        {

            LOG.debug("Will not update registries for: " + RuntimeUtilities.getInstallPlatform() + " on " + RuntimeUtilities.platform);
            return null;
        }

        InstallerBaseAPI api = InstallerFactory.getInstance(null);

        RegistryManager.getInstance().hasEntry(installRoot, api.getVersion2(), api.getInstallData().getImageVersion());
        LOG.trace("The installRegKey is : " + api.getInstallationRecord().getInstallRegKey());

        // The superclass entry creation is never called here, so the result is the key already
        // stored in the record, possibly null.
        return api.getInstallationRecord().getInstallRegKey();
    }

    @Override
    public Set<Archive> getArchives()
    {
        // The set merges archives that several modules share, relying on Archive's equals and
        // hashCode.
        Set<Archive> uniqueArchives = new HashSet<>();

        InstallerBaseAPI api = InstallerFactory.getInstance(null);

        for (com.ellarel.installer.data.Module mod : api.getModulesToInstall())
        {
            // Archives are chosen for the install platform, not the running platform, and with the
            // current installation record.
            Collection<Archive> archives = mod.getArchives(RuntimeUtilities.getInstallPlatform(), api.getInstallationRecord());

            uniqueArchives.addAll(archives);
        }

        return uniqueArchives;
    }

    @Override
    public Set<ArchiveEntry> getPackageFiles(String destination, boolean useFullPath)
    {
        return getOptionalPackageFiles(destination, useFullPath);
    }

    @Override
    public void onInstallComplete()
    {
        LOG.debug("Remove files for Update");
        List<File> files = InstallerFactory.getInstance(null).getFilesToRemove();
        for (File file : files)
        {
            // File.delete returns false for a missing file or a non-empty directory; such failures
            // are logged and the loop moves on to the next file.
            if (!file.delete())
            {
                LOG.debug("Failed to delete file: " + file.getAbsolutePath());
            }
        }
    }

    @Override
    public String getInstallerName()
    {
        return LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Update, true);
    }

    @Override
    protected void deleteTempFiles()
    {
    }

    @Override
    protected void prepareDirectories()
    {
    }

    @Override
    protected void copyDataFiles()
    {
        String installPath = InstallerBaseAPI.getInstallerRootDir();
        final Path srcPath = new File(installPath, "data").toPath();
        // The default source is <installer root>/data/udata.dat.
        final Path fromUdataFilePath = new File(srcPath.toString(), "udata.dat").toPath();

        String dest = InstallerFactory.getInstance(null).getLogDirectory();
        final Path destPath = new File(dest, "data").toPath();
        // The target is <log directory>/data/udata.dat. destPath is used only to build this target
        // and is not created here.
        final Path toUdataFilePath = new File(destPath.toString(), "udata.dat").toPath();

        String iDataLocation = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IDataLocation);
        File iDataFile = new File(fromUdataFilePath.toString());
        // A non-null IDataLocation setting replaces the default source file.
        if (iDataLocation != null)
        {
            iDataFile = new File(iDataLocation);
        }

        try
        {
            // REPLACE_EXISTING overwrites an earlier copy. A missing source or a missing target
            // data folder raises an IOException, which is logged as a warning and not rethrown.
            Files.copy(iDataFile.toPath(), toUdataFilePath, StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Copy " + iDataFile.getAbsolutePath() + " to " + toUdataFilePath.toString());
        }
        catch (IOException e)
        {
            LOG.warn("Failed copying idata file under " + iDataFile, e);
        }
    }

}
