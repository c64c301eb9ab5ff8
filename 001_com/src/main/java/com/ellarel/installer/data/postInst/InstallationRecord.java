/*
 * Records what an existing installation contains and how it was set up, and is read and written as
 * an XML root element through the annotated getters. The updateIData variants take freshly loaded
 * installer data and preselect, lock and prune its products, packages, modules and scripts to
 * match this record, for maintenance and upgrade runs, for a downloaded image and for the updater.
 * installedModules and executedScripts drive that matching. updateIData also fills the
 * non-serialized installedArchives map and empties the archive sets of matched modules, so the
 * record has to be fully loaded before it is applied.
 */
package com.ellarel.installer.data.postInst;

import com.ellarel.installer.api.Installer;
import com.ellarel.installer.api.InstallConsts;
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
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.NameUtils;
import com.ellarel.installer.utils.Settings;

import java.io.File;
import java.nio.file.Path;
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

import registry.ModuleRegistry;

import org.apache.log4j.Logger;

/**
 * Data container for all information required to add, modify or remove (uninstall) features of existing installation.
 */
@SuppressWarnings("nls")
@XmlRootElement
public class InstallationRecord {

  protected static final Logger logger = LogConfig.getLogger("com.ellarel.installer.data.postInst.InstallationRecord");
  
  private String version;
  
  private String originalVersion;
  // Try to keep installation image version
  private String imageVersion = "NA";

  /*
   * Installation root and system integration properties.
   */

  /** Installation folder. */
  private String installationRoot;
  private String programGroupFolder;

  private Boolean createDesktopShortcuts;
  private Boolean createProgramGroupShortcuts;
  private Boolean createShortcutsForAllUsers;

  /*
   * Special attributes set on installation.
   */

  /**
   * Reference key of the installed Edition (Package).
   */
  private String installedPackage;

  /**
   * Reference key of the installed Product; matching products are selected in updateIData().
   */
  private String installedProduct = "NA";

  /** Path of the original installer image. */
  private String origImagePath;
  
  private String downloadDir = null;
  
  /**
   * Directory part of the xinstall script.
   */
  private String installDir;

  private String installRegKey;

  private String origUpdateImagePath;
  
  /** Name of the install type, see getInstallType(). */
  private String installTypeStr;
  
  /**
   * Installed Module keys mapped to their normalized names.
   */
  private HashMap<String, String> installedModules = new HashMap<String, String>();


  /*
   * General purpose data elements.
   */

  private HashSet<String> installedShortcuts = new HashSet<String>();

  /**
   * Written as repeated registryEntry elements; whether equal entries collapse into one depends on
   * RegistryEntry's equals and hashCode.
   */
  private Set<RegistryEntry> registryEntries = new HashSet<RegistryEntry>();

  /**
   * Archive name mapped to the destination directories it was extracted to.
   */
  private HashMap<String, Set<String>> installedArchives = new HashMap<String, Set<String>>(); 
  
  /**
   * Created in the constructor, but setInstallPaths may replace it with null, in which case
   * addInstallPath does nothing.
   */
  private HashSet<String> installPaths;

  /**
   * Matched by script refKey in updateIData to decide which upgrade-mode scripts are selected
   * again.
   */
  private HashSet<ExecutedScript> executedScripts;

  /**
   * JAXB needs this no-argument constructor; it also creates the path and script sets so
   * addInstallPath and addScript work before any setter runs.
   */
  public InstallationRecord() {
    super();
    installPaths = new HashSet<String>();
    executedScripts = new HashSet<ExecutedScript>();
  }

  /*
   * Public methods.
   */

  public void updateIData(InstallData iData) {
    // Treats the run as both an upgrade and a maintenance run: matched modules are flagged as
    // already installed and scripts follow the upgrade rules.
    updateIData(iData, true, true);
  }
  
