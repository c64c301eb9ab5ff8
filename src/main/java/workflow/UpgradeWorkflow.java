/*
 * Runs an upgrade by reusing InstallWorkflow's steps with adjustments. Destination checks always
 * pass, and registry key creation is delegated to the superclass, with extra registry calls in
 * silent mode. For Upgrade, saving the record drops previously executed scripts that this run did
 * not repeat. Extraction gains a second pass over update archives when the API supports silent
 * mode. The archive set gains the update archives in that mode, and deletePath queues existing
 * downloaded .xz archives into filesToRemove. Wherever isSilentModeSupported is true, the
 * factory's API object is cast to UpgraderAPI, so it must implement that interface in that mode.
 */
package workflow;

import app.action.ExtractResult;
import app.net.Callback;
import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpgraderAPI;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.ExecutedScript;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LogUtils;
import registry.manager.RegistryManager;
import validators.DiskSpaceResult;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UpgradeWorkflow extends InstallWorkflow
{
    public UpgradeWorkflow()
    {
        super(InstallConsts.InstallType.Upgrade);
    }

    /**
     * Lets subclasses such as UpdateWorkflow run this logic under their own install type.
     */
    public UpgradeWorkflow(InstallConsts.InstallType t)
    {
        super(t);
    }

    @Override
    protected String createInstallRegistryEntry(String productName, String installRoot, String displayedName, long installSize, String installId, String version, boolean isEnabled)
    {
        InstallerBaseAPI api = InstallerFactory.getInstance(null);

        InstallationRecord installationRecord = api.getInstallationRecord();
        if (installationRecord.getxInstallDir().equals(installRoot))
        {
            if (installationRecord.getInstallRegKey() != null)
            {
                RegistryManager.getInstance().isRegistered(installationRecord.getInstallRegKey());
            }
        }

        // The superclass creates the key returned to the caller; the silent-mode block below only
        // adds registry calls and does not change it.
        String installKey = super.createInstallRegistryEntry(productName, installRoot, displayedName, installSize, installId, version, isEnabled);
        if (api.isSilentModeSupported())
        {
            UpgraderAPI upgraderAPI = (UpgraderAPI) api;
            String upVersion = upgraderAPI.getVersionString();
            LOG.debug("Update version " + upVersion );
            RegistryManager.getInstance().hasEntry(getInstallRoot(), upgraderAPI.getVersionString(), upgraderAPI.getImageVersion2());
        }

        return installKey;
    }

    @Override
    protected String getWorkflowId()
    {
        return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.UPGRADE_WORKFLOW, true);
    }

    @Override
    public void runUninstallStep(InstallListener listener, Callback callback)
    {
        // running is cleared before delegating to InstallWorkflow.
        running = false;

        super.runUninstallStep(listener, callback);
    }

    @Override
    public DiskSpaceResult validateDestination(String destPath)
    {
        // Always reports the destination as valid.
        return new DiskSpaceResult(true);
    }

    @Override
    public Set<ArchiveEntry> getArchiveTargets(String destination, boolean useFullPath)
    {
        return collectArchiveTargets(destination, false, useFullPath);
    }

    @Override
    protected void saveInstallationRecord()
    {
        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        InstallationRecord record = api.getInstallationRecord();

        // Only types other than Upgrade, such as Update, copy the API version into the record
        // before it is saved; an Upgrade keeps the record's stored version.
        if (!getInstallType().equals(InstallConsts.InstallType.Upgrade))
        {
            record.setVersion(api.getVersion2());
        }
        super.saveInstallationRecord();

        // For Upgrade, a recorded script survives only if this run's executedScripts contains one
        // with the same ref key. For example, if the record has A and B and this run executed only
        // A, then B is removed; if nothing was executed, every recorded script is removed.
        if (getInstallType().equals(InstallConsts.InstallType.Upgrade))
        {
            // find any scripts in the record that have not been rerun and remove them
            boolean notRerun = false;
            for (Iterator<ExecutedScript> i = record.getExecutedScripts().iterator(); i.hasNext(); )
            {
                ExecutedScript oldScript = i.next();
                notRerun = true;
                for (ExecutedScript newScript : executedScripts)
                {
                    notRerun = true;
                    if (newScript.getScriptRefKey().equals(oldScript.getScriptRefKey()))
                    {
                        notRerun = false;
                        break;
                    }
                }
                if (notRerun)
                {
                    i.remove();
                }
            }
            // A second save is needed because super.saveInstallationRecord already wrote the
            // record before the pruning.
            InstallationRecordManager.save(record, getRecordFilePath());
        }
    }

    @Override
    protected ExtractResult extractArchives(InstallListener listener, String cancelMessage, Callback fatalErrorCallback)
    {
        ExtractResult result = super.extractArchives(listener, cancelMessage, fatalErrorCallback);
        // The update pass runs only after the base extraction succeeds, and only for an Upgrade
        // whose API supports silent mode.
        if (result.isSuccess())
        {
            InstallerBaseAPI installerAPI = InstallerFactory.getInstance(null);

            if (installerAPI.getInstallType2() == InstallConsts.InstallType.Upgrade && installerAPI.isSilentModeSupported())
            {
                UpgraderAPI upgraderAPI = ((UpgraderAPI) installerAPI);
                // This first fetch only decides whether an update pass is needed at all.
                Set<ArchiveEntry> installEntries = upgraderAPI.getUpdateArchiveEntries(getDestinationPath());
                if (!installEntries.isEmpty())
                {
                    currentStep = InstallConsts.ProgressStep.ExtractUpdate;
                    if (!installerAPI.isPayloadMissing())
                    {
                        // The payload location switches to the update payload path unless the
                        // payload is reported missing.
                        InstallerBaseAPI.setPayloadLocation(upgraderAPI.getUpdatePayloadPath());
                    }

                    // The entries are fetched again after the payload location may have changed,
                    // so this set can differ from the first one.
                    Set<ArchiveEntry> finalEntries = upgraderAPI.getUpdateArchiveEntries(getDestinationPath());

                    LOG.debug("Start to extract update archives for upgrade, total number of files is: " + finalEntries.size());

                    // The returned result is replaced by the update pass's outcome, so the caller
                    // sees that pass's success or failure.
                    result = extractArchiveSet(listener, cancelMessage, fatalErrorCallback, finalEntries);
                    // A canceled run skips this block, leaving status and install status untouched
                    // even if the result failed.
                    if (!result.isSuccess() && !canceled)
                    {
                        LOG.debug("Fatal error extracting archives, "+ result.getMessage(), result.getCause() );
                        listener.logMessageWithResult(InstallConsts.ProgressStep.ExtractUpdate, InstallListener.CallbackResult.Error, 0, StaticLanguageBundleKey.EXTRACT_ERROR_MSG, 0, new Object[0]);
                        errorMessages.add(LogUtils.getLogFile());
                        status = InstallConsts.ExitCode.ExtractFailed;
                        installerAPI.setInstallStatus(InstallConsts.InstallStatus.Error);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Set<Archive> getArchives()
    {
        InstallerBaseAPI installerAPI = InstallerFactory.getInstance(null);

        Set<Archive> uniqueArchives = new HashSet<>();

        boolean needsToDownload = false;
        // One standalone module among the selected ones is enough to pass true to collectArchives.
        for (com.ellarel.installer.data.Module selectedModule : installerAPI.getModulesToInstall())
        {
            if (selectedModule.isStandalone())
            {
                needsToDownload = true;
                break;
            }
        }
        // population uniqueArchives with standard set.
        uniqueArchives.addAll(collectArchives(needsToDownload));

        if (installerAPI.isSilentModeSupported())
        {
            // add all update archives
            if (uniqueArchives.size() > 0)
            {
                uniqueArchives.addAll(((UpgraderAPI) InstallerFactory.getInstance(null)).getUpdateArchives());
            }
        }

        return uniqueArchives;
    }

    @Override
    public void deletePath(String fileName)
    {
        Set<Archive> archives = getArchives();
        for (Archive a : archives)
        {
            // For example, fileName "/dl" and archive "core" give "/dl/core.xz". Matches are only
            // queued in filesToRemove, not deleted here, and getArchives is recomputed on every
            // call.
            String filePath = fileName + File.separator + a.getName() + ".xz";
            File f = new File(filePath);
            if (f.exists())
            {
                LOG.debug("Need to remove downloaded archive: " + f);
                filesToRemove.add(filePath);
            }
        }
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
    }

    @Override
    public void abortDownloads(boolean isVisible)
    {
        // progressReporter may be null; running is still set to isVisible either way.
        if (progressReporter != null)
        {
            progressReporter.setInteractive(isVisible);
        }
        // running mirrors the listener's interactive state.
        this.running = isVisible;
    }

    @Override
    public String getInstallerName()
    {
        return pickFinishMessage(StaticLanguageBundleKey.INSTALL_FINISH_MSG_Upgrade_WITH_DEVICES, StaticLanguageBundleKey.INSTALL_FINISH_MSG_Upgrade_NO_DEVICE);
    }

    protected String pickFinishMessage(LanguageBundleKey msgWithDevice, LanguageBundleKey msgNoDevice)
    {
        List<com.ellarel.installer.data.Module<?>> selectedModules = InstallerFactory.getInstance(null).getModulesToInstall();
        // The first DeviceModule, or the first SWModule whose getRequiresDevice is true, ends the
        // scan with the with-device message; if none is found, the no-device message is returned.
        for (com.ellarel.installer.data.Module module : selectedModules)
        {
            if (module instanceof DeviceModule)
            {
                return LocaleManager.getLocalizedString(msgWithDevice, true);
            }
            if (module instanceof SWModule)
            {
                try
                {
                    boolean needDevice = ((SWModule) module).getRequiresDevice();
                    if (needDevice)
                    {
                        return LocaleManager.getLocalizedString(msgWithDevice, true);
                    }
                }
                catch (ClassCastException ex)
                {
                    //do nothing, except swallow exception
                }
            }
        }

        return LocaleManager.getLocalizedString(msgNoDevice, true);
    }

    @Override
    protected void copyDataFiles()
    {
        copyDataToPaths(true);
    }
}
