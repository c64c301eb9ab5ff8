/*
 * Uninstall workflow. Setup marks the run as an uninstall, points the install root at the
 * installer root directory, updates install data from the installation record and takes the
 * package from it. It then calls restoreInstallRoot and sets the program folder from the record.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LocalizedException;

public class UninstallerAPI extends InstallerBaseAPI {

    UninstallerAPI(InstallData installData, InstallationRecordManager installRecordManager,
                   InstallationRecord installRecord) throws LocalizedException {
        super(installData, installRecordManager, installRecord, false);
    }

    /**
     * Hook for subclasses; NetworkUnInstallerAPI overrides it to change the type applied below.
     */
    protected InstallConsts.InstallType getInstallType() {
        return InstallConsts.InstallType.Uninstall;
    }
    
    @Override
    protected void disableOlderStandaloneModules() {
        setInstallType(getInstallType());
        // Set before the record updates the install data and before restoreInstallRoot runs.
        getInstallMode().setInstallRoot(getInstallerRootDir());

        installationRecord.updateIData(getInstallData());
        setSelectedPackage(getInstallData().getSelectedPackage());

        restoreInstallRoot();
        getInstallMode().setProgramFolder(installationRecord.getProgramGroupFolder());
    }

    @Override
    public String getVersion2() {
        return getInstallationRecord().getVersion();
    }

    @Override
    public boolean isPayloadMissing() {
        return false;
    }

}