  /**
   * Updates installation data so that it is correctly pre-selected and locked based on this installation record.
   * 
   * @param iData
   *          installation data to update
   * @param upgradeMode
   *          whether scripts are selected for upgrade mode
   * @param maintenanceMode
   *          whether matching modules are marked as already installed
   */
  public void updateIData(InstallData iData, boolean upgradeMode, boolean maintenanceMode) {
    // Stays null unless some offered package's refKey equals installedPackage; in that case only
    // the selection changes below are applied and the package lists are left as they are.
    Package selectedEdition = null;
    // Collects scripts of the installed package and of every matched module so the selection rules
    // after the loops are applied in one place; the same script may appear more than once.
    List<IDataEltDecorator> scripts = new ArrayList<IDataEltDecorator>();
    
    // Selection is exclusive: each product is selected only if its refKey equals the recorded one.
    // With the default NA and no product keyed NA, every product ends up deselected.
    if (getInstalledProduct() != null) {
      for (Product prod: iData.getProducts()) {
        prod.setSelected(prod.getRefKey().equals(getInstalledProduct()));
      }
    }
    // Copied so that adding the two extra editions does not change iData's active package list; an
    // extra edition that is already active is processed twice.
    List<Package> packages = new ArrayList<Package>(iData.getActivePackages());
    // Add the DocNav and XiC editions when there are products.
    if (!iData.getProducts().isEmpty()) {
      for (Package pckg: iData.getAllPackages()) {
        if (pckg.getRefKey().equals("DocNav_PCKG") || 
          pckg.getRefKey().equals("XiC_PCKG") 
          ){
          packages.add(pckg);
        }
      }
    }
    
    for (Package elt : packages) {
      boolean isInstalledPackage = elt.getRefKey().equals(getInstalledPackage());
      elt.setSelected(isInstalledPackage);
      if (isInstalledPackage) {
        selectedEdition = elt;
      }

      // Modules of the installed package are first cleared, and outside maintenance mode also
      // locked, so only the key or name matches below can select them again.
      for (IDataEltDecorator<Module> modDec : elt.getAllModules()) {
        if (isInstalledPackage) {
          modDec.setSelected(false);
          if(!maintenanceMode){  
           modDec.setReadOnly(true);
          }
          scripts.addAll(elt.getPreInstScripts());
          scripts.addAll(elt.getPostInstScripts());
        }
        // Each recorded module is compared with this module, first by refKey, then by normalized
        // name.
        for (String installedModuleRef : getInstalledModules().keySet()) {
          if (modDec.getElement().isStandalone() && modDec.getElement().getRefKey().equals(installedModuleRef)) {
            // The continue skips both checks for this key, so such a module is neither selected
            // nor locked because of it.
            if (ModuleRegistry.getInstance().getModule(modDec.getElement().getRefKey()) == null) {
              // Skip installed standalone modules that are not registered.
              continue;
            }
          }
          // Check if any installed Module key matches the Module of Package currently being processed.
          if (modDec.getElement().getRefKey().equals(installedModuleRef)) {
            // Only maintenance runs flag the module as already installed; the read-only and
            // selected state below is set in every mode.
            if(maintenanceMode){
               modDec.setAlreadyInstalled(true);
               logger.debug("Module already installed name:" + modDec.getElement().getNameNoHtml() + " key:" +  installedModuleRef);
            }            
            modDec.setReadOnly(true);
            modDec.setSelected(true);
            // Each archive's name is mapped to the module's destination directory before the
            // module's archive set is replaced by an empty one, so the record still knows where
            // files went. For a module with destination D and archives a and b, the sets for a and
            // b each gain D.
            for (Archive archive : modDec.getElement().getArchives(Settings.getArchiveFilter(), null)) {
              Set<String> directories = getInstalledArchives().get(archive.getName());
              if (directories == null) {
                directories = new HashSet<String>();
                getInstalledArchives().put(archive.getName(), directories);
              }
              directories.add(modDec.getElement().getDestinationDirectory());
            }
            modDec.getElement().setArchives(new HashSet<Archive>());
            scripts.addAll(modDec.getElement().getPreInstScripts());
            scripts.addAll(modDec.getElement().getPostInstScripts());
          } else {
            // Check if any installed Module is a different version of the module currently being processed.
            if (NameUtils.normalizeName(modDec.getElement().getName()).equals(getInstalledModules().get(installedModuleRef))) {
              // A module whose key differs but whose normalized name equals the name stored for an
              // installed module is taken as another version of it: it is locked and selected, but
              // keeps its archives and is not flagged as already installed.
              modDec.setReadOnly(true);
              modDec.setSelected(true);
              logger.debug("Module with same name already installed, name:" + modDec.getElement().getNameNoHtml() + " key:" +  installedModuleRef);
              scripts.addAll(modDec.getElement().getPreInstScripts());
              scripts.addAll(modDec.getElement().getPostInstScripts());
            }
          }
        }
      }
    }
    
    // getInstallType falls back to Install for a missing or unknown type string, so only a
    // recorded NetworkInstall enables the remote check below.
    boolean remoteInstall = getInstallType() == InstallConsts.InstallType.NetworkInstall;
    for (IDataEltDecorator<Script> scriptDeco: scripts) {
      // In upgrade mode a script stays selected only when it runs on upgrade and its refKey is
      // among the executed scripts; every other script is deselected. Example: a run-on-upgrade
      // script with key K is selected if executedScripts holds an entry with key K.
      if (upgradeMode) {
        if (scriptDeco.getRunOnUpgradeMode()) {
          scriptDeco.setSelected(false);
          String scriptRefKey = scriptDeco.getElement().getRefKey();
          for (ExecutedScript executedScript: getExecutedScripts()) {
            if (executedScript.getScriptRefKey().equals(scriptRefKey)) {
              scriptDeco.setSelected(true);
              break;
            }
          }
        } else {
          scriptDeco.setSelected(false);
        }
      } else if(remoteInstall && ! scriptDeco.getRemoteInstall() ) {
        scriptDeco.setReadOnly(true);
        scriptDeco.setSelected(false);
      }
    }
    if (selectedEdition == null) {
      logger.warn("No offered edition matches the installed edition refKey: " + getInstalledPackage());
      return;
    }
    logger.debug("installed Edition is:" + selectedEdition.getName() + " refKey: " + selectedEdition.getRefKey());
    // The installed edition comes first, followed by the editions it can be upgraded to; this list
    // replaces iData's packages.
    List<Package> packagesToUpgrade = new ArrayList<Package>();
    packagesToUpgrade.add(selectedEdition);
    packagesToUpgrade.addAll(selectedEdition.getToUpgradeToPackages());
    iData.setPackages(packagesToUpgrade);
    
    /* Rebuild the selected product's packages so that only the upgrade Packages appear in package selection.
     */
    if(iData.getSelectedProduct() != null) {
      // Decorators are rebuilt in the order of packagesToUpgrade, taking selected and visible
      // state from the Package itself; product packages not in that list are dropped.
      List<IDataEltDecorator<Package>> selectedPackages = new ArrayList<IDataEltDecorator<Package>>();
      for (Package pack : packagesToUpgrade) {
        for (IDataEltDecorator<Package> packageDecorator : iData.getSelectedProduct().getPackages()) {
          if (packageDecorator.getElement().getRefKey().equals(pack.getRefKey())) {
            IDataEltDecorator<Package> newDecorator = new IDataEltDecorator<Package>(pack);
            newDecorator.setSelected(pack.isSelected());
            newDecorator.setVisible(pack.isVisible());
            selectedPackages.add(newDecorator);
          }
        }
      }
      iData.getSelectedProduct().setPackages(selectedPackages);
    }
  }


