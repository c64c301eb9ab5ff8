/*
 * Describes an installable module as a JAXB-mapped data element that holds its archives, symlinks,
 * shortcuts, pre- and post-install scripts, environment variables, files to remove, registry
 * entries and license types. The platform-filtered getters build fresh lists for one target
 * platform, and most of them also admit Linux-platform items when deliver32BitOn64 is set. The
 * script getters sort the stored lists in place, so every later iteration sees them in sorted
 * order. copy transfers this state to another module, and setDeepHasChanged and setDeepSaveRoot
 * push a flag or a save root down into the child elements.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.adapters.ReferenceableXmlAdapter;
import com.ellarel.installer.data.adapters.ShortcutXmlAdapter;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@SuppressWarnings("rawtypes")
public abstract class Module<T extends Module<T>> extends IDataElementWithPlatform<T> implements ScriptContainer {

	/**
	 * License kinds a module can require, each paired with a reference key string; with no
	 * XmlEnumValue annotations, JAXB writes the constant names, not these keys.
	 */
	@XmlType(name="LicenseType")
	@XmlEnum(String.class)
	public enum EULAType {
		Ellarel ("ELLAREL_LICENSE"),
		EllarelVitis ("ELLAREL_LICENSE_Vitis"),
		EllarelVivado ("ELLAREL_LICENSE_Vivado"),
		EllarelOnPremiseVivado ("ELLAREL_LICENSE_OnPremiseVivado"),
		EllarelOnPremiseVitis ("ELLAREL_LICENSE_OnPremiseVitis"),
		EllarelPetaLinux ("ELLAREL_LICENSE_PETALINUX"),
		EllarelP4 ("ELLAREL_LICENSE_P4"),
		EllarelDocNav ("ELLAREL_LICENSE_DocNav"),
		EllarelBootgen ("ELLAREL_LICENSE_Bootgen"),
		EllarelLabtool ("ELLAREL_LICENSE_Labtool"),
		EllarelHWServer ("ELLAREL_LICENSE_HWServer"),
		EllarelWebPack ("ELLAREL_WEB_TALK_LICENSE"),
		ThirdParty ("THIRD_PARTY_LICENSE"),
		ThirdPartyVitis ("THIRD_PARTY_LICENSE_Vitis"),
		ThirdPartyOnPremiseVitis ("THIRD_PARTY_LICENSE_OnPremiseVitis"),
		ThirdPartyPetaLinux ("THIRD_PARTY_LICENSE_PETALINUX"),
		ThirdPartyHWServer ("THIRD_PARTY_LICENSE_HWServer"),
		ThirdPartyDocNav ("THIRD_PARTY_LICENSE_DocNav"),
		ThirdPartyVivado ("THIRD_PARTY_LICENSE_Vivado"),
		ThirdPartyOnPremiseVivado ("THIRD_PARTY_LICENSE_OnPremiseVivado"),
		ThirdPartyBootgen ("THIRD_PARTY_LICENSE_Bootgen"),
		ThirdPartyLabtool ("THIRD_PARTY_LICENSE_Labtool"),
		ThirdPartyP4 ("THIRD_PARTY_LICENSE_P4");

		private String refKey;
		/**
		 * Leaves refKey null; every listed constant uses the one-argument constructor instead.
		 */
		private EULAType(){}
		private EULAType(String refKey) { this.refKey=refKey; }
		public String getRefKey() { return refKey; }
	}


	/** A version number for this class so that serialization can occur 
	 *  without worrying about the underlying class changing between 
	 *  serialization and deserialization */
	private static final long serialVersionUID = 1L;

	/**
	 * The TreeSet here is replaced by a HashSet in the constructor (the no-argument constructor
	 * also runs it), so iteration order does not follow enum order.
	 */
	private Set<EULAType> eulas = new TreeSet<EULAType>();	
	private HashSet<Archive> archives;
	private List<SymlinkContainer> symlinks;
	private Set<Shortcut> shortcuts;
	private List<IDataEltDecorator<Script>> preInstScripts;
	private List<IDataEltDecorator<Script>> postInstScripts;
	
	private List<EnvironmentVariable> environmentVariables;	
	private List<RemoveFile> removeFiles;
	private Set<RegistryEntry> registryEntries;
	
	/**
	 * These Boolean flags are unboxed by the filters and by getEnvironmentVariablesForCreate, so
	 * they must not be set to null.
	 */
	private Boolean createSettingsFile = false;	
	private Boolean createMasterSettingsFile = false;
	
	private String destinationDirectory = "";	
	private String programGroupFolder = "";
    private Boolean standalone = false;
    private Boolean deliver32BitOn64 = false;
    /**
     * Excluded from XML through the field annotation; a fresh module starts visible.
     */
    private @XmlTransient Boolean visible = true;
	
	/**
	 * No-argument form used for unmarshalling; the reference key is expected to be filled in
	 * afterwards.
	 */
	public Module() {
		this(null);
	}
	
	public Module(String refKey) {
		super(refKey);		
		// Every collection starts empty here, so getters that do not lazily recreate their field
		// still return a usable collection until a setter stores null.
		archives = new HashSet<Archive>();
		symlinks = new ArrayList<SymlinkContainer>();
		shortcuts = new HashSet<Shortcut>();
		preInstScripts = new ArrayList<IDataEltDecorator<Script>>();
		postInstScripts = new ArrayList<IDataEltDecorator<Script>>();
		environmentVariables = new ArrayList<EnvironmentVariable>();
		removeFiles = new ArrayList<RemoveFile>();
		registryEntries = new HashSet<RegistryEntry>();
		eulas = new HashSet<EULAType>();
	}
	

	/**
	 * Needs an exact key match, unlike the checks below, which accept any reference key that ends
	 * with one of the listed names.
	 */
	public boolean isXiC() {
		for (String name : InstallConsts.xicModuleNames) 
			if (name.equals(getRefKey())) 
				return true;
		return false;
	}
	
	public boolean isInstaller() {
		for (String name : InstallConsts.installerModuleNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}
	public boolean isSDAccelPlatform() {
		for (String name : InstallConsts.scoutPlatformNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}
	public boolean isVersal() {
		for (String name : InstallConsts.versalProductNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	public boolean isVitis() {
		for (String name : InstallConsts.scoutProductNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	public boolean isVitisSysgen() {
		for (String name : InstallConsts.systemGeneratorNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	public boolean isVivadoSysgen() {
		for (String name : InstallConsts.systemGeneratorVivadoNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	public boolean isPetalinux() {
		for (String name : InstallConsts.petaLinuxProductNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	public boolean isULT() {
		for (String name : InstallConsts.vivadoUltNames) 
			if (this.getRefKey().endsWith(name)) 
				return true;
		return false;
	}	
	


	@XmlElementWrapper(name="archives")
	@XmlElement(name="archive")
	@XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
	public HashSet<Archive> getArchives() {
		// Recreated on demand because setArchives or unmarshalling can leave the field null;
		// callers get the live set, not a copy.
		if (archives == null) {
			archives = new HashSet<Archive>();
		}
		return archives;
	}
	
	public void setArchives(HashSet<Archive> archives) {
		this.archives = archives;
	}
	
	/**
	 * Returns the archives still to be installed on a platform, leaving out those already recorded
	 * as installed.
	 */
	public List<Archive> getArchives(Platform platform, InstallationRecord installRecord) {
		List<Archive> eligibleArchives = new ArrayList<Archive>();
		for(Archive archive : this.getArchives()) {
			// Because && binds tighter than ||, an archive is skipped either when it is a symlink
			// archive on Windows, or when the install record holds its name and the recorded value
			// contains this module's destination directory. Example: a recorded value containing
			// "tools/bin" skips the archive for a module whose destination is "tools/bin". A null
			// record disables only the second test.
			if (archive.getSymLink()
					&& RuntimeUtilities.IS_WINDOWS
				|| installRecord != null
					&& installRecord.getInstalledArchives().containsKey(archive.getName())
					&& installRecord.getInstalledArchives().get(archive.getName()).contains(this.getDestinationDirectory()))
				continue;

			// Falls back to the Linux platform when deliver32BitOn64 is set, so a Linux-only
			// archive still qualifies on another target.
			if (archive.getPlatforms().contains(platform))
				eligibleArchives.add(archive);
			else if	(this.getDeliver32BitOn64() && archive.getPlatforms().contains(RuntimeUtilities.getLinuxPlatform()))
				eligibleArchives.add(archive);
		}
		
		return eligibleArchives;
	}
	
	/**
	 * Sums the uncompressed sizes of all archives, with no platform or install-record filtering,
	 * so it can exceed what getArchives(platform, record) will actually extract.
	 */
	public long getInstallSize() {
		long size = 0;
		for (Archive archive : this.getArchives()) {
			size += archive.getUnCompressedSize();
		}
		return size;
	}
		
	@XmlElementWrapper(name="symlinks")
	@XmlElement(name="symlink")
	@XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
	public List<SymlinkContainer> getSymlinks() {
		if(symlinks == null) {
			symlinks = new ArrayList<SymlinkContainer>();
		}
		return symlinks;
	}
	public void setSymlinks(List<SymlinkContainer> symlinks) {
		this.symlinks = symlinks;
	}
	/**
	 * Uses the field directly, so unlike getSymlinks it does not recover from a null list;
	 * duplicates are detected through the element's equals.
	 */
	public void addSymlink(SymlinkContainer symlink) {
		if(!this.symlinks.contains(symlink)) {
			this.symlinks.add(symlink);
		}
	}
	
	/**
	 * Same platform rule as the archive filter, but with no install-record or Windows exclusion.
	 */
	public List<SymlinkContainer> getSymlinks(Platform platform) {
		List<SymlinkContainer> eligibleSymlinks = new ArrayList<SymlinkContainer>();
		for(SymlinkContainer symlink : this.getSymlinks()) {
			if (symlink.getPlatforms().contains(platform)) {
				eligibleSymlinks.add(symlink);
			}
			else if (this.getDeliver32BitOn64() && symlink.getPlatforms().contains(RuntimeUtilities.getLinuxPlatform())) {
				eligibleSymlinks.add(symlink);
			}
				
		}
		
		return eligibleSymlinks;
	}
	
	@XmlElement(name="destinationDirector")
	public String getDestinationDirectory() {
		return destinationDirectory;
	}
	
	/**
	 * Rewrites separators to the host convention before storing; for example "a/b\c" becomes
	 * "a\b\c" on Windows and "a/b/c" elsewhere. null is stored unchanged.
	 */
	public void setDestinationDirectory(String destinationDirectory) {
		if(destinationDirectory != null) {
			if (RuntimeUtilities.IS_WINDOWS) destinationDirectory = destinationDirectory.replace('/', '\\');
			else destinationDirectory = destinationDirectory.replace('\\', '/');
		}
		this.destinationDirectory = destinationDirectory; 
	}
	
	/**
	 * A null or "." destination resolves to installDir itself; anything else is joined under
	 * installDir and normalized. For example, /opt/x with "tools/../bin" gives /opt/x/bin.
	 */
	public File getAbsoluteDestinationPath(File installDir) {
		File destPath = installDir;
		if (this.getDestinationDirectory() != null &&
				! this.getDestinationDirectory().equals(".")) {
			destPath = new File(installDir, this.getDestinationDirectory());
		}
			
		return destPath.toPath().normalize().toFile();
	}
	
	@XmlElement
	public String getProgramGroupFolder() {
		return programGroupFolder;
	}

	public void setProgramGroupFolder(String programGroupFolder) {
		this.programGroupFolder = programGroupFolder;
	}
	
	/**
	 * Appends the folder only when it is non-blank after trimming, but appends it untrimmed.
	 * Example: base "Programs" and folder "Tools" give "Programs\Tools" on Windows.
	 */
	public String getFullProgramGroupPath(String baseProgramGroupPath) {
		String fullPath = baseProgramGroupPath;
		if (getProgramGroupFolder() != null &&
				getProgramGroupFolder().trim().length() > 0) {
			fullPath += File.separatorChar + getProgramGroupFolder();
		}
			
		return fullPath;
	}
	
	@XmlAttribute(name="deliver32BitOn64")
	public Boolean getDeliver32BitOn64() {
		return deliver32BitOn64;
	}

	public void setDeliver32BitOn64(Boolean deliver32BitOn64) {
		this.deliver32BitOn64 = deliver32BitOn64;
	}

	/**
	 * Sorts the stored list in place on each call, so the elements must be mutually comparable,
	 * and a list handed to setPreInstScripts is reordered too.
	 */
	@Override
	@XmlElementWrapper(name="preInstallScripts")
	@XmlElement(name="preInstallScript")
	public List<IDataEltDecorator<Script>> getPreInstScripts() {
		Collections.sort(this.preInstScripts);
		return preInstScripts;
	}

	/**
	 * Keeps scripts marked visible that target the current install platform; this is for display,
	 * while execution uses the selection state instead.
	 */
	public List<IDataEltDecorator<Script>> getPreInstScriptsToView() {
		List<IDataEltDecorator<Script>> results = new ArrayList<IDataEltDecorator<Script>>();
		for (IDataEltDecorator<Script> item : this.getPreInstScripts()) {
			if (item.isVisible() &&
					item.getElement().getPlatforms().contains(RuntimeUtilities.getInstallPlatform()))
				results.add(item);
		}
		return results;
	}
	
	public void setPreInstScripts(List<IDataEltDecorator<Script>> preInstScripts) {
		this.preInstScripts = preInstScripts;
	}
	
	@Override
	@XmlElementWrapper(name="postInstallScripts")
	@XmlElement(name="postInstallScript")
	public List<IDataEltDecorator<Script>> getPostInstScripts() {
		Collections.sort(this.postInstScripts);
		return postInstScripts;
	}

	public void setPostInstScripts(List<IDataEltDecorator<Script>> postInstScripts) {
		this.postInstScripts = postInstScripts;
	}
	
	
	@XmlElementWrapper(name="shortcuts")
	@XmlElement(name="shortcut")
	@XmlJavaTypeAdapter(value=ShortcutXmlAdapter.class)
	public Set<Shortcut> getShortcuts() {
		return shortcuts;
	}
	
	public void setShortcuts(Set<Shortcut> shortcuts) {
		this.shortcuts = shortcuts;
	}

	@XmlElement(name="createSettingsFile")
	public Boolean getCreateSettingsFile() {
		return createSettingsFile;
	}

	public void setCreateSettingsFile(Boolean createSettingsEntry) {
		this.createSettingsFile = createSettingsEntry;
	}
	
	@XmlElement(name="createMasterSettingsFile")
	public Boolean getCreateMasterSettingsFile() {
		return createMasterSettingsFile;
	}
	public void setCreateMasterSettingsFile(Boolean createMasterSettingsFile) {
		this.createMasterSettingsFile = createMasterSettingsFile;
	}

	@XmlElement(name="environmentVariable")
	public List<EnvironmentVariable> getEnvironmentVariables() {
		return environmentVariables;
	}
	
	public void setEnvironmentVariables(List<EnvironmentVariable> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}
	
	/**
	 * Returns nothing unless createSettingsFile is true. Because && binds before ||, the duplicate
	 * check covers only the platform match, so a variable listing Platform.All is added whenever
	 * it is reached.
	 */
	public List<EnvironmentVariable> getEnvironmentVariablesForCreate(Platform platform) {
		List<EnvironmentVariable> platformEnvVars = new ArrayList<EnvironmentVariable>();
		
		if(this.getCreateSettingsFile()) {
			for (EnvironmentVariable var : this.getEnvironmentVariables()) {
				if (!platformEnvVars.contains(var) && var.getPlatforms().contains(platform)
						|| var.getPlatforms().contains(Platform.All))
					platformEnvVars.add(var);
			}
		}
		return platformEnvVars;
	}

	/**
	 * Display counterpart of getPreInstScriptsToView for post-install scripts, with the same
	 * visibility and platform test.
	 */
	public List<IDataEltDecorator<Script>> getPostInstScriptsToView() {
		List<IDataEltDecorator<Script>> results = new ArrayList<IDataEltDecorator<Script>>();
		for (IDataEltDecorator<Script> item : this.getPostInstScripts()) {
			if (item.isVisible() &&
					item.getElement().getPlatforms().contains(RuntimeUtilities.getInstallPlatform()))
				results.add(item);
		}
		
		return results;
	}
	
	public List<IDataEltDecorator<Script>> getPreInstallScriptsToExecute() {
		// preInstScripts must be set prior to call
		ArrayList<IDataEltDecorator<Script>> results = new ArrayList<IDataEltDecorator<Script>>();
		// Filters by isSelected rather than isVisible, so a hidden script can still run if it is
		// selected.
		getScriptsToExecute(results, this.getPreInstScripts());
		return results;
	}
	
	public List<IDataEltDecorator<Script>> getPostInstallScriptsToExecute() {
		ArrayList<IDataEltDecorator<Script>> results = new ArrayList<IDataEltDecorator<Script>>();
		getScriptsToExecute(results, this.getPostInstScripts());		
		return results;
	}
	
	/**
	 * Getter named with "is" but returning a boxed Boolean, which copy passes straight to
	 * setStandalone.
	 */
	@XmlAttribute(name="standalone")
	public Boolean isStandalone() {
		return standalone;
	}
	
	public void setStandalone(Boolean standalone) {
		this.standalone = standalone;
	}
	
	/**
	 * Appends into the caller's list in the order of the given list, which the script getters have
	 * already sorted.
	 */
	private void getScriptsToExecute(List<IDataEltDecorator<Script>> results, List<IDataEltDecorator<Script>> scripts) {
		for (IDataEltDecorator<Script> item : scripts) {
			if (item.isSelected() &&
					item.getElement().getPlatforms().contains(RuntimeUtilities.getInstallPlatform()))
				results.add(item);
		}
	}
	
	@SuppressWarnings({ "unchecked" })
	@Override
	public void copy(T dest) {
		super.copy(dest);
		dest.setArchives(this.getArchives());
		dest.setSymlinks(this.getSymlinks());		
		dest.getShortcuts().addAll(this.getShortcuts());
		dest.setPreInstScripts(this.getPreInstScripts());
		dest.setPostInstScripts(this.getPostInstScripts());
		dest.getEnvironmentVariables().addAll(this.getEnvironmentVariables());
		dest.getRemoveFiles().addAll(this.getRemoveFiles());
		dest.getRegistryEntries().addAll(this.getRegistryEntries());
		dest.setCreateSettingsFile(this.getCreateSettingsFile());
		dest.setCreateMasterSettingsFile(this.getCreateMasterSettingsFile());
		// Goes through the setter, so the path is normalized again to the host separator.
		dest.setDestinationDirectory(this.getDestinationDirectory());
		dest.setProgramGroupFolder(this.getProgramGroupFolder());
		dest.setStandalone(this.isStandalone());
		dest.setDeliver32BitOn64(this.getDeliver32BitOn64());
	}
	

	@XmlElement(name="removeFile")
	public List<RemoveFile> getRemoveFiles() {
		return removeFiles;
	}
	
	public void setRemoveFiles(List<RemoveFile> removeFiles) {
		this.removeFiles = removeFiles;
	}
	
	/**
	 * Unlike the other filters, an empty platform set means the file applies to every platform.
	 */
	public List<RemoveFile> getRemoveFiles(Platform platform) {
		List<RemoveFile> platformRemoveFiles = new ArrayList<RemoveFile>();
		
		for (RemoveFile removeFile : this.getRemoveFiles()) {
			if (removeFile.getPlatforms().isEmpty() ||
					removeFile.getPlatforms().contains(platform)) {
				platformRemoveFiles.add(removeFile);
			}
			else if (this.getDeliver32BitOn64() && removeFile.getPlatforms().contains(RuntimeUtilities.getLinuxPlatform())) {
				platformRemoveFiles.add(removeFile);						
			}
		}
		
		return platformRemoveFiles;
	}
	
	/**
	 * Joins each key onto the relative destination directory, not onto an install directory, and
	 * normalizes. For example, destination "bin" with key "../tmp/x" gives "tmp/x".
	 */
	public List<File> getFullPathRemoveFiles() {
		List<File> fullPaths = new ArrayList<File>();
		for (RemoveFile file : this.getRemoveFiles(RuntimeUtilities.getInstallPlatform())) {
			String fileName = file.getRefKey();
			fullPaths.add(new File(this.getDestinationDirectory(), fileName).toPath().normalize().toFile());
		}
		
		return fullPaths;
	}
	
	
	@XmlElement(name="registryEntry")
	public Set<RegistryEntry> getRegistryEntries() {
		return registryEntries;
	}
	
	/**
	 * Marks only this module shallowly, then recurses into archives, symlinks, both script lists,
	 * shortcuts and environment variables; files to remove and registry entries are not touched.
	 */
	@Override
	public void setDeepHasChanged(boolean hasChanged) {
		super.setHasChanged(hasChanged);
		for (Archive archive : this.getArchives())
			archive.setDeepHasChanged(hasChanged);
		for (SymlinkContainer symlink : this.getSymlinks())
			symlink.setDeepHasChanged(hasChanged);
		// Iterating through the getter also re-sorts the script list as a side effect.
		for (IDataEltDecorator<Script> script : this.getPreInstScripts())
			script.setDeepHasChanged(hasChanged);
		for (IDataEltDecorator<Script> script : this.getPostInstScripts())
			script.setDeepHasChanged(hasChanged);
		for (Shortcut shortcut : this.getShortcuts())
			shortcut.setDeepHasChanged(hasChanged);
		for (EnvironmentVariable envVar : this.getEnvironmentVariables())
			envVar.setDeepHasChanged(hasChanged);
	}
	
	/**
	 * Propagates to the same child collections as setDeepHasChanged, again leaving out files to
	 * remove and registry entries.
	 */
	@Override
	public void setDeepSaveRoot(String saveRoot) {
		super.setSaveRoot(saveRoot);
		for (Archive archive : this.getArchives())
			archive.setDeepSaveRoot(saveRoot);
		for (SymlinkContainer symlink : this.getSymlinks())
			symlink.setDeepSaveRoot(saveRoot);
		for (IDataEltDecorator<Script> script : this.getPreInstScripts())
			script.setDeepSaveRoot(saveRoot);
		for (IDataEltDecorator<Script> script : this.getPostInstScripts())
			script.setDeepSaveRoot(saveRoot);
		for (Shortcut shortcut : this.getShortcuts())
			shortcut.setDeepSaveRoot(saveRoot);
		for (EnvironmentVariable envVar : this.getEnvironmentVariables())
			envVar.setDeepSaveRoot(saveRoot);
	}
	
	
	@Override
	@XmlTransient
	public boolean isUIElement() {
		return true;
	}
	
	public void setRegistryEntries(Set<RegistryEntry> registryEntries) {
		this.registryEntries = registryEntries;
	}
	
	/**
	 * Includes file-association entries; use the two-argument form to drop them.
	 */
	public Set<RegistryEntry> getRegistryEntriesForPlatform(Platform platform) {
		return getRegistryEntriesForPlatform(platform, false);	
	}
	
	public Set<RegistryEntry> getRegistryEntriesForPlatform(Platform platform, boolean excludeFileAssociation) {
		Set<RegistryEntry> platformEntries = new HashSet<RegistryEntry>();
		// Reads the field directly, so a null set from setRegistryEntries is not replaced here.
		for (RegistryEntry entry : this.registryEntries) {
			if (entry.getPlatforms().contains(platform)) {
				if (excludeFileAssociation) {
					if (!entry.isFileAssociation())
						platformEntries.add(entry);
				}
				else {
					platformEntries.add(entry);
				}
			}
		}

		return platformEntries;
	}
	
	@Override
	public String getSaveFolderName() {
		return "modules";
	}
	
	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}	
	
	@Override
	public String toDebugString(int level) {
		StringBuilder result = new StringBuilder();
		result.append(super.toDebugString(level));
		level++;
		// Script
		increaseTab(level, result);
		result.append("PostInstScript:\n");
		for (IDataEltDecorator<Script> script : this.getPostInstScripts())
			result.append(script.toDebugString(level+1));
		increaseTab(level, result);
		result.append("PreInstScript:\n");
		for (IDataEltDecorator<Script> script : this.getPreInstScripts())
			result.append(script.toDebugString(level+1));
		// Shortcuts
		increaseTab(level, result);
		result.append("Shortcuts:\n");
		for (Shortcut shortcut : this.getShortcuts())
			result.append(shortcut.toDebugString(level+1));
		// Archives
		increaseTab(level, result);
		result.append("Archives:\n");
		for (Archive file : this.getArchives())
			result.append(file.toDebugString(level+1));
		return result.toString();
	}	
	
	/**
	 * Get the set of Eulas that this module needs to show to the user.
	 * 
	 */
	@XmlElementWrapper(name = "eulas")
	@XmlElement(name = "eula")
	public synchronized Set<EULAType> getEulas() {
		if (eulas == null) {
			eulas = new HashSet<>();
		}
		return this.eulas;
	}
	
}
