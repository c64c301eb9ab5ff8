/*
 * Holds the state of a previous installation and re-applies it to the installer's data model, and
 * is read and written as XML through JAXB. The record holds the version, paths, shortcut flags,
 * the installed product, package and modules, the executed scripts and the registry entries.
 * updateIData selects the recorded product and package and locks the modules recorded as
 * installed. It then decides which of their scripts stay selected and narrows the package list to
 * the installed package plus its upgrade targets. The download and updater variants instead
 * reselect modules of the package returned by InstallerFactory. The record must be filled, by
 * setters or by loading, before any update method runs, because each one reads installedModules.
 * installedArchives is filled only by updateIData and is never written to the file.
 */
package com.ellarel.installer.data.postInst;

import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import registry.manager.RegistryManager;

import org.slf4j.Logger;

/**
 * Basic structure of "instRecord.dat" file.
 * This file is loaded to restore installer state. 
 */
@XmlRootElement
public class InstallationRecord {
    protected static final Logger logger = LogUtils.getLogger(InstallationRecord.class.getName());

    /**
     * Installed version number.
     */
    private String version;
    
    /**
     * Written as an XML attribute next to version; the manager's create sets both to the same
     * value, so they differ only if version is later changed.
     */
    private String originalVersion;
    /**
     * Defaults to "NA", so a record whose image version was never set still writes this attribute
     * instead of leaving it out.
     */
    private String imageVersion = "NA";

    /** 
     * Specify the path where the program is installed.
     */
    private String installationRoot;
    
    /**
     * Specify the subfolder created in the Program Group/Start Menu.
     */
    private String programGroupFolder;
    
    /**
     * Check this option to install shortcuts on the Desktop.
     */
    private Boolean createDesktopShortcuts;
    
    /**
     * Check this option to install shortcuts in the Start Menu Program Group.
     */
    private Boolean createProgramGroupShortcuts;
    
    /**
     * Check this option to create shortcuts for all users.
     */
    private Boolean createShortcutsForAllUsers;
    
    /**
     * Installed Edition
     */
    private String installedPackage;
    
    /**
     * Installed Product
     */
    private String installedProduct = "NA";
    
    /**
     * Original Installation Image
     */
    private String origImagePath;

    /**
     * Downloaded Installation image directory
     */
    private String downloadDir = null;
    
    /**
     * ellarel install directory
     */
    private String xInstallDir;
    
    /**
     * Windows Registry Key of install location
     */
    private String installRegKey;
    
    /**
     * Original update image path
     */
    private String origUpdateImagePath;
    
    /**
     * Installation type, stored as the name of an InstallType
     */
    private String installTypeStr;
    
    /**
     * Install location
     */
    private HashSet<String> installPaths;
    
    /**
     * completed scripts: scripts executed 
     */
    private HashSet<ExecutedScript> executedScripts;
    
    /**
     * Installed Modules: Map.<refKey, name>
     */
     private HashMap<String, String> installedModules = new HashMap<String, String>();
     
    /**
     * Installed Shortcuts
     */
    private HashSet<String> installedShortcuts = new HashSet<String>();
    
    /**
     * Registry Entries
     */
    private Set<RegistryEntry> registryEntries = new HashSet<RegistryEntry>();
    
    /**
     * Installed Archives: Map.<archiveName, destination>
     */
    private HashMap<String, Set<String>> installedArchives = new  HashMap<String, Set<String>>();
         
    /**
     * JAXB builds records through this no-argument constructor. These two sets are created here so
     * that addInstallPath and addScript work on a fresh record.
     */
    public InstallationRecord() {
        installPaths    = new HashSet<String>();
        executedScripts = new HashSet<ExecutedScript>();
    }

    /**
     * Update the InstallData based on values found in this record.
     * @param idata
     */
    public void updateIData(InstallData idata){
        // Runs the full update with both upgrade mode and GUI mode on.
        updateIData(idata, true, true);
    }
    
