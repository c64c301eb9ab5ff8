/*
 * Drives an Upgrade over an existing installation record, taking into account any update already
 * applied to it. setInstallationRecord sets updateApplied when the record's current version
 * differs from its original version. isSilentModeSupported returns that flag, and it decides
 * whether udata.dat is loaded into updateData and whether version strings, payload checks and
 * archive sizes draw on the update. disableOlderStandaloneModules sets up the install root,
 * selection, options and payload location from the record. Update modules come from the update
 * package whose ref key matches the selected package.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.api.InstallConsts.InstallType;
import workflow.ArchiveEntry;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.IDataManager;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class UpgraderAPI extends InstallerBaseAPI {

    /**
     * logger
     */
    private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.api.UpgraderAPI");
    
    /**
     * Starts false and is only ever assigned true, in setInstallationRecord, so once set it lasts
     * for the object's lifetime.
     */
    private boolean updateApplied;

	/**
	 * Stays null unless an update was found applied when disableOlderStandaloneModules ran.
	 * getUpdatePackage, getVersionString and getImageVersion2 check for that.
	 */
	private UpdateData updateData;

	UpgraderAPI(InstallData installData,
			InstallationRecordManager instRecordManager,
			InstallationRecord installationRecord) throws LocalizedException {
    		super(installData, instRecordManager, installationRecord, true);    
    		
    }
    
    @Override
    protected void disableOlderStandaloneModules() {
    	
        super.disableOlderStandaloneModules();

        final Logger logger = LogUtils.getLogger("com.ellarel.installer.api.UpgraderAPI");
        logger.debug("This is an existing " + installationRecord.getVersion() + " installation under " +
                             installationRecord.getInstallationRoot());
        setInstallType(InstallType.Upgrade);

        getInstallMode().setInstallRoot(installationRecord.getxInstallDir());

        // Must run before getSelectedPackage below reads the install data.
        installationRecord.updateIData(getInstallData());
        
        if (isSilentModeSupported()) {
        	// Needs installationRecord, because the file is <xInstallDir>/data/udata.dat.
        	updateData = IDataManager.getUpdateData(getUdataFile());
        }

        // copy from Update 
        setSelectedPackage(getInstallData().getSelectedPackage());
        
        checkDiskSpace(installationRecord.getInstallationRoot());
        getInstallMode().setProgramFolder(installationRecord.getProgramGroupFolder());
        setPreserveSettings(installationRecord.getCreateShortcutsForAllUsers());
        setCreateDesktopLinks(installationRecord.getCreateDesktopShortcuts());
        setShowFinish(installationRecord.getCreateProgramGroupShortcuts());
        
        // When no payload archives are present, the payload folder falls back to the original
        // image, e.g. origImagePath "D:\img" gives "D:\img\payload".
        if (!hasPayloadArchives())
            setPayloadLocation(new File(installationRecord.getOrigImagePath(), "payload"));
        
        loadArchiveContentInfo();
        
    }
    
    /**
     * Marks the update as applied when the record's current version differs from its original version.
     */
    @Override
    public void setInstallationRecord (InstallationRecord installationRecord) {
    	super.setInstallationRecord(installationRecord);
    	
    	if (this.installationRecord != null) {
    		// The null check is on the field the base call stored, while the versions are read
    		// from the argument. Example: original "1.0" and current "1.1" set the flag, while
    		// equal versions leave it as it was.
    		String originalVersion = installationRecord.getOriginalVersion();

    		String currentVersion = installationRecord.getVersion();
    		
    		if (!originalVersion.equals(currentVersion)) {
    			updateApplied = true;
    			LOG.debug("Update already applied, current version: " + currentVersion);
    		}
    	}
    	
    }
    
    @Override
    public boolean isSilentModeSupported() {
    	return this.updateApplied;
    }


    public UpdateData getUpdateData() {
		return updateData;
	}
    
    @Override
    public boolean isPayloadMissing() {

        // Computed once and cached through payloadChecked, so later calls return the first answer
        // even if files appear afterwards.
        if (!payloadChecked) {
            payloadChecked = true;
            payloadMissing =false;
            
            if (hasPayloadArchives()) {
            	payloadMissing = !hasAllArchives(resolvePayloadLocation());
            } else {
            	payloadMissing = true;
            }
            
            if (!payloadMissing && isSilentModeSupported()) {
            	
            	// With an update applied, the base payload is not enough. The payload counts as
            	// missing until a folder holding every update archive is found.
            	payloadMissing = true;
            	
            	// check if payload path is set
            	String filePath = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.PayloadLocationFromUser);
            	// The user-supplied folder is tried first, and a blank or absent setting skips it.
            	if (filePath != null && !filePath.trim().isEmpty()) {
            		File payloadDir = new File(filePath);
            		LOG.debug(RuntimeUtilities.InstallerSetting.PayloadLocationFromUser.getKey() + " is set to " + payloadDir);
      
            		payloadMissing = !allArchivesPresent(payloadDir);
            	}
            	
            	if (payloadMissing) {
            	
            		String origUpdateImagePath = 
            			InstallerFactory.getInstance(null).getInstallationRecord().getOrigUpdateImagePath();
            		File payloadDir = new File(origUpdateImagePath, "payload");
            		LOG.debug("Try to find Update Payload at " + payloadDir);
            		// The folder inside the image is used only if it exists and
            		// IgnorePayloadOnImage does not parse as "true". An absent setting parses as
            		// false, so it does not block the check.
            		if (payloadDir.exists()
            				&& !Boolean.parseBoolean(
            						RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IgnorePayloadOnImage))) {
                		LOG.debug("Update Payload was found within the image, " + payloadDir + " exists.");
            			payloadMissing = !allArchivesPresent(payloadDir);
            		}
                	
            	}
            }
                    
        }
        
        return payloadMissing; 
    }
    

	protected File getUdataFile() {
		File dataDir = new File(installationRecord.getxInstallDir(), "data");
		return new File(dataDir, "udata.dat");
	}
  
	/**
	 * Get all archives we're going to update
	 * 
	 * @return
	 */
	public Set<Archive> getUpdateArchives() {
		// The HashSet collapses archives that several modules share.
		HashSet<Archive> archives = new HashSet<Archive>();
		for (Module m: getModulesToInstall2()) {
			archives.addAll(m.getArchives(RuntimeUtilities.getInstallPlatform(), 
					InstallerFactory.getInstance(null).getInstallationRecord()));
		}
		return archives;
	}
	
	/**
	 * Get all archive entries should be updated
	 * 
	 * @param destPath
	 * @return
	 */
	public Set<ArchiveEntry> getUpdateArchiveEntries(String destPath) {
		// Each module's destination is resolved against destPath, giving one entry per destination
		// and archive pair for that module.
		Set<ArchiveEntry> entries = new HashSet<>();
		for (Module m: getModulesToInstall2()) {
			File dest = m.getAbsoluteDestinationPath(new File(destPath));
			List<Archive> archives = m.getArchives(
					RuntimeUtilities.getInstallPlatform(), InstallerFactory.getInstance(null).getInstallationRecord());
			LOG.debug("Update Module: " + m.getNameNoHtml() + " dest: " + dest);
			for (Archive a: archives) {
				entries.add(new ArchiveEntry(dest.getAbsolutePath(), a));
			}
		}
		return entries;
	}
	
	public Package getUpdatePackage() {
		// Null when there is no update data or no update package matches the selected package's
		// ref key.
		Package p = null;
		if (null != updateData) {
			p = updateData.getPkgByRef(getSelectedPackage2().getRefKey());
		}
		return p;
	}

	/**
	 * Try to find package/modules from Update installation data 
	 * @return
	 */
	public List<Module<?>> getModulesToInstall2() {
		
		// Stays empty when there is no update package.
		List<Module<?>> toInstall = new ArrayList<Module<?>>();
		
		final Package up = getUpdatePackage();
		// Update package selection is refreshed from the modules to install
		if (null != up) {
			// Each module of the update package is selected only if a module returned by
			// getModulesToInstall has the same ref key. The flags are set before
			// getModules2install is called.
			for (final IDataEltDecorator<? extends Module<?>> decorator: up.getAllModules()) {
				decorator.setSelected(false);
				
				for (Module<?> m: getModulesToInstall()) {
					if (decorator.getElement().getRefKey().equals(m.getRefKey())) {
						decorator.setSelected(true);
						LOG.debug("Module to update for upgrade mode:" + decorator.getElement().getNameNoHtml() 
								+ " key:" + m.getRefKey());					
						break;
					}
				}
			}
			toInstall = up.getModules2install();
		}
	
		return toInstall;
	}
  
	private boolean allArchivesPresent(File payloadDir) {
		HashSet archives = new HashSet();
		
		// Example: an archive named "core" must exist as the regular file payloadDir/core.xz. The
		// first one missing returns false.
		archives.addAll(updateData.getArchivesForPlatform(RuntimeUtilities.getInstallPlatform()));
		
		for (Iterator it=archives.iterator(); it.hasNext(); ) {
			Archive a = (Archive)it.next();
			File aFile = new File(payloadDir, a.getName()+".xz");
			if (!(aFile.exists() && aFile.isFile())) return false;				
		}
		
		LOG.debug("All Update archives was found in the image by checking udata file under " + getUdataFile());
		return true;
	}
	
	@Override
	public long getDownloadSize() {
		// Returns the base size unchanged; the log line is written on every call.
		long size = super.getDownloadSize();
		
		LOG.debug(MessageFormat.format("Update has been applied. Need to add Update download size. Total size is: {0}", 
				size));
		
		return size;
	}
	
	public String getVersionString() {
		String v = getInstallData().getVersion();
		// Falls back to the install data's version unless an update is applied and its data
		// loaded. getImageVersion2 follows the same rule.
		if (isSilentModeSupported() && getUpdateData() != null) {
			v = getUpdateData().getVersion();
		}
		return v;
	}
	
	public String getImageVersion2() {
		String version =  getInstallData().getImageVersion();
		
		if (isSilentModeSupported() && getUpdateData() != null) {
			version = getUpdateData().getImageVersion();
		}
		return version;
	}
	
    @Override
    public long calculateArchiveSize(String archivePathname) {

        long size = super.calculateArchiveSize(archivePathname);
        
        // A zero base size is returned at once, so nothing from the update is added to it.
        if (size == 0) return 0;
        
        if (isSilentModeSupported()) {
        	// only for Update and with Update applied
        	
        	LOG.debug(MessageFormat.format("Update has been applied. Need to add Update install size to original size {0}",
        			size));
        	
        	// Example: base 100 plus update entries of 20 and 30 uncompressed gives 150.
        	Set<ArchiveEntry> entries = getUpdateArchiveEntries(archivePathname);
        	for (ArchiveEntry e: entries) {
            	size +=  e.uncompressedSize();	
        	}
        }
        
        return size;
    }


	/**
	 * Built from the factory's record, giving <origUpdateImagePath>/payload without checking that
	 * it exists.
	 */
	public File getUpdatePayloadPath() {
		String origUpdateImagePath = 
			InstallerFactory.getInstance(null).getInstallationRecord().getOrigUpdateImagePath();
		File payloadDir = new File(origUpdateImagePath, "payload");
		LOG.debug("The update payload location is at: " + payloadDir);
		return payloadDir;
	}
	
	
	public String getTargetVersion() {
		// The record's current version, which differs from its original version once an update is
		// applied.
		return getInstallationRecord().getVersion();
	}
	
	@Override
	public boolean hasModulesToInstall() {
		// Uses the base selected package, not the update package: true if it has modules to
		// install or scripts to run.
		boolean hasModulesToInstall = 
				!getSelectedPackage2().getModules2install().isEmpty() 
				|| getSelectedPackage2().hasScriptsToExecute();
		return hasModulesToInstall;
	}
	
}
