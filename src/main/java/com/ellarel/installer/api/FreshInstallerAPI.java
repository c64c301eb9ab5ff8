/*
 * Drives a first-time installation on top of the shared base installer. isAvailable lets the run
 * go ahead unless a selected software module needs a device while no device module is selected.
 * disableOlderStandaloneModules is called by the factory right after construction. It runs the
 * base step, sets the install type from the install data, and picks product and package either
 * from a saved download record, when one exists, or from the current selection. It then loads the
 * archive content info for that package.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;

class FreshInstallerAPI extends InstallerBaseAPI {

    FreshInstallerAPI(InstallData installData, InstallationRecordManager installRecordManager,
                      InstallationRecord installRecord, boolean initStrGen) throws LocalizedException {
        super(installData, installRecordManager, installRecord, initStrGen);
        LogUtils.getLogger("com.ellarel.installer.api.InstallerBaseAPI").debug("This is a fresh installation.");
    }

    @Override
    public boolean isAvailable() {
        // we need to check if somebody selected device for standalone install only
        boolean depRequiresDevice = false;
        for (Module module : getSelectedPackage2().getSelectedSWModules()) {
            // The loop breaks as soon as the flag turns true, so the left operand of || is always
            // false here and the expression reduces to this module's own requiresDevice value. A
            // module that is not an SWModule throws ClassCastException, and a null flag throws
            // NullPointerException.
            depRequiresDevice = depRequiresDevice
                || !((SWModule) module).getRequiresDevice().booleanValue() ? false : true;
            if (depRequiresDevice) {
                break;
            }
        }
        // Example: with two selected software modules, one of which requires a device, and zero
        // selected device modules, the result is false; when no module requires a device, it stays
        // true even with no devices.
        boolean result = true;
        if (depRequiresDevice) {
            result = (getSelectedPackage2().getSelectedDeviceModules().size() > 0);
        }
        return result;
    }

    @Override
    protected void disableOlderStandaloneModules() throws LocalizedException {
        super.disableOlderStandaloneModules();

        setInstallType(getInstallData().getInstallType());
        if (hasDownloadRecord()) {
            // The download record overrides the user's selection: product and package come from
            // the references stored in that record.
            previousInstallationRecord = InstallationRecordManager.loadFile(getDownloadRecordFile(getInstallerRootDir()));

            // Only the presence of a selected product is tested here; the product actually set is
            // looked up by the reference held in the record.
            if (getInstallData().getSelectedProduct() != null) {
                setProduct(getInstallData().getProdByRef(previousInstallationRecord.getInstalledProduct()));
                LogUtils.getLogger("com.ellarel.installer.api.InstallerBaseAPI").debug(
                    "Selected Product for Downloaded image is: " + getInstallMode().getProduct().getRefKey());

                setSelectedPackage(getInstallData().getPkgByRefForDownloadedImage(
                    previousInstallationRecord.getInstalledPackage(), getInstallMode().getProduct()));
            } else {
                setSelectedPackage(getInstallData().getPkgByRef(
                    previousInstallationRecord.getInstalledPackage()));
            }

            LogUtils.getLogger("com.ellarel.installer.api.InstallerBaseAPI").debug(
                "Selected Package for Downloaded image is: " + getSelectedPackage2().getRefKey());

            // Runs after product and package are set, updating the install data from the record.
            previousInstallationRecord.updateIDataForDownloadedImage(getInstallData());
        } else {
            if (getInstallData().getSelectedProduct() != null) {
                setProduct(getInstallData().getSelectedProduct());
                LogUtils.getLogger("com.ellarel.installer.api.InstallerBaseAPI").debug(
                    "Selected Product is: " + getInstallData().getSelectedProduct().getName());

                // If the selected product has no selected package, this branch sets no package at
                // all.
                if (getInstallData().getSelectedProduct().getSelectedPackage() != null) {
                    setSelectedPackage(getInstallData().getSelectedProduct().getSelectedPackage());
                    LogUtils.getLogger("com.ellarel.installer.api.InstallerBaseAPI").debug(
                        "Selected Package is: " + getInstallData().getSelectedProduct().getSelectedPackage().getName());
                }
            } else {
                setSelectedPackage(getInstallData().getSelectedPackage());
            }
        }
        // Reached on both branches, after the package is chosen.
        loadArchiveContentInfo();
    }
}