    /**
     * Update the InstallData based on values found in this record.
     * @param idata
     * @param upgradeMode True selects scripts as for an upgrade
     * @param gui_mode - whether it needs to update gui info or not
     */
    public void updateIData(InstallData idata, boolean upgradeMode, boolean gui_mode){

        // Set to the package whose refKey equals installedPackage; if none matches it stays null,
        // and the method stops after the script step, before any package list is narrowed.
        com.ellarel.installer.data.Package selectedPackage = null;
        // Collects the scripts of the installed package and of every locked module; whether each
        // one is selected is decided only after all modules are processed.
        List<IDataEltDecorator> tempScripts = new ArrayList<IDataEltDecorator>();

        // Each product is selected only if its refKey equals installedProduct, and every other
        // product is deselected; with the default "NA", any product whose key differs is
        // deselected.
        if (getInstalledProduct() != null) {
            for (Product product : idata.getProducts()){
                product.setSelected(product.getRefKey().equals(getInstalledProduct()));
            }
        }

        // A copy, so the fixed packages added below do not change the list that idata returns.
        List<com.ellarel.installer.data.Package> packages = 
                new ArrayList<Package>(idata.getActivePackages());
		
		// When products exist, the two packages with these fixed refKeys are taken from all
		// packages, so they get the same selection and locking work even when they are not active.
		if (!idata.getProducts().isEmpty())
        for (com.ellarel.installer.data.Package aPackage: idata.getAllPackages()) {
            if (aPackage.getRefKey().equals("DocNav_PCKG") || aPackage.getRefKey().equals("XiC_PCKG")) {
                packages.add(aPackage);
            }
        }
        
        for (com.ellarel.installer.data.Package aPackage: packages){
            // Plain key equality; a null installedPackage matches nothing, so every package is
            // deselected.
            boolean toBeSelected = aPackage.getRefKey().equals(getInstalledPackage());
            aPackage.setSelected(toBeSelected);

            if (toBeSelected){
                selectedPackage = aPackage;
            }

            for (IDataEltDecorator module : aPackage.getAllModules()){
                // In the installed package every module is first deselected, and outside GUI mode
                // it is made read-only; the matching below then reselects the modules that are
                // recorded.
                if(toBeSelected) {
                    module.setSelected(false);
                    if (!gui_mode) {
                        module.setReadOnly(true);
                    }
                    
                    tempScripts.addAll(aPackage.getPreInstScripts());
                    tempScripts.addAll(aPackage.getPostInstScripts());
                }
                
                // Each recorded refKey is tried against the module, which can match either by key
                // or by its stripped display name.
                for (String refKey : getInstalledModules().keySet()){
                	
                	// The continue skips only this key; the loop goes on with the other recorded
                	// entries, so such a module can still be locked by a name match on a different
                	// key.
                	if ( ((Module)module.getElement()).isStandalone() && (((Module)module.getElement()).getRefKey().equals(refKey))
                			&& (RegistryManager.getInstance().findFirstByRefKey((((Module)module.getElement()).getRefKey())) ==  null)) {
              		  continue;	//A standalone module that is recorded as installed but has no registry entry is not locked
              	  }
                	
                    // An exact key match locks and selects the module in both modes; only GUI mode
                    // also flags it as already installed.
                    if (((Module)module.getElement()).getRefKey().equals(refKey)){
                    	
                        if (gui_mode) {
                            module.setAlreadyInstalled(true);
                            logger.debug("Module already installed name:"+((Module)module.getElement()).getNameNoHtml() + " key:"+ refKey);
                        }
                        module.setReadOnly(true);
                        module.setSelected(true);
                        
                        // carry over the archives
                        for (Archive ar : ((Module<?>)module.getElement()).getArchives(RuntimeUtilities.getInstallPlatform(), null)) {
                            // installedArchives maps each archive name to the set of destination
                            // directories. For example, one archive shared by two locked modules
                            // with destinations A and B ends with {A, B}. Afterwards the module's
                            // own archive set is replaced by an empty set, so the names and
                            // destinations remain in installedArchives.
                            Set<String> vals = getInstalledArchives().get(ar.getName());
                            if (vals == null) {
                               vals = new HashSet<String>();
                               getInstalledArchives().put(ar.getName(), vals);
                            } 

                            vals.add(((Module)module.getElement()).getDestinationDirectory());
                        }
                        
                        ((Module)module.getElement()).setArchives(new HashSet<>());
                        
                        // The scripts of the locked module join the pending list, so the upgrade
                        // rules below decide them too.
                        tempScripts.addAll(((Module)module.getElement()).getPreInstScripts());
                        tempScripts.addAll(((Module)module.getElement()).getPostInstScripts());
                        
                    } else if (TextTimeVersionUtils.stripHtml(((Module)module.getElement()).getName()).equals(getInstalledModules().get(refKey))){
                        // a module with the same name is already installed -- lock it
                        module.setReadOnly(true);
                        // Unlike the key match, this branch does not flag the module as already
                        // installed and does not move its archives, so the module keeps its
                        // archive set.
                        module.setSelected(true);
                        logger.debug("Module with same name already installed, name:"+
                                        ((Module)module.getElement()).getNameNoHtml() + " key:"+ refKey);
                        tempScripts.addAll(((Module)module.getElement()).getPreInstScripts());
                        tempScripts.addAll(((Module)module.getElement()).getPostInstScripts());
                    }
                    
                }
            }
        }
        
        // Checked only outside upgrade mode; getInstallType falls back to Install when the stored
        // type is missing or unknown.
        boolean isNwi = this.getInstallType() == InstallType.NetworkInstall;
        for (IDataEltDecorator dec : tempScripts) {
            // In upgrade mode a script ends up selected only if it runs on upgrade and its refKey
            // appears among the executed scripts. For example, an upgrade-enabled script recorded
            // as executed is selected, while one never executed is deselected.
            if (upgradeMode) {
                if (!dec.getRunOnUpgradeMode()) {
                    dec.setSelected(false);
                } else {
                    // The script is deselected first so that it is reselected only when the search
                    // below finds a matching executed entry.
                    dec.setSelected(false);
                    String refKey = ((Script)dec.getElement()).getRefKey();
                    
                    for (ExecutedScript exec : getExecutedScripts()) {
                        if (exec.getScriptRefKey().equals(refKey)) {
                            dec.setSelected(true);
                            break;
                        }
                    }
                }
            } else {
                // Outside upgrade mode, a network install locks off every script not marked for
                // remote install; all other scripts keep their current state.
                if (isNwi && !dec.getRemoteInstall()) {
                    dec.setReadOnly(true);
                    dec.setSelected(false);
                }
            }
        }
        

        // Returning here leaves idata's package list and the product's packages untouched, but the
        // product selection, module locks and script choices made above stay applied.
        if (selectedPackage == null) {
            logger.warn("installed Edition not found, refKey: " + getInstalledPackage());
            return;
        }
        logger.debug("installed Edition is:" + selectedPackage.getName() + " refKey: " + selectedPackage.getRefKey());

        // The installed package comes first, followed by its upgrade targets; this list replaces
        // all packages held by idata.
        List<Package> packageList = new ArrayList<Package>();
		packageList.add(selectedPackage);
		
		/* At this moment packageList is containing the already installed package. 
		 * But we want installedPackage and all of its upgradeTo editions, to be containted in packageList */
	    packageList.addAll(selectedPackage.getToUpgradeToPackages());
        idata.setPackages(packageList);
        
        
		// The selected product's package decorators are rebuilt. Each package in the list is kept
		// only if the product already lists a package with the same refKey, so packages the
		// product does not offer are dropped and the order follows packageList.
		if (idata.getSelectedProduct() != null)
		{
			List<IDataEltDecorator<Package>> newPackages = new ArrayList<IDataEltDecorator<Package>>();
			for (Package ppp : packageList)
			{
				for (IDataEltDecorator<Package> iip : idata.getSelectedProduct().getPackages())
				{
					if (iip.getElement().getRefKey().equals(ppp.getRefKey()))
					{
						// A new decorator wraps the same Package object placed in idata, and it
						// copies that package's current selected and visible flags.
						IDataEltDecorator<Package> pack = new IDataEltDecorator<Package>(ppp);
						pack.setSelected(ppp.isSelected());
						pack.setVisible(ppp.isVisible());
						newPackages.add(pack);
					}
				}
			}
			
			
			idata.getSelectedProduct().setPackages(newPackages);
		}
    }	
	
