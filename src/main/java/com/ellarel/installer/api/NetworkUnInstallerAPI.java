/*
 * Uninstall variant for network installations; it only changes the install type that
 * UninstallerAPI's setup step applies.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LocalizedException;

public class NetworkUnInstallerAPI extends UninstallerAPI {

    public NetworkUnInstallerAPI(InstallData installData, InstallationRecordManager installRecordManager,
                                 InstallationRecord installRecord) throws LocalizedException {
        super(installData, installRecordManager, installRecord);
    }
    
    @Override
    protected InstallConsts.InstallType getInstallType() {
        return InstallConsts.InstallType.NetworkUnInstall;
    }

}
