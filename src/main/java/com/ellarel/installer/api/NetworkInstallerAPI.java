/*
 * A fresh-install variant for network installations, configured from the installation record
 * rather than the user's selection. Its setup marks the run as NetworkInstall, writes that type
 * into the record, updates the install data from the record, then takes package and product from
 * the install data. Payload and device checks always pass, and the default directory is a per-run
 * folder under the user's home. Only shortcuts flagged for remote installs are kept.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

/**
 * Installation method used for a network install. Essentially a fresh installation.
 */
public class NetworkInstallerAPI extends FreshInstallerAPI {
    private final static String NETWORK_INSTALLS_DIR_NAME = ".network_installs";
    /**
     * Computed once at class load, so all instances in a run share it. The millisecond time
     * follows the name directly with no separator, e.g.
     * <user.home>/<ellarelDirName>/.network_installs1712345678901.
     */
    private final static String networkInstallRoot = RuntimeUtilities.getSystemSetting("user.home")
        + File.separatorChar + InstallConsts.ellarelDirName + File.separatorChar + NETWORK_INSTALLS_DIR_NAME
        + System.currentTimeMillis();
    /**
     * Filled lazily from the installation record by getVersion2.
     */
    private String cachedVersion;

    public NetworkInstallerAPI(InstallData installData, InstallationRecordManager installRecordManager,
                               InstallationRecord installRecord) throws LocalizedException {
        // Passes false for initStrGen, unlike the fresh installer the factory builds.
        super(installData, installRecordManager, installRecord, false);
    }

    /**
     * Replaces the fresh-install step entirely: neither the base step nor loadArchiveContentInfo
     * runs here, and the install type is set before the root-dir check.
     */
    @Override
    protected void disableOlderStandaloneModules() {
        LogUtils.getLogger("com.ellarel.installer.api.NetworkInstallerAPI").debug(
            "This is a network install " + installationRecord.getVersion() + " original installation under "
                + installationRecord.getInstallationRoot());
        setInstallType(InstallConsts.InstallType.NetworkInstall);
        if (RuntimeUtilities.InstallerSetting.InstallerRootDir.getValue() == null) {
            throw new LocalizedException("InstallerRootDir is missing, cannot continue.");
        }
        installationRecord.setInstallTypeStr(InstallConsts.InstallType.NetworkInstall.name());
        installationRecord.updateIData(getInstallData(), false, false);
        // Runs after updateIData, so the package comes from the install data as that call left it.
        setSelectedPackage(getInstallData().getSelectedPackage());
        if (getInstallData().getSelectedProduct() != null) {
            setProduct(getInstallData().getSelectedProduct());
            LogUtils.getLogger("com.ellarel.installer.api.NetworkInstallerAPI").debug(
                "Selected product is: " + getInstallData().getSelectedProduct().getRefKey());
        }
    }

    @Override
    public boolean isPayloadMissing() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        LogUtils.getLogger("com.ellarel.installer.api.NetworkInstallerAPI").debug("No device needed for network install.");
        return true;
    }

    @Override
    public String getDefaultInstallDir() {
        // Unlike getSelectedInstallDir, this value does not depend on the record.
        return networkInstallRoot;
    }

    @Override
    public String getSelectedInstallDir() {
        return getInstallationRecord().getInstallationRoot();
    }

    @Override
    public void initLogFile() {
        // The log folder is <default dir>/.xinstall; mkdirs also creates any missing parent
        // folders.
        final File installFolderRequest = new File(getDefaultInstallDir() + File.separator
            + InstallConsts.xinstallDirName);
        installFolderRequest.mkdirs();
        archiveLogFile(installFolderRequest.getAbsolutePath());
    }

    @Override
    public String getVersion2() {
        // Once a non-null version is cached, later changes to the record are not seen; a null
        // record version is looked up again on each call.
        if (installationRecord != null && cachedVersion == null) {
            cachedVersion = installationRecord.getVersion();
        }
        return cachedVersion;
    }

    // keep only the shortcuts meant for remote installs
    @Override
    protected Set<Shortcut> filterShortcuts(Set<Shortcut> shortcuts, Shortcut.ShortcutType shortcutType) {
        // Entries are removed from the set the base method returned, so that set must be
        // modifiable.
        Set<Shortcut> filteredShortcutList = super.filterShortcuts(shortcuts, shortcutType);
        Iterator<Shortcut> it = filteredShortcutList.iterator();
        while (it.hasNext()) {
            Shortcut shortcut = it.next();
            if (!shortcut.isRemoteInstall()) {
                it.remove();
            }
        }
        return filteredShortcutList;
    }

}