   /**
     *
     * Update the InstallData for downloading capabilities, based on values found in this record.
     * @param idata
     */
    public void updateIDataForDownloadedImage(InstallData idata){

        // Works on the package from InstallerFactory's getSelectedPackage2, not on
        // installedPackage and not on the packages in idata.
        com.ellarel.installer.data.Package p = InstallerFactory.getInstance(null).getSelectedPackage2();
        
        // First pass: each module is deselected and forced read-only, and its earlier read-only
        // state is remembered. A recorded module is then selected and, if it was editable before,
        // made editable again. Modules that are not recorded end up deselected and read-only.
        for (IDataEltDecorator module : p.getAllModules()) {
        	
        	boolean oldReadonly = false;
            module.setSelected(false);
            
            //store old readonly
            if(!module.isReadOnly()) {
        	    module.setReadOnly(true);
            } else {
        	    oldReadonly = true;
        	}
            
            for (String refKey : this.getInstalledModules().keySet()){
                if (((Module)module.getElement()).getRefKey().equals(refKey)){

                    module.setSelected(true);
                    if(!oldReadonly) {
                        module.setReadOnly(false);
                    }
                    logger.debug("Module already downloaded name:"+((Module)module.getElement()).getRefKey() + " readonly: "+module.isReadOnly());
                    break;
                }
            }
        }
        
		// Second pass: any module whose getSelectedVisibleModules list is not empty becomes
		// selected and editable, even if the first pass locked it.
		for (IDataEltDecorator module : p.getAllModules()) {
			if (!module.getSelectedVisibleModules().isEmpty()) {
				module.setSelected(true);
				module.setReadOnly(false);
				
				logger.debug("Parent Module of the already downloaded module is reset to selected and not readonly: "
						+ ((Module) module.getElement()).getRefKey());
			}
		}
		
        // After this, idata holds only the factory's selected package.
        List<Package> packageList = new ArrayList<Package>();
        packageList.add(p);
		// Only the selected package is kept
        idata.setPackages(packageList);
 
    }    
    
