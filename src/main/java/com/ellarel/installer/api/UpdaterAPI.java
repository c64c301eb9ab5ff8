/*
 * Drives an Update installation over an edition that is already installed.
 * disableOlderStandaloneModules marks the install as an Update and calls collectEditions.
 * collectEditions asks the registry for editions that match the update data's versions, build
 * version and package refs, skips network installs, and hands the first remaining edition to
 * onInstalledEditionFound. onInstalledEditionFound and onStatusMessage share one sequence: check
 * disk space, set the install root, load that edition's installation record, then copy its options
 * onto this API. The editions map gathered along the way is shared with callers through
 * getEditions.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.api.InstallConsts.InstallType;
import registry.manager.RegistryManager;
import validators.DiskSpaceResult;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class UpdaterAPI extends InstallerBaseAPI {
	
	/**
	 * logger
	 */
	private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.api.UpdaterAPI");
	
	//Each entry in the map represents an installed edition, known by InstalledEditionInfo object 
	private Map<String, InstalledEditionInfo> editions = new LinkedHashMap<String, InstalledEditionInfo>();

	public UpdaterAPI(InstallData installData,
			InstallationRecordManager instRecordManager,
			InstallationRecord installationRecord) throws LocalizedException {
		
		super(installData, instRecordManager, installationRecord, true);
		
	}
	
    @Override
    protected void disableOlderStandaloneModules() throws LocalizedException {
    	
    	super.disableOlderStandaloneModules();
    	
		// collectEditions must run after this, because onInstalledEditionFound replaces the
		// package set here with the one matching the found edition's ref key.
		setInstallType(InstallType.Update);
		setSelectedPackage(getUpdateData().getSelectedPackage());
		
		LOG.debug("This is an Update installation.");
		
		collectEditions();

    }
    
    @Override
	public void onInstalledEditionFound(InstalledEditionInfo e) throws LocalizedException {
	
		setSelectedPackage(getUpdateData().getPkgByRef(e.getRefKey()));

		// update disk space info for the new selected package?
		DiskSpaceResult diskSpaceResult = checkDiskSpace(e.getInstalledPath());
		
		if (!diskSpaceResult.hasEnoughSpace()) {
			String available = FileUtilities.SizeUnit.formatSize(diskSpaceResult.getRequiredSpace());
			String required = FileUtilities.SizeUnit.formatSize(diskSpaceResult.getMaxSpace());
			throw new LocalizedException(StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE_TTILE,StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE_FOR_UPDATE, e.getInstalledPath(), available, required);		
		}

		// The install root is set first; the record file is then resolved from getLogDirectory()
		// and loaded into the base class.
		getInstallMode().setInstallRoot(e.getXinstallPath());

		String filePath = InstallationRecordManager.getInstRecordPath(getLogDirectory());			
		File file = new File(filePath);
		LOG.debug("This is an update installation. installation data file is at " + file);
		setInstallationRecord(InstallationRecordManager.loadFile(file));
	
		// reflect update options on GUI idata
		
		// install type is already set
		
		installationRecord.updateIDataForUpdater(getUpdateData());			
		
		getInstallMode().setProgramFolder(installationRecord.getProgramGroupFolder());
		
		setPreserveSettings(installationRecord.getCreateShortcutsForAllUsers());
		
		setCreateDesktopLinks(installationRecord.getCreateDesktopShortcuts());
		
	    setShowFinish(installationRecord.getCreateProgramGroupShortcuts());	
	
	}    
	
    @Override
	public void onStatusMessage(String installPath, String xinstallDir) {
		
		checkDiskSpace(installPath);
		
		getInstallMode().setInstallRoot(xinstallDir);
		
		String installationRecordFilePath =	InstallationRecordManager.getInstRecordPath(getLogDirectory());
		File file = new File(installationRecordFilePath);
					
		LOG.debug("This is an update installation. installation record file is at " + file);

		setInstallationRecord(InstallationRecordManager.loadFile(file));
			
		// reflect update options on GUI idata
		
		setSelectedPackage(getUpdateData().getPkgByRef(installationRecord.getInstalledPackage()));

		installationRecord.updateIDataForUpdater(getUpdateData());
		
		getInstallMode().setProgramFolder(installationRecord.getProgramGroupFolder());
		
		setPreserveSettings(installationRecord.getCreateShortcutsForAllUsers());
		
		setCreateDesktopLinks(installationRecord.getCreateDesktopShortcuts());
		
	    setShowFinish(installationRecord.getCreateProgramGroupShortcuts());		
	    
	}    

    /*
     * Check if an application has a valid edition installed and thus can trigger update process 
     * @see com.ellarel.installer.api.InstallerBaseAPI#isInteractive()
     */
    @Override
	public boolean isInteractive() {
    	// True as soon as the registry returns at least one match. Unlike collectEditions, network
    	// installs are not filtered out here.
    	RegistryManager manager = RegistryManager.getInstance();
    	boolean hasInstalledEditions = manager.findInstalled(getUpdateData().getAppliesToVersions(), 
    										getUpdateData().getAppliesToBuildVersion(),
    										getUpdateData().getPkgRefs()).size() > 0;    	
    	return hasInstalledEditions;
    }   
    
    public Map<String,InstalledEditionInfo> getEditions() {
    	return editions;
    }
    
	/**
	 * @return map of localized entry label to installed edition
	 */
	public Map<String,InstalledEditionInfo> collectEditions() {
		// Example: the registry yields A (network), B and C. A is skipped and gets no label, B is
		// passed to onInstalledEditionFound, marked selected and labelled with "1", and C is
		// labelled with "2". The map is never cleared, so a second call puts values again under
		// the same labels.
		getSelectedPackage2().setSelected(false);
		boolean first = true;
		int i = 1;
		
    	RegistryManager manager = RegistryManager.getInstance();

    	Set<InstalledEditionInfo> list = manager.findInstalled(getUpdateData().getAppliesToVersions(), 
    										getUpdateData().getAppliesToBuildVersion(),
    										getUpdateData().getPkgRefs());    
    	
    	for (InstalledEditionInfo e: list) {
    		
    		Package pkg = getUpdateData().getPkgByRef(e.getRefKey());
    		
    		if (isNetworkInstall(e)) {
    			LOG.debug("This is a network install, the installation won't be updated at " + e.getInstalledPath());
    			// for network install, we don't refer the installation log
    			// nor shall we do any further update for it.
    			continue;
    		}

    		if (first) {
    			
    			// mark the first one selected
    			onInstalledEditionFound(e);
    			
    			pkg.setSelected(true);
    		} 
    		
    		// Cleared after the first edition that passes the network check, so only that one
    		// triggers onInstalledEditionFound.
    		first = false;
    		
			final String info = LocaleManager.getLocalizedString(
					StaticLanguageBundleKey.UPDATE_ONE_ENTRY_INFO, true, Integer.toString(i));
				
			editions.put(info, e);
    		i++;		
    	}
    	
    	return editions;
	}
	
	/**
	 * Reads the record from the edition's own xinstall path, not from the log directory. If no
	 * record loads, the edition counts as not a network install.
	 */
	private boolean isNetworkInstall(InstalledEditionInfo e) {
		String installationRecordFilePath =	InstallationRecordManager.getInstRecordPath(e.getXinstallPath());
		File file = new File(installationRecordFilePath);
		LOG.debug("Check if this is a network install with InstRecord.dat at " + file);
		
		InstallationRecord ir = InstallationRecordManager.loadFile(file);
		boolean isNetInstall = false;
		if (ir!=null) {
			isNetInstall = ir.getInstallType() == InstallType.NetworkInstall;
		}
		return isNetInstall;
	}
	
	public String getInstalledDescription(InstalledEditionInfo info) {
		
		// Broadcast the path so that caller can perform space evaluation 
		onInstalledEditionFound(info);
		
		File installed = new File(info.getInstalledPath()).toPath().normalize().toFile();
	    List<ArchiveInfo> archives = InstallerFactory.getInstance(null).getDestinationEntries(installed.getAbsolutePath(),50);
	    String destination = "";
	    // With one archive, its destination path is used as is. With several, each path gets a
	    // trailing semicolon, e.g. "C:\a;C:\b;". With none, the string stays empty.
	    if (1 == archives.size()) {
	    	destination = archives.get(0).getDestinationDir().getAbsolutePath();
	    } else {
	    	for (ArchiveInfo archive: archives) {
	    		destination = MessageFormat.format("{0}{1};",
	    						destination, archive.getDestinationDir().getAbsolutePath());
	    	}
	    	
	    }
		String packageName = getUpdateData().getPkgByRef(info.getRefKey()).getName();
		
		
		String desc = LocaleManager.getLocalizedString(
				StaticLanguageBundleKey.UPDATE_PACKAGE_INFO, true, 
				info.getVersion(), destination, packageName);
		
		return desc;
	}  


	/**
	 * Casts the base install data, so this works only when the API was built with UpdateData.
	 */
	public UpdateData getUpdateData() {
		return (UpdateData)super.getInstallData();
	}


	@Override
	public InstallData getInstallData() {
		return getUpdateData();
	}
	
}