  /**
   * Updates installation data for an already downloaded image.
   * 
   * @param iData
   *          installation data to update
   */
  public void updateIDataForDownloadedImage(InstallData iData) {
    // The edition is the installer's root package, not one taken from iData; iData only receives
    // the final package list.
    Package selectedEdition = Installer.getInstance(null).getRootPackage();
    for (IDataEltDecorator<Module> modDec : selectedEdition.getAllModules()) {
      // Remembers whether the module was read-only before this method locked it, so a module that
      // was read-only beforehand is not unlocked by the key match.
      boolean readOnly = false;
      modDec.setSelected(false);
      if(modDec.isReadOnly()){
        readOnly = true;
      }else{
        modDec.setReadOnly(true);
      }
      
      // Example: an editable module whose key is recorded ends selected and editable; an editable
      // module that is not recorded ends deselected and read-only.
      for (String installedModuleRef : getInstalledModules().keySet()) {
        // Check if any installed Module key matches the Module currently being processed.
        if (modDec.getElement().getRefKey().equals(installedModuleRef)) {
            modDec.setSelected(true);
            if(!readOnly){
              modDec.setReadOnly(false);
            }
            logger.debug("Module already downloaded name:" + modDec.getElement().getRefKey() + " readonly: " + modDec.isReadOnly());
            break;
        }

      }
    }
    
    // Go through all parents of selected downloaded modules and select them
    for (IDataEltDecorator<Module> modDec : selectedEdition.getAllModules()) {
      // A parent with any selected visible submodule is selected and unlocked, even if it was
      // read-only before.
      if (!modDec.getSelectedVisibleModules().isEmpty()) {
        modDec.setSelected(true);
        modDec.setReadOnly(false);
        logger.debug("Parent Module of the already downloaded module is reset to selected and not readonly: " + modDec.getElement().getRefKey());
      }
    }
    
    List<Package> packagesToUpgrade = new ArrayList<Package>();
    packagesToUpgrade.add(selectedEdition);
    iData.setPackages(packagesToUpgrade);
  }