   /**
     *
     * Update the InstallData for updater capabilities, based on values found in this record.
     * @param idata
     */
    public void updateIDataForUpdater(UpdateData idata){

        // Uses the same factory package; unlike the download variant, this one changes no
        // read-only flags and does not replace any package list.
        com.ellarel.installer.data.Package p = InstallerFactory.getInstance(null).getSelectedPackage2();
        
        // First pass: a module is selected only if its refKey is recorded in installedModules.
        for (IDataEltDecorator module : p.getAllModules()) {
        	
            module.setSelected(false);
            
            for (String refKey : this.getInstalledModules().keySet()){
                if (((Module)module.getElement()).getRefKey().equals(refKey)){

                    module.setSelected(true);
                    logger.debug("Module already installed name:"+
                            ((Module)module.getElement()).getNameNoHtml() + " key:"+ refKey);
                    break;
                }
            }
        }
		// Second pass: a module that is not recorded itself still ends up selected when its
		// getSelectedModules list is not empty.
		for (IDataEltDecorator module : p.getAllModules()) {
			if (!module.getSelectedModules().isEmpty()) {
				module.setSelected(true);
			}
		}
    }    
    
    /**
     * Annotated on the getter, so version is written as an attribute of the root element, and JAXB
     * reads it back through setVersion.
     */
    @XmlAttribute
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute
    public String getOriginalVersion() {
        return originalVersion;
    }

