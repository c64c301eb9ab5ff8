/*
 * Builds the single installer object for the run, choosing its concrete type from the install
 * data, the saved installation record and the InstallationMode setting. The first call to
 * getInstance loads data and record, picks the type, constructs the object, then calls
 * disableOlderStandaloneModules to finish its setup. Later calls return that same object and
 * ignore their argument.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.data.IDataManager;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.RuntimeUtilities;

public class InstallerFactory {
    /**
     * Shared by all callers; set only inside getInstance and never reset.
     */
    private static InstallerBaseAPI instance = null;

    // This is basically a callback for reporting install loading progress to the client
    private static void reportProgress(MessageHandler progressHandler, final String msg) {
        // A null handler means no progress text is printed.
        if (progressHandler != null) {
            progressHandler.printLine(msg);
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two installers.
     */
    public static synchronized InstallerBaseAPI getInstance(MessageHandler progressHandler) {
        if (instance == null) {
            reportProgress(progressHandler, "Loading installation data");
            InstallData installData = IDataManager.getInstallData();
            reportProgress(progressHandler, "Loading installation record");
            InstallationRecordManager installRecordManager = InstallationRecordManager.getInstance();
            // A null result is treated below as having no previous installation.
            InstallationRecord installRecord = installRecordManager.load((String) null);

            InstallConsts.InstallType installType = installData.getInstallType();
            // The setting overrides the install data's type. Example: setting Uninstall with a
            // record of type NetworkInstall gives NetworkUnInstall, while no setting match, type
            // Install and an existing record give Upgrade.
            if (RuntimeUtilities.InstallerSetting.InstallationMode.getValue().equals(
                InstallConsts.InstallType.Uninstall.name())) {
                // for uninstall check if the current installation is network
                if (installRecord != null
                    && installRecord.getInstallType() == InstallConsts.InstallType.NetworkInstall) {
                    installType = InstallConsts.InstallType.NetworkUnInstall;
                } else {
                    installType = InstallConsts.InstallType.Uninstall;
                }
            } else if (RuntimeUtilities.InstallerSetting.InstallationMode.getValue().equals(
                InstallConsts.InstallType.NetworkInstall.name())) {
                installType = InstallConsts.InstallType.NetworkInstall;
            } else if (installType == InstallConsts.InstallType.Install && installRecord != null) {
                installType = InstallConsts.InstallType.Upgrade;
            }
            switch (installType) {
                case Install:
                default:
                    // DownloadOnly and DownloadSelectedProd run on the fresh installer too; its
                    // init builds the workflow of the install data's type.
                    instance = new FreshInstallerAPI(installData, installRecordManager, installRecord, true);
                    break;
                case Update:
                    instance = new UpdaterAPI(installData, installRecordManager, installRecord);
                    break;
                case Upgrade:
                    instance = new UpgraderAPI(installData, installRecordManager, installRecord);
                    break;
                case Uninstall:
                    instance = new UninstallerAPI(installData, installRecordManager, installRecord);
                    break;
                case NetworkInstall:
                    instance = new NetworkInstallerAPI(installData, installRecordManager, installRecord);
                    break;
                case NetworkUnInstall:
                    instance = new NetworkUnInstallerAPI(installData, installRecordManager, installRecord);
                    break;
                case EnvironmentSetup:
                    throw new RuntimeException("Not Implemented Yet!!");
            }
            // Second setup step, run once on the newly built object; the subclasses shown override
            // it to set their install type, product and package.
            instance.disableOlderStandaloneModules();
        }
        return instance;
    }

}