  public void updateIDataForUpdater(UpdateData iData) {
    // Deselects every root-package module, reselects those whose keys are recorded, then selects
    // their parents; read-only state and the package list are left unchanged.
    Package selectedEdition = Installer.getInstance(null).getRootPackage();
    for (IDataEltDecorator<Module> modDec : selectedEdition.getAllModules()) {
      modDec.setSelected(false);
      for (String installedModuleRef : getInstalledModules().keySet()) {
        // Check if any installed Module key matches the Module currently being processed.
        if (modDec.getElement().getRefKey().equals(installedModuleRef)) {
            modDec.setSelected(true);
            logger.debug("Module already installed name:" + modDec.getElement().getNameNoHtml() + " key:" +  installedModuleRef);
            break;
        }
      }
    }
    
    // Go through all parents of selected installed modules and select them
    for (IDataEltDecorator<Module> modDec : selectedEdition.getAllModules()) {
      // Uses getSelectedModules here, not only the visible ones as the downloaded-image pass does.
      if (!modDec.getSelectedModules().isEmpty()) {
        modDec.setSelected(true);
      }
    }
    
  }

  /*
   * Getters and Setters.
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
    return (imageVersion);
  }

  public void setImageVersion(String imageVersion) {
    this.imageVersion = imageVersion;
  }
  
  @XmlElement
  public String getInstallationRoot() {
    return installationRoot;
  }

  /**
   * A null argument leaves the current value. Otherwise the path is normalized and made absolute
   * against the working directory, so with working directory W the value a/../b becomes W/b.
   */
  public void setInstallationRoot(String installationRoot) {
    if (installationRoot != null) {
      Path resolvedPath = new File(installationRoot).toPath();
      this.installationRoot = resolvedPath.normalize().toAbsolutePath().toString();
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

  @XmlAttribute
  public String getInstallTypeStr() {
    return installTypeStr;
  }

  public void setInstallTypeStr(String installTypeStr) {
    this.installTypeStr = installTypeStr;
  }

  /**
   * valueOf throws for null or an unknown name and any throwable is caught, so the result falls
   * back to Install; the string NetworkInstall parses to NetworkInstall.
   */
  public InstallConsts.InstallType getInstallType() {
    try {
      return InstallConsts.InstallType.valueOf(installTypeStr);
    } catch (Throwable t) {
      return InstallConsts.InstallType.Install;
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
   * Not written to XML; updateIData rebuilds it from the matched modules on each run.
   */
  @XmlTransient
  public HashMap<String, Set<String>> getInstalledArchives() {
    return installedArchives;
  }

  public void setInstalledArchives(HashMap<String, Set<String>> installedArchives) {
    this.installedArchives = installedArchives;
  }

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

  @XmlElement
  public Set<String> getInstallPaths() {
    return installPaths;
  }

  public void setInstallPaths(HashSet<String> installPaths) {
    this.installPaths = installPaths;
  }

  /**
   * When no path was set and the InstallerRootDir build setting exists, that setting is returned,
   * and is therefore also what gets written to XML.
   */
  @XmlElement
  public String getOrigImagePath() {
    if(origImagePath == null && Settings.getBuildSetting(Settings.BuildSettings.InstallerRootDir) != null){
      return Settings.getBuildSetting(Settings.BuildSettings.InstallerRootDir);
    }
    
    return origImagePath; 
  }

  /**
   * Normalization happens only when Settings.useNormalizedPaths is on; otherwise the value is
   * stored as given.
   */
  public void setOrigImagePath(String origImagePath) {
    if(Settings.useNormalizedPaths){
      origImagePath = FileUtilities.normalizePath(origImagePath);
    }
    
    this.origImagePath = origImagePath;
  }
  
  /**
   * Same fallback to the InstallerRootDir build setting as getOrigImagePath.
   */
  @XmlElement
  public String getOrigUpdateImagePath() {
    if(origUpdateImagePath == null && Settings.getBuildSetting(Settings.BuildSettings.InstallerRootDir) != null){
      return Settings.getBuildSetting(Settings.BuildSettings.InstallerRootDir);
    }
    
    return origUpdateImagePath; 
  }

  public void setOrigUpdateImagePath(String origUpdateImagePath) {
    if(Settings.useNormalizedPaths){
      origUpdateImagePath = FileUtilities.normalizePath(origUpdateImagePath);
    }
    
    this.origUpdateImagePath = origUpdateImagePath;
  }

  @XmlElement
  public String getDownloadDir() {
    return this.downloadDir;
  }

  public void setDownloadDir(String downloadDir) {
    this.downloadDir = downloadDir;
  }

  
  public String getxInstallDir() {
    return this.installDir;
  }

  public void setxInstallDir(String installDir) {
    this.installDir = installDir;
  }
  
  @XmlElement
  public String getInstallRegKey() {
    return installRegKey;
  }

  public void setInstallRegKey(String installRegKey) {
    this.installRegKey = installRegKey;
  }

  /**
   * A path that is already present is ignored by the set.
   */
  public void addInstallPath(String installPath) {
    if (this.installPaths != null) {
      this.installPaths.add(installPath);
    }
  }

  /**
   * Written as a single executedScripts element containing one script element per entry.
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
   * Wraps the decorator and key in an ExecutedScript and adds it; a repeated add is dropped only
   * if ExecutedScript defines equality.
   */
  public void addScript(IDataEltDecorator<Script> scriptDec, String scriptRefKey) {
    ExecutedScript scriptToAdd = new ExecutedScript(scriptRefKey, scriptDec);
    scriptToAdd.setScriptDecorator(scriptDec);
    this.addScript(scriptToAdd);
  }
  
  public void addScript(ExecutedScript scriptToAdd) {
    this.getExecutedScripts().add(scriptToAdd);
  }
}