    public void setOriginalVersion(String originalVersion) {
        this.originalVersion = originalVersion;
    }

    @XmlAttribute
    public String getImageVersion() {
        return imageVersion;
    }

    public void setImageVersion(String imageVersion) {
        this.imageVersion = imageVersion;
    }

    @XmlElement
    public String getInstallationRoot() {
        return installationRoot;
    }

    public void setInstallationRoot(String installDir) {
        if(installDir != null){
            // A null path is ignored and the previous value is kept. Otherwise the path is
            // normalized and made absolute. For example, "/opt/x/../Ellarel" becomes "/opt/Ellarel",
            // and a relative path is resolved against the working directory.
            this.installationRoot = new File(installDir).toPath().normalize().toAbsolutePath().toString();
        }
    }

    @XmlElement
    public String getProgramGroupFolder() {
        return programGroupFolder;
    }

    public void setProgramGroupFolder(String programGroupFolder) {
        this.programGroupFolder = programGroupFolder;
    }

    @XmlElement
    public Boolean getCreateDesktopShortcuts() {
        return createDesktopShortcuts;
    }

    public void setCreateDesktopShortcuts(Boolean createDesktopShortcuts) {
        this.createDesktopShortcuts = createDesktopShortcuts;
    }
    
    @XmlElement
    public Boolean getCreateProgramGroupShortcuts() {
        return createProgramGroupShortcuts;
    }

    /**
     * The install type is stored as the enum constant's name and read back through getInstallType.
     */
    @XmlAttribute
    public String getInstallTypeStr() {
        return installTypeStr;
    }

    public void setInstallTypeStr(String installTypeStr) {
        this.installTypeStr = installTypeStr;
    }

    /**
     * valueOf throws for a null or unknown name, and both cases are caught. So a null value gives
     * Install, while "NetworkInstall" gives NetworkInstall.
     */
    public InstallType getInstallType() {
        try {
            return InstallType.valueOf(installTypeStr);
        } catch (Throwable t) {
            return InstallType.Install;
        }
    }
    
    public void setCreateProgramGroupShortcuts(Boolean createProgramGroupShortcuts) {
        this.createProgramGroupShortcuts = createProgramGroupShortcuts;
    }
    
    @XmlElement
    public Boolean getCreateShortcutsForAllUsers() {
        return createShortcutsForAllUsers;
    }

    public void setCreateShortcutsForAllUsers(Boolean createShortcutsForAllUsers) {
        this.createShortcutsForAllUsers = createShortcutsForAllUsers;
    }

    @XmlElement
    public String getInstalledProduct() {
        return installedProduct;
    }

    public void setInstalledProduct(String installedProduct) {
        this.installedProduct = installedProduct;
    }
    
    @XmlElement
    public String getInstalledPackage() {
        return installedPackage;
    }

    public void setInstalledPackage(String installedPackage) {
        this.installedPackage = installedPackage;
    }

    @XmlElement
    public HashMap<String, String> getInstalledModules() {
        return installedModules;
    }

    public void setInstalledModules(HashMap<String, String> installedModules) {
        this.installedModules = installedModules;
    }

    /**
     * Transient, so it is never written to the file; after loading it starts empty until
     * updateIData fills it.
     */
    @XmlTransient
    public HashMap<String, Set<String>> getInstalledArchives() {
        return installedArchives;
    }

    public void setInstalledArchives(HashMap<String, Set<String>> installedArchives) {
        this.installedArchives = installedArchives;
    }

    /**
     * Each shortcut is written as its own repeated shortcut element.
     */
    @XmlElement(name = "shortcut")
    public HashSet<String> getInstalledShortcuts() {
        return installedShortcuts;
    }

    public void setInstalledShortcuts(HashSet<String> installedShortcuts) {
        this.installedShortcuts = installedShortcuts;
    }

    @XmlElement(name = "registryEntry")
    public Set<RegistryEntry> getRegistryEntries() {
        return registryEntries;
    }

    public void setRegistryEntries(Set<RegistryEntry> registryEntries) {
        this.registryEntries = registryEntries;
    }

    /**
     * The getter returns a Set, but the setter takes only a HashSet.
     */
    @XmlElement
    public Set<String> getInstallPaths() {
        return installPaths;
    }

    public void setInstallPaths(HashSet<String> installPaths) {
        this.installPaths = installPaths;
    }

    /**
     * When no path is stored, this falls back to the InstallerRootDir setting if that is set.
     * Because JAXB marshals through this getter, a saved file can contain the fallback value.
     */
    @XmlElement
    public String getOrigImagePath() {
        if (origImagePath == null && RuntimeUtilities.getSettingValue(InstallerSetting.InstallerRootDir) != null)
               return RuntimeUtilities.getSettingValue(InstallerSetting.InstallerRootDir);
        return origImagePath;
    }

    /**
     * On Windows the path is converted with FileUtilities.toUncPath before it is stored, and this
     * also happens when JAXB loads the value through this setter.
     */
    public void setOrigImagePath(String origImagePath) {
        if(RuntimeUtilities.IS_WINDOWS) {
            origImagePath = FileUtilities.toUncPath(origImagePath);
        }
        this.origImagePath = origImagePath;
    }
    
    /**
     * Same fallback as getOrigImagePath, using the same InstallerRootDir setting.
     */
    @XmlElement
    public String getOrigUpdateImagePath() {
        if (origUpdateImagePath == null && RuntimeUtilities.getSettingValue(InstallerSetting.InstallerRootDir) != null)
               return RuntimeUtilities.getSettingValue(InstallerSetting.InstallerRootDir);
        return origUpdateImagePath;
    }

    /**
     * Same Windows conversion as setOrigImagePath.
     */
    public void setOrigUpdateImagePath(String origUpdateImagePath) {
        if(RuntimeUtilities.IS_WINDOWS) {
            origUpdateImagePath = FileUtilities.toUncPath(origUpdateImagePath);
        }
        this.origUpdateImagePath = origUpdateImagePath;
    }

    @XmlElement
    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public String getxInstallDir() {
        return xInstallDir;
    }

    public void setxInstallDir(String xInstallDir) {
        this.xInstallDir = xInstallDir;
    }
    
    @XmlElement
    public String getInstallRegKey() {
        return installRegKey;
    }

    public void setInstallRegKey(String installRegKey) {
        this.installRegKey = installRegKey;
    }
    
    /**
     * The path is ignored when installPaths is null, for example after setInstallPaths(null).
     */
    public void addInstallPath(String path) {
        if (installPaths != null)
            this.installPaths.add(path);
    }

    /**
     * Written as one executedScripts wrapper element with a script child for each entry.
     */
    @XmlElementWrapper(name = "executedScripts")
    @XmlElement(name = "script")
    public HashSet<ExecutedScript> getExecutedScripts() {
        return executedScripts;
    }

    public void setExecutedScripts(HashSet<ExecutedScript> executedScripts) {
        this.executedScripts = executedScripts;
    }
    
    /**
     * Builds the entry from the refKey and the decorator; whether a repeated refKey adds a second
     * entry depends on how ExecutedScript defines equality.
     */
    public void addScript(IDataEltDecorator<Script> exec, String refKey) {
        ExecutedScript script = new ExecutedScript(refKey, exec);
        script.setScriptDecorator(exec);
        addScript(script);
    }
    
    /**
     * Adds to the set returned by the getter, so it throws NullPointerException if executedScripts
     * was set to null.
     */
    public void addScript(ExecutedScript script) {
        getExecutedScripts().add(script);
    }
    
      
}
