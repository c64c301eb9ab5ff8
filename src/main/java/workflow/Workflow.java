/*
 * Abstract base for an install or uninstall workflow that holds the chosen destination, download
 * path, install root, product, package and feature flags, and runs the steps its subclasses share.
 * After installation, saveInstallationRecord writes one master record for the non-standalone
 * modules, plus a separate record and registry entry for each standalone module. It uses
 * resolveInstalledPath and getRecordPath to keep modules that are already registered at their
 * existing location. runScripts executes scripts through executeScript and adds each one to
 * executedScripts, so only scripts run before saveInstallationRecord reach the record.
 * runFinalizingTasks creates shortcuts through a lazily obtained shortcut manager, whose collected
 * shortcuts the record methods read. uninstall runs the subclass doUninstall and then
 * cleanDownloadDir, which calls the abstract cleanup hooks and removeFiles either directly or
 * inside a task given to the progress reporter.
 */
package workflow;

import app.action.ActionHandler;
import app.action.Parameter;
import app.net.Callback;
import errors.UserMessageException;
import registry.manager.RegistryManager;
import shortcuts.ShortcutManager;
import validators.DiskSpaceResult;
import validators.DirectoryValidator;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallListener.CallbackResult;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.ExecutedScript;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.CmdResult;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.InstallException;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Workflow {

	/**
	 * The logger is looked up by a fixed category string rather than by class, so its output
	 * appears under that name whatever package this class sits in.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger("com.ellarel.installer.workflow.Workflow");

	/**
	 * the installation root directory
	 */
	private String destinationPath;

	/**
	 * The download path
	 */
	protected String downloadPath;

	/**
	 * The install log location.
	 */
	private String installRoot = null;

	/**
	 * currently used package
	 */
	private Package currentPackage;

	/**
	 * selected product
	 */
	private Product product;
	/**
	 * The install type
	 */
	private final InstallType installType;

	/**
	 * the target platform of the installation
	 */
	private final Platform platform;

	/**
	 * The helper used to execute the actions
	 */
	protected ActionHandler helper;

	/**
	 * The shortcut manager
	 */
	protected ShortcutManager shortcutManager = null;

	/**
	 * The progress reporter
	 */
	protected InstallListener progressReporter;

	/**
	 * Workflow step exit code.
	 */
	protected ExitCode status = ExitCode.OK;

	/**
	 * Returns the running status.
	 * 
	 * @return the running status.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * The running flag
	 */
	protected volatile boolean running = true;

	/**
	 * The license manager product specific ID
	 */
	private final static String LICENSE_MANAGER_REF = "LicenseManager";

	/**
	 * The install workflow constructor
	 */
	protected Workflow(InstallType installType) {
		this.installType = installType;
		// The platform is captured once at construction, while most methods below query
		// RuntimeUtilities.getInstallPlatform() again on each call.
		this.platform = RuntimeUtilities.getInstallPlatform();
		// executedScripts is declared further down but must exist before runScripts adds to it and
		// saveInstallationRecord iterates it; each workflow starts with an empty set.
		executedScripts = new HashSet<ExecutedScript>();
	}

	/**
	 * Runs the uninstall of the product and then cleans up.
	 */
	public void uninstall() {

		// doUninstall and the cleanup that follows run only while the running flag is true; once
		// another thread clears the volatile flag, uninstall returns without doing anything.
		if (isRunning()) {
			doUninstall();
			// Cleanup comes only after doUninstall returns, so the subclass uninstall still sees
			// the download directory and the records.
			cleanDownloadDir();
		}
	}

	/**
	 * returns the workflow id
	 * 
	 * @return the workflow id
	 */
	protected abstract String getWorkflowId();

	/**
	 * Executes the uninstall operation.
	 */
	public abstract void doUninstall();

	public void setCleanup(boolean shouldCleanup) {
		cleanup = shouldCleanup;
	}

	public boolean isCleanup() {
		return cleanup;
	}

	public void setRegistryEnabled(boolean enabled) {
		registryEnabled = enabled;
	}

	public boolean isRegistryEnabled() {
		return registryEnabled;
	}

	public void setCleanupEnabled(boolean enabled) {
		this.cleanupEnabled = enabled;
	}

	public boolean isCleanupEnabled() {
		return cleanupEnabled;
	}

	public boolean isReportEnabled() {
		return reportEnabled;
	}

	public void setReportEnabled(boolean reportEnabled) {
		this.reportEnabled = reportEnabled;
	}

	public void setPostInstallEnabled(boolean enabled) {
		postInstallEnabled = enabled;
	}

	public boolean isPostInstallEnabled() {
		return postInstallEnabled;
	}

	public String getProgramFolder() {
		// The folder name is computed once and cached. The localized key gets the suffix _LIN on
		// Linux platforms and _WIN otherwise, so LIN64 looks up DEFAULT_PROGRAM_FOLDER_LIN. A
		// non-null value given to setProgramFolder is returned instead.
		if (programFolder == null) {
			String platformStr = "_WIN";
			switch (RuntimeUtilities.getInstallPlatform()) {
			case LIN32:
			case LIN64: {
				platformStr = "_LIN";
			}
				// This break sits outside the braces but still ends the Linux cases; Windows and
				// any other platform reach the empty default and keep _WIN.
				break;
			case WIN32:
			case WIN64:
			default:
				;
			}
			programFolder = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey("DEFAULT_PROGRAM_FOLDER" + platformStr), true);
		}
		return programFolder;
	}

	public String getModuleProgramFolder(Module<?> e) {
		// A module that is already in the registry keeps the program group folder it was
		// registered with. With no registry match, or a null folder, the workflow default from
		// getProgramFolder is used.
		InstalledEditionInfo ei = RegistryManager.getInstance().findFirstByRefKey(
				e.getRefKey());
		if (ei != null) {
			String progGroupFolder = ei.getProgGroupFolder();
			if (progGroupFolder != null) {
				return progGroupFolder;
			}
		}
		return getProgramFolder();
	}

	public void setProgramFolder(String programFolder) {
		this.programFolder = programFolder;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getDownloadPath() {
		// An unset path falls back to the installer's default download directory on every call
		// without storing it, so the field itself stays null.
		if (downloadPath == null)
			return InstallerFactory.getInstance(null).getDefaultDownloadDir();
		else
			return downloadPath;
	}

	public Package getCurrentPackage() {
		return currentPackage;
	}

	public void setCurrentPackage(Package currentPackage) {
		this.currentPackage = currentPackage;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public InstallType getInstallType() {
		return installType;
	}

	public Platform getPlatform() {
		return platform;
	}

	/**
	 * Creates the payload location parameter.
	 * 
	 * @return the payload location parameter
	 */
	protected Parameter createPayloadLocation() {
		// Wraps the payload location resolved by the installer instance in a parameter named
		// PAYLOAD_LOCATION.
		Parameter p = new Parameter("PAYLOAD_LOCATION", InstallerFactory
				.getInstance(null).resolvePayloadLocation());
		return p;
	}

	/**
	 * returns the package files.
	 * 
	 * @param language
	 *            the installation language
	 * @param selectedModulesOnly
	 *            the flag saying if the selected modules only or rather all package modules should be
	 *            returned
	 * @return the package files that should be installed
	 */
	public abstract Set<ArchiveEntry> getPackageFiles(String language,
			boolean selectedModulesOnly);

	/**
	 * Returns the package files which can be optionally installed to the target
	 */
	public Set<ArchiveEntry> getOptionalPackageFiles(String language,boolean selectedModulesOnly) {
		// By default there are no optional files; each call returns a new empty set, so callers
		// may fill it without affecting other callers.
		return new HashSet<ArchiveEntry>();
	}

	/*
	 * Returns the set of installable archives
	 * 
	 * @return the set of installable archives.
	 */
	public abstract Set<Archive> getArchives();

	protected void saveInstallationRecord() {

		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		
		/**
		 * the installation record collecting the shortcuts and the executed scripts
		 */
		InstallationRecord _ir = api.getInstallationRecord();
		// The record is the API's shared instance. saveStandaloneRecord later moves standalone
		// shortcuts out of this same object before it is saved below.
		_ir.setInstalledPackage(api.getSelectedPackage2().getRefKey());
		// In upgrade mode we keep the version of existing install
		if(!getInstallType().equals(InstallType.Upgrade)){
			_ir.setVersion(api.getVersion2());
		}

		// Every script that runScripts has recorded so far is copied in; scripts executed after
		// this call never reach the record.
		for (ExecutedScript scr : executedScripts) {
			_ir.addScript(scr);
		}

		// Tracks whether any module belongs in the master record. If none does, the master
		// registry entry and the master record file are never written.
		boolean hasNonStandaloneModule = false;
		// Only modules that are being installed and are also in the visible selection add an
		// install path, so hidden modules installed alongside them are recorded without one.
		List<? extends Module<?>> visibleSelectedModules = api.getVisibleSelectedModules();
		/**
		 * Run through all modules and create the record for standalone ones
		 */
		
		for (Module<?> e : api.getModulesToInstall()) {
			// Non-standalone modules are merged into the master record: their name, their registry
			// entries for the install platform, their shortcuts and their install path. Standalone
			// modules get their own record below their own .xinstall directory and their own
			// registry entry.
			if (!e.isStandalone()) {
			    // Saving modules
				hasNonStandaloneModule = true;
				String moduleRefKey = e.getRefKey();
				String name = TextTimeVersionUtils.stripHtml(e.getName());
				_ir.getInstalledModules().put(moduleRefKey, name);
				_ir.getRegistryEntries().addAll(e.getRegistryEntriesForPlatform(RuntimeUtilities.getInstallPlatform(),true));
				logger.debug("Done saving the installation record for none standalone Module<?>  " + TextTimeVersionUtils.stripHtml(e.getName()));

				// Copy modules shortcuts to installation record
				if (shortcutManager != null && shortcutManager.getShortcutsFor(e.getRefKey()) != null) {
					// The null check skips modules for which the shortcut manager holds no
					// shortcut set; the set is fetched a second time to copy it.
					_ir.getInstalledShortcuts().addAll(shortcutManager.getShortcutsFor(e.getRefKey()));
				}
				
				if(visibleSelectedModules.contains(e)){
					// Saving application install paths
					File modInstallPath = e.getAbsoluteDestinationPath(new File(getDestinationPath()));
					_ir.getInstallPaths().add(modInstallPath.getAbsolutePath());
				}
			} else {
				// Saving standalone module records
				String moduleInstRecPath = getRecordPath(e,getDestinationPath());
				// registerInstallEntry returns null on a platform mismatch, when registry creation
				// is disabled, or when registration yields no key; the null key is still stored on
				// the standalone record.
				String installRegKey = registerInstallEntry(moduleInstRecPath,
						resolveInstalledPath(e, getDestinationPath()),
						e.getRefKey(), e.getName(),
						e.getInstallSize(), e.isStandalone());
				saveStandaloneRecord(e, _ir, installRegKey);
				logger.debug("Done saving the installation record for standalone Module<?>  "
						+TextTimeVersionUtils.stripHtml(e.getName())
						+ " in "
						+ moduleInstRecPath);
				// Save an install entry for the uninstaller
				_ir.getInstalledModules().put(e.getRefKey(),
						e.getNameNoHtml());
			}
		}

		if (hasNonStandaloneModule) {
			// The size of the whole destination is calculated here and passed to the registry
			// entry, which createInstallRegistryEntry narrows to an int.
			long nonStandaloneSize = api.calculateArchiveSize(getDestinationPath());
			// The install root serves as both the uninstaller base and the port directory, and the
			// current package's key and name identify the entry; getCurrentPackage must be set or
			// this call throws.
			_ir.setInstallRegKey(createInstallRegistryEntry(getInstallRoot(),
					getInstallRoot(),
					getDestinationPath(), nonStandaloneSize,
					getCurrentPackage().getRefKey(), getCurrentPackage()
							.getName(), false));
			// The save target is getRecordFilePath, which subclasses may override; by default it
			// is the install root.
			InstallationRecordManager.save(_ir, getRecordFilePath());
			logger.debug("Done saving the installation record in "
					+ getRecordFilePath());
		}
	}

	protected void saveDownloadRecord() {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// Starts from the master record file. When that file is absent, for example in an install
		// with only standalone modules, each loop pass overwrites the choice, so the record of the
		// last standalone module in install order is used.
		File installRecordFile = new File(
				InstallationRecordManager.getInstRecordPath(getRecordFilePath()));
		if (!installRecordFile.exists()) {
			for (Module<?> e : api.getModulesToInstall()) {
				if (e.isStandalone()) {
					String moduleInstRecPath = getRecordPath(
							e,getDestinationPath());
					installRecordFile = new File(
							InstallationRecordManager
									.getInstRecordPath(moduleInstRecPath));

				}
			}
		}
		// The loaded record is stamped with the selected package and written as a separate
		// download record whose path is derived from getDownloadPath, which falls back to the
		// default directory when unset.
		String dwlPath = InstallationRecordManager
				.getDownloadRecordPath(getDownloadPath());
		InstallationRecord dwlRecord = InstallationRecordManager
				.loadFile(installRecordFile);
		dwlRecord.setInstalledPackage(api.getSelectedPackage2().getRefKey());
		InstallationRecordManager.saveToFile(dwlRecord, dwlPath);
		logger.debug("Done saving the download record: " + dwlPath);
	}

	protected String getRecordFilePath() {
		// Hook for subclasses; by default it is the install root, which stays null until
		// setInstallRoot is called.
		return getInstallRoot();
	}

	private String registerInstallEntry(String baseDir, String installPath,
			String refKey, String name, long installSize,
			boolean isStandaloneModule) {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// Registration happens only when the running platform equals the target platform and the
		// NoInstallRegistryCreation setting is absent; otherwise this logs and returns null.
		if (RuntimeUtilities.platform == RuntimeUtilities
				.getInstallPlatform()
				&& RuntimeUtilities
						.getSettingValue(InstallerSetting.NoInstallRegistryCreation) == null) {
			InstalledEditionInfo ei = RegistryManager.getInstance()
					.findFirstByRefKey(refKey);
			// A module with no registry entry yet gets a fresh one.
			if (ei == null) {
				return createInstallRegistryEntry(baseDir, baseDir, installPath,
						installSize, refKey, name, isStandaloneModule);
			} else {
				// When the registered path equals this install path, the existing entry name is
				// returned after hasEntry is called with the current version and image version.
				if (ei.getInstalledPath() != null && ei.getInstalledPath().equals(installPath)) {
					// this instance is already in the registry
					// make sure it's up to date
					RegistryManager
							.getInstance()
							.hasEntry(baseDir, api.getVersion2(),
									api.getInstallData().getImageVersion());
					return ei.getRegEntryName();
				} else {
					// Both branches create a new entry, so a registered path that differs from
					// this one always leads to a new registration, whether or not the old entry is
					// still registered.
					if (RegistryManager.getInstance().isRegistered(ei.getRegEntryName())) {
						return createInstallRegistryEntry(baseDir, baseDir,
								installPath, installSize, refKey, name,
								isStandaloneModule);
					} else {
						return createInstallRegistryEntry(baseDir, baseDir,
								installPath, installSize, refKey, name,
								isStandaloneModule);
					}
				}
			}
		} else {
			logger.debug("Will not update registries for: "
					+ RuntimeUtilities.getInstallPlatform() + " on "
					+ RuntimeUtilities.platform);
			return null;
		}
	}

	/**
	 * Creates the installation Registry entry
	 * 
	 * @param baseDir
	 *            product installation path
	 * @param portDir
	 * @param installPath  The path where to install
	 * @param installSize
	 *            size registered for the entry
	 * @return unique registry product entry (null if registration fails)
	 */
	protected String createInstallRegistryEntry(String baseDir,
			String portDir, String installPath, long installSize,
			String refKey, String name, boolean isStandaloneModule) {
		if (RuntimeUtilities.platform == RuntimeUtilities
				.getInstallPlatform()
				&& RuntimeUtilities
						.getSettingValue(InstallerSetting.NoInstallRegistryCreation) == null) {
			File uninstaller = new File(baseDir);

			File fileUninst;
			if (RuntimeUtilities.IS_WINDOWS) {
				// The uninstall command points at the setup executable in baseDir, with .exe only
				// on Windows, while the icon path always uses the .exe name.
				fileUninst = new File(uninstaller, "xsetup.exe");
			} else {
				fileUninst = new File(uninstaller, "xsetup");
			}

			// For example, baseDir /opt/x/../app on Linux gives "/opt/app/xsetup -Uninstall".
			// getUninstallArgs() is appended with no separator, so an override must supply its own
			// leading space.
			String uninstcmd = fileUninst.toPath().normalize().toFile()
					.getAbsolutePath()
					+ " -Uninstall" + getUninstallArgs();

			File fileIcon = new File(baseDir, "xsetup.exe");

			String editionKey = null;

			String LaunchVlmString = buildUninstallCommand(refKey);
			logger.debug("LaunchVlmString is " + LaunchVlmString);

			InstallerBaseAPI api = InstallerFactory.getInstance(null);

			// installSize is cast to int, so sizes above Integer.MAX_VALUE wrap around. The key
			// returned by the registry manager is the result, and a null key falls through to
			// return null.
			editionKey = RegistryManager.getInstance().registerEditionKey(
					(int) installSize,
					refKey,
					TextTimeVersionUtils.stripHtml(name),
					api.getVersion2(),
					api.getInstallData().getImageVersion(),
					uninstcmd,
					fileIcon.getAbsolutePath(),
					portDir,
					installPath,
					api.getLocale(),
					isStandaloneModule, LaunchVlmString);
			if (editionKey != null) {
				return editionKey;
			}
		} else {
			logger.debug("Will not update registries for: "
					+ RuntimeUtilities.getInstallPlatform() + " on "
					+ RuntimeUtilities.platform);
			return null;
		}
		return null;
	}

	/**
	 * builds the license manager launch command of the Registry entry
	 * 
	 * @param refKey
	 *            the Package reference
	 * @return the license manager launch command
	 */
	@SuppressWarnings("unchecked")
	public String buildUninstallCommand(String refKey) {
		String retCmd = "";
		// Looks up the package by key and scans its modules' shortcuts for the first one whose key
		// contains LicenseManager and whose platforms include the install platform. An unknown
		// package or no match returns an empty string.
		Package product = InstallerFactory.getInstance(null).getInstallData().getPkgByRef(refKey);
		if (product == null) {
			return retCmd;
		}
		for (Module<?> modl : product.getModules2install()) {
			for (Shortcut sc : modl.getShortcuts()) {
				Set<Platform> pltfs = sc.getPlatforms();
				boolean applicable = false;
				if (pltfs.contains(RuntimeUtilities.getInstallPlatform()))
					applicable = true;
				if (sc.getRefKey().contains(LICENSE_MANAGER_REF) && applicable) {
					String target = sc.getTarget();
					// The shortcut target is expanded with the installer root, the destination,
					// the module's resolved path and the install root (passed as the program
					// folder), and then its platform directory is substituted.
					String installerRootDir = InstallerBaseAPI.getInstallerRootDir();
					String destinationDirectory = getDestinationPath();
				
				    String programFolder = getInstallRoot();
					String moduleDestinationPath = resolveModuleFile(
							destinationDirectory, modl).getAbsolutePath();
					String absolutePath = RuntimeUtilities.replaceInstallPaths(
							target, installerRootDir, destinationDirectory,
							moduleDestinationPath, programFolder, false);

					String platformStr = RuntimeUtilities
							.findPlatformDirectory(absolutePath);
					retCmd = RuntimeUtilities.replacePlatform(absolutePath,
							platformStr);

					// Arguments are joined with single spaces, and getUninstallArgs is appended
					// when one of them is -Uninstall. They are then expanded the same way and
					// added after a space, so [-Uninstall, -q] yields "target -Uninstall -q" plus
					// any subclass arguments.
					String args = null;
					boolean hasUninstallArg = false;
					if (!sc.getArgs().isEmpty()) {
						StringBuilder sb = new StringBuilder();
						for (String arg : sc.getArgs()) {
							hasUninstallArg = hasUninstallArg
									|| "-Uninstall".equals(arg);
							sb.append(arg).append(" ");
						}
						if (hasUninstallArg) {
							sb.append(getUninstallArgs());
						}
						args = sb.toString().trim();
					}

					if (args != null)
					retCmd = retCmd
							+ " "
							+ RuntimeUtilities.replacePlatform(
									RuntimeUtilities.replaceInstallPaths(args,
											installerRootDir,
											destinationDirectory,
											moduleDestinationPath,
											programFolder, false), platformStr);

					// The inner break stops at the first matching shortcut; the check after the
					// inner loop then ends the module scan once a command has been built.
					break;
				}
			}
			if (retCmd != null && !retCmd.isEmpty()) {
				break;
			}
		}

		return retCmd;
	}

	protected String getUninstallArgs() {
		// Hook whose text is appended to uninstall commands and to -Uninstall shortcut arguments;
		// it is empty by default.
		return "";
	}

	/**
	 * Save the installation record for a standalone Module<?>
	 * 
	 * @param module
	 *            the Module<?>
	 * @param installRecord
	 * @param installKey
	 */
	private void saveStandaloneRecord(Module<?> module,
			InstallationRecord installRecord, String installKey) {
		// Both paths come from resolveInstalledPath, so a module registered at an existing
		// location keeps that location for its record.
		String installPath = resolveInstalledPath(module, getDestinationPath());
		String moduleInstRecPath = getRecordPath(module, getDestinationPath());
		String progGroupFolder = getModuleProgramFolder(module);

		/**
		 * Load the existing one if any
		 */
		InstallationRecord ei = InstallationRecordManager.getInstance().load(
				moduleInstRecPath);
		InstallerBaseAPI api = InstallerFactory.getInstance(null);

		// A new record is built only when none exists yet; it inherits the version, product,
		// shortcut options and image path from the master record. An existing record keeps its
		// stored modules and paths and receives only the updates below.
		if (ei == null) {
			String version = installRecord.getVersion();

			String productName = installRecord.getInstalledProduct();

			String packageName = api.getInstallData().getPackageRefKeyForStandaloneProduct(module);
			logger.debug("Standalone package name is: " + packageName);
			ei = InstallationRecordManager.getInstance().create(version,
					installPath, progGroupFolder,
					installRecord.getCreateDesktopShortcuts(),
					installRecord.getCreateProgramGroupShortcuts(),
					installRecord.getCreateShortcutsForAllUsers(),
					packageName, productName,
					installRecord.getOrigImagePath(), moduleInstRecPath);

			ei.setInstallRegKey(installKey);
			ei.getRegistryEntries().addAll(module.getRegistryEntriesForPlatform(RuntimeUtilities.getInstallPlatform(), true));
			
			String moductName = TextTimeVersionUtils.stripHtml(module.getName());
			ei.getInstalledModules().put(module.getRefKey(), moductName);
			
			// Saving application install paths
			File modInstallPath = module.getAbsoluteDestinationPath(new File(installPath));
			ei.getInstallPaths().add(modInstallPath.getAbsolutePath());

		}
        // The product key is written only when the install data lists products, and getProduct
        // must then be non-null.
        if(!api.getInstallData().getProducts().isEmpty()){
		String productRefKey = getProduct().getRefKey();

		logger.debug("Standalone product name is: " + productRefKey);
		ei.setInstalledProduct(productRefKey);
         }

		/**
		 * Keep the shortcuts here - will be run through when the installation
		 * record is saved
		 */
		if (shortcutManager != null) {
			// The module's shortcuts move from the master record into this record, so the master
			// record no longer lists them.
			HashSet<String> shorsts = shortcutManager
					.getShortcutsFor(module.getRefKey());
			ei.getInstalledShortcuts().addAll(shorsts);
			// move the shortcuts from the master record
			installRecord.getInstalledShortcuts().removeAll(shorsts);
		}
		// The version is always copied from the master record, which saveInstallationRecord leaves
		// unchanged during an upgrade.
		ei.setVersion(installRecord.getVersion());
		/**
		 * Save the record
		 */
		InstallationRecordManager.save(ei, moduleInstRecPath);
	}

	/**
	 * @return the installRoot
	 */
	public String getInstallRoot() {
		return installRoot;
	}

	/**
	 * Resolve module installation path from the module destination directory
	 * and product installation path
	 * 
	 * @param destination
	 *            path destination
	 * @param m
	 *            the module
	 * @return the installation path
	 */
	public File resolveModuleFile(String destination, Module<?> m) {
		File instPath;
		// Standalone modules resolve against their registered location when it still exists on
		// disk; all other modules resolve against the given destination.
		if (m.isStandalone()) {
			instPath = m.getAbsoluteDestinationPath(new File(
					resolveInstalledPath(m, destination)));
		} else {
			instPath = m.getAbsoluteDestinationPath(new File(destination));
		}
		return instPath;
	}

	public String resolveInstalledPath(Module<?> m, String destination) {
		InstalledEditionInfo ei = RegistryManager
				.getInstance()
				.findFirstByRefKey(m.getRefKey());
		// The registered path is used only when the module's destination directory still exists
		// beneath it; registered /opt/a with directory tools requires /opt/a/tools. A null
		// registered path, a missing directory or no registry match returns the given destination.
		if (ei != null) {
			String ep = ei.getInstalledPath();
			File expectedPath = new File(ep, m.getDestinationDirectory());
			if (ep != null && expectedPath.exists()) {
				return ep;
			}
		}
		return destination;
	}

	public String getRecordPath(Module<?> e, String destination) {
		// For an unregistered module, destination /opt/app with directory tools gives
		// /opt/app/.xinstall/tools, using the platform separator.
		String moduleInstRecPath = resolveInstalledPath(e, destination)
				+ File.separator + ".xinstall" + File.separator
				+ e.getDestinationDirectory();
		return moduleInstRecPath;
	}

	/**
	 * @param installRoot
	 *            the installRoot to set
	 */
	public void setInstallRoot(String installRoot) {
		this.installRoot = installRoot;
	}

	protected void runScripts(InstallListener progressReporter,
			ProgressStep step, int total, int currentVal,
			List<IDataEltDecorator<Script>> scripts, String instRoot,
			String portDir, String instPathX, String instLog,
			List<String> errorCollector, String scriptSource)
			throws InstallException {
		// Do not execute for platform mismatch

		if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
			logger.info("Will not execute scripts for: "
					+ RuntimeUtilities.getInstallPlatform() + " on "
					+ RuntimeUtilities.platform);
			return;
		}

		int abortedCount = 0;
		// The pre-install step shows the pre-install message, and every other step uses the
		// finalizing message.
		LanguageBundleKey progressBundle = step == ProgressStep.RunPreInstallerScripts ? StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_MSG
				: StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG;
		// remainingSteps counts down from total - currentVal as scripts finish, and abortedCount
		// counts finished scripts, including successes, successful retries and tolerated failures.
		// For example, total 10 and currentVal 4 give remainingSteps 4 after two finished scripts.
		int remainingSteps = total - currentVal;
		for (IDataEltDecorator<Script> script : scripts) {
			Script s = script.getElement();
			String scrName = s.getNameNoHtml();
			// Names longer than 40 characters are cut to their first 39 plus "...", so a
			// 50-character name is shown as 42 characters.
			if (scrName.length() > 40) {
				scrName = scrName.substring(0, 39) + "...";
			}
			// Log message with result
			progressReporter.logMessageWithResult(step,
					CallbackResult.OK, total, progressBundle,
					remainingSteps, scrName);
			// Progress is reported before the platform check, so a script for another platform
			// still shows a message but is neither run nor recorded.
			if (!s.getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
				continue;
			}
			// The script is recorded before it runs, so failed runs also appear in the
			// installation record.
			executedScripts.add(new ExecutedScript(scriptSource, script));
			CmdResult res = executeScript(s,instRoot,portDir,instPathX,instLog);

			// A null result counts as neither success nor failure: no progress is reported and no
			// error is collected.
			if (res != null) {
				if (res.getExitCode() != 0) {
					// Setup the failure message
					String failureMsg = null;
					// The failure text is chosen in order: the script's own message for that exit
					// code with install paths expanded, then stderr, then stdout, then the script
					// name, skipping any that are blank.
					if (s.getFailureMessageMap().containsKey(res.getExitCode())) {
						failureMsg = RuntimeUtilities.replaceInstallPaths(s
								.getName()
								+ ": "
								+ s.getFailureMessageMap().get(
										res.getExitCode()), instRoot, portDir,
								instPathX, instLog);
					}
					// If there is no failure message
					if (failureMsg == null || failureMsg.trim().isEmpty()) {
						// get script error output
						failureMsg = res.getStderr();
						if (failureMsg == null || failureMsg.trim().isEmpty()) {
							// get script standard output
							failureMsg = res.getStdout();
						}
						// if it fails again get script name
						if (failureMsg == null || failureMsg.trim().isEmpty()) {
							failureMsg = s.getName();
						}
					}
					// For abort-on-failure scripts the user may retry once. A successful retry
					// reports progress and moves on; declining the retry or failing again falls
					// through to the exception below.
					if (s.getAbortOnFailure()) {
						// Re-launch script execution
						if (InstallerFactory
								.getInstance(null)
								.confirmMessage(
										StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_TITLE,
										StaticLanguageBundleKey.SCRIPT_EXEC_FAILED_MSG_RETRY,
										s.getName(), failureMsg)) {
							CmdResult retryRes = executeScript(s, instRoot, portDir, instPathX,
									instLog);
							if (retryRes != null && retryRes.getExitCode() == 0) {
								abortedCount++;
								remainingSteps = total - (currentVal + abortedCount);
								progressReporter.logMessageWithResult(step,
										CallbackResult.OK, total, progressBundle,
										remainingSteps, scrName);
								continue;
							}
						}
					} else {
						// If abort on failure is disable log runscript with
						// warning status
						abortedCount++;
						// A tolerated failure advances progress with a Warning result, and its
						// message is collected below rather than stopping the loop.
						remainingSteps = total - (currentVal + abortedCount);
						progressReporter
								.logMessageWithResult(
										step,
										s.getAbortOnFailure() ? CallbackResult.Error
												: CallbackResult.Warning,
										total, progressBundle,
										remainingSteps, scrName);
					}
					String errMsg = "Unable to run "
							+ s
							+ ", exit code: "
							+ res.getExitCode()
							+ ", stdout: "
							+ res.getStdout()
							+ ", stderr: "
							+ res.getStderr()
							+ " failure msg:\n "
							+ failureMsg;
					// Abort-on-failure scripts end the whole run with InstallException; other
					// scripts add their failure text to errorCollector, and the loop continues.
					if (s.getAbortOnFailure()) {
						logger.debug(errMsg);
						logger.error("FATAL " + failureMsg);
						throw new InstallException(errMsg);
					} else {
						errorCollector.add(failureMsg);
						logger.debug(errMsg);
					}
				} else {
					abortedCount++;
					remainingSteps = total - (currentVal + abortedCount);
					progressReporter.logMessageWithResult(step,
							CallbackResult.OK, total, progressBundle,
							remainingSteps, scrName);
				}
			}
		}
	}

	private CmdResult executeScript(Script s,String instRoot,String portDir,String instPathX,String instLog) {
		// The executable and the working directory are expanded with the install paths; the
		// platform directory is substituted into the executable only when findPlatformDirectory
		// returns one.
		String executable = RuntimeUtilities.replaceInstallPaths(
				s.getExecutable(), instRoot, portDir, instPathX,
				instLog);
		String execIn = RuntimeUtilities.replaceInstallPaths(
				s.getExecIn(), instRoot, portDir, instPathX,
				instLog);
		String platformStr = RuntimeUtilities
				.findPlatformDirectory(executable);
		if (platformStr != null) {
			executable = RuntimeUtilities.replacePlatform(executable,
					platformStr);
		}

		// A leftover platform macro means no platform directory was found. Abort-on-failure
		// scripts throw here, while the others only log and are still executed.
		if (executable.contains(InstallConsts.InstallPathMacro.Platform.getMacro())) {
			String failureMsg = "Could not find platform for: "
					+ executable + " defined in: " + s;
			if (s.getAbortOnFailure()) {
				logger.error("FATAL " + failureMsg);
				throw new InstallException(failureMsg);
			} else {
				logger.error(failureMsg);
			}
		}

		// Paths with a backslash, or with a slash but no "&", are normalized to absolute form;
		// command strings containing "&" are left as written. An invalid path is logged and kept
		// unchanged.
		if (executable.contains("\\")
				|| (executable.contains("/") && !executable.contains("&"))) {
			try {
				executable = new File(executable).toPath().normalize()
						.toFile().getAbsolutePath();
			} catch (InvalidPathException ipe) {
				logger.debug("Got, " + ipe.getMessage() + ", ignoring", ipe);
			}
		}
		// Arguments receive the same install path and platform expansion as the executable.
		List<String> args = expandArguments(s.getArgs(), instRoot,
				portDir, instPathX, instLog, platformStr);
		logger.debug("Executing script " + s.getNameNoHtml() + ": "
				+ executable + " " + args.toString());

		// The child environment is the system environment overlaid with every JVM system property,
		// so a property with the same name as an environment variable replaces it.
		Map<String, String> envMap = new HashMap<String, String>();

		// Add system environment
		envMap.putAll(System.getenv());
		// Add installer properties as environment
		for (Map.Entry<Object, Object> entry : System.getProperties()
				.entrySet()) {
			envMap.put(entry.getKey().toString(), entry.getValue()
					.toString());
		}

		CmdResult res = null;

		// Windows platforms use the Windows launcher; Linux and any other platform use the Linux
		// one, and both receive the script's run-in-background flag.
		switch (RuntimeUtilities.getInstallPlatform()) {
		case WIN32:
		case WIN64:
			res = RuntimeUtilities.executeOnWindows(executable,
					execIn, args, envMap,
					s.getRunInBg());
			break;
		case LIN32:
		case LIN64:
		default:
			res = RuntimeUtilities.executeOnLinux(executable,
					execIn, args, envMap,
					s.getRunInBg());
			break;
		}
		return res;
	}

	/**
	 * creates the arguments.
	 * 
	 * @param instRoot
	 * @param portDir
	 * @return the list of String with the arguments
	 */
	public List<String> expandArguments(List<String> parameters,
			String instRoot, String portDir, String instPathX, String instLog,
			String platformStr) {
		List<String> args;
		// Each argument is expanded with the install paths and, when a platform string is given,
		// with that platform. An empty list is returned as the same object rather than as a copy.
		if (!parameters.isEmpty()) {
			args = new ArrayList<String>(parameters.size());
			for (String arg : parameters) {
				String ra = RuntimeUtilities.replaceInstallPaths(arg,
						instRoot, portDir, instPathX, instLog);
				if (platformStr != null) {
					ra = RuntimeUtilities.replacePlatform(ra, platformStr);
				}
				args.add(ra);
			}
		} else {
			args = parameters;
		}
		return args;
	}

	/**
	 * Creates the shortcuts of the installer and of the modules to install.
	 * 
	 * @param listener
	 * @param totalSteps
	 * @param currentStep
	 */
	protected void runFinalizingTasks(InstallListener listener,
			int totalSteps, int currentStep) {
		// A progress message is sent at currentStep before any work starts. The finally block
		// sends another at currentStep - 1, even if shortcut creation throws, and then releases
		// the shortcut manager.
		listener.logMessageWithResult(ProgressStep.RunFinalizingTasks,
				CallbackResult.OK, totalSteps,
				StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG,
				currentStep,
				LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.CREATE_SHORTCUT_PROGRESS_BAR_MSG, true));
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// The loop works on a copy of the API's module list.
		List<Module<?>> modulesToInstall = new LinkedList<Module<?>>(
				api.getModulesToInstall());
		try{
		String instRoot = InstallerBaseAPI.getInstallerRootDir();
		String portDir = getDestinationPath();
		String instLog = getInstallRoot();
		// Installer-level shortcuts, tagged with the Installer key, are created only for
		// non-upgrade installs and only when the install data has an installer module; the
		// destination serves as both port directory and install path.
		if (getInstallType() != InstallType.Upgrade) {
			logger.debug("Creating install level shortcuts.");
			Set<String> instRefSet = new HashSet<String>();
			instRefSet.add("Installer");
			Module<?> installer = api.getInstallData().getInstallerModule();
			if (installer != null) {
				createShortcuts(instRefSet, installer.getShortcuts(), instRoot,
						portDir, portDir, instLog, getProgramFolder(), false);
			}
		}

		for (Module<?> m : modulesToInstall) {
			logger.debug("Creating shortcuts for Module<?>  " + m.getName());
			String progFolder = getProgramFolder();
			portDir = getDestinationPath();
			instLog = getInstallRoot();
			// For a standalone module, the port directory and log path come from its registered
			// location and record path, and the program folder comes from its registry entry.
			if (m.isStandalone()) {
				portDir = resolveInstalledPath(m, getDestinationPath());
				instLog = getRecordPath(m, getDestinationPath());
				String customFolder = getModuleProgramFolder(m);
				// When the registered folder differs from the default folder, only the module's
				// auto-start shortcuts are first created with the default folder's group path,
				// because customFolderOnly is true. They are tagged with both the module key and
				// Installer.
				if (!customFolder.equals(progFolder)) {
					Set<String> refKeySet = new HashSet<String>();
					refKeySet.add(m.getRefKey());
					refKeySet.add("Installer");
					createShortcuts(
							refKeySet,
							m.getShortcuts(),
							instRoot,
							portDir,
							portDir + File.separatorChar
									+ m.getDestinationDirectory(), instLog,
							m.getFullProgramGroupPath(progFolder), true);
				}
				progFolder = customFolder;
			}
			// Every module then gets its full shortcut set, with the install path built from the
			// port directory plus the module's destination directory, inside the group derived
			// from progFolder.
			String instPath = portDir + File.separatorChar
					+ m.getDestinationDirectory();
			Set<String> refKeySet = new HashSet<String>();
			refKeySet.add(m.getRefKey());
			createShortcuts(refKeySet, m.getShortcuts(), instRoot, portDir,
					instPath, instLog, m.getFullProgramGroupPath(progFolder),
					false);
		}
	} finally {
		// --currentStep decrements before the call, so the closing message reports one step less
		// than the opening one.
		listener.logMessageWithResult(
                ProgressStep.RunFinalizingTasks, CallbackResult.OK, totalSteps,
                StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_MSG, --currentStep,
                LocaleManager
                        .getLocalizedString(
                                StaticLanguageBundleKey.CREATE_SHORTCUT_PROGRESS_BAR_MSG, true));
		if(shortcutManager != null)
			shortcutManager.release();
	}
	}

	public int countProgressSteps() {
		// Counts one base step, one each for shortcuts and registry when they are possible, one
		// per post-install script, a further fixed step, and one for the report. With shortcuts
		// allowed, registry not allowed, 3 scripts and the report on, the result is 1+1+0+3+1+1 =
		// 7.
		int totalProgressSteps = 1;
		if (canCreateShortcuts()) {
			totalProgressSteps = totalProgressSteps + 1;
		}
		if (canCreateRegistry()) {
			totalProgressSteps = totalProgressSteps + 1;
		}
		totalProgressSteps = totalProgressSteps + countPostInstallScripts();
		totalProgressSteps = totalProgressSteps + 1;
		if (isReportEnabled()) {
			totalProgressSteps = totalProgressSteps + 1;
		}
		return totalProgressSteps;
	}

	protected int countPostInstallScripts() {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		int totalProgressSteps = 0;
		List<IDataEltDecorator<Script>> postInstallScriptList = api
				.getSelectedPackage2().getPostInstallScriptsToExecute(
						RuntimeUtilities.getInstallPlatform());
		// Counting also calls onScriptsReady with the package-level list on every call, so
		// subclasses receive the list as a side effect.
		onScriptsReady(postInstallScriptList);
		totalProgressSteps = totalProgressSteps + postInstallScriptList.size();
		// Module scripts are counted for the package's selected modules, not for
		// getModulesToInstall.
		for (Module<?> m : api.getSelectedPackage2().getSelectedModules()) {
			totalProgressSteps = totalProgressSteps
					+ m.getPostInstallScriptsToExecute().size();
		}
		return totalProgressSteps;
	}

	public boolean canCreateRegistry() {
		// Registry entries require the running platform to equal the target platform and a Windows
		// host.
		if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
			logger.debug("Will not create registry entries for: "
					+ RuntimeUtilities.getInstallPlatform() + " on "
					+ RuntimeUtilities.platform);
			return false;
		}
		if (!RuntimeUtilities.IS_WINDOWS) {
			logger.debug("Will not create registry on Linux");
			return false;
		}
		return true;
	}

	public boolean canCreateShortcuts() {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// Shortcuts are possible when either desktop links or the program-group option
		// (isShowFinish) is on and the platform matches; createShortcut then checks each kind
		// separately.
		if (!api.isCreateDesktopLinks() && !api.isShowFinish()) {
			logger.debug("Shortcuts creation is disabled");
			return false;
		}
		if (RuntimeUtilities.platform != RuntimeUtilities.getInstallPlatform()) {
			logger.info("Will not create shortcuts for: "
					+ RuntimeUtilities.getInstallPlatform() + " on "
					+ RuntimeUtilities.platform);
			return false;
		}
		return true;
	}

	/**
	 * Creates the given shortcuts; when only the custom folder is targeted the
	 * desktop and program group sets are skipped.
	 */
	private void createShortcuts(Set<String> refKeys, Set<Shortcut> shortcuts,
			String instRoot, String portDir, String instPath, String instLog,
			String programGroup, boolean customFolderOnly) {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		if (!customFolderOnly) {
			// Each shortcut gets its own try block, so a failure is logged at debug level and the
			// remaining shortcuts are still created. Desktop shortcuts pass a null program group,
			// which createShortcut uses to tell them apart.
			for (Shortcut shortcut : api.getDesktopShortcuts(shortcuts)) {
				try {
					createShortcut(refKeys, shortcut, instRoot, portDir,
							instPath, instLog, null);
				} catch (Throwable t) {
					LoggerFactory.getLogger(Module.class).debug(
							"Unexpected error creating shortcut "
									+ shortcut.getName(), t);
				}
			}
			for (Shortcut shortcut : api.getProgramFolderShortcuts(shortcuts)) {
				try {
					createShortcut(refKeys, shortcut, instRoot, portDir,
							instPath, instLog, programGroup);
				} catch (Throwable t) {
					LoggerFactory.getLogger(Module.class).debug(
							"Unexpected error creating shortcut "
									+ shortcut.getName(), t);
				}
			}
		}
		// Auto-start shortcuts are created even when customFolderOnly skips the desktop and
		// program group sets.
		for (Shortcut shortcut : api.getAutoStartShortcuts(shortcuts)) {
			try {
				createShortcut(refKeys, shortcut, instRoot, portDir, instPath,
						instLog, programGroup);
			} catch (Throwable t) {
				LoggerFactory.getLogger(Module.class).debug(
						"Unexpected error creating shortcut "
								+ shortcut.getName(), t);
			}
		}
	}

	/**
	 * Hook for subclasses to adapt a shortcut target or icon path.
	 */
	protected String adjustShortcutPath(String path) {
		return path;
	}

	/**
	 * Creates one shortcut: an auto start one, a desktop one when no program
	 * group is given, else one in the program group.
	 */
	private void createShortcut(Set<String> refKeys, Shortcut shortcut,
			String instRoot, String portDir, String instPath, String instLog,
			String programGroup) throws UserMessageException {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// A null program group marks a desktop shortcut, which depends on the desktop-links
		// option; any non-null group, including the one passed for auto-start shortcuts, depends
		// on isShowFinish.
		if (programGroup == null && !api.isCreateDesktopLinks()) {
			logger.debug("User does not want to create desktop shortcuts");
			return;
		}
		if (programGroup != null && !api.isShowFinish()) {
			logger.debug("User does not want to create desktop shortcuts");
			return;
		}
		String args = null;
		boolean hasUninstallArg = false;
		// Arguments are joined as in buildUninstallCommand, and getUninstallArgs is appended when
		// -Uninstall is among them.
		if (!shortcut.getArgs().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String arg : shortcut.getArgs()) {
				hasUninstallArg = hasUninstallArg
						|| "-Uninstall".equals(arg);
				sb.append(arg).append(" ");
			}
			if (hasUninstallArg) {
				sb.append(getUninstallArgs());
			}
			args = sb.toString().trim();
		}
		String resolvedArgs = RuntimeUtilities.replaceInstallPaths(args,
				instRoot, portDir, instPath, instLog, false);
		String target = shortcut.getTarget();
		// Only shortcuts carrying -Uninstall pass their target through adjustShortcutPath; icons
		// pass through it only for network installs.
		if (hasUninstallArg) {
			target = adjustShortcutPath(target);
		}
		String resolvedTarget = RuntimeUtilities.replaceInstallPaths(target,
				instRoot, portDir, instPath, instLog, false);
		String platformStr = RuntimeUtilities
				.findPlatformDirectory(resolvedTarget);
		String startIn = RuntimeUtilities.replaceInstallPaths(
				shortcut.getStartIn(), instRoot, portDir, instPath, instLog,
				false);
		String iconFile = shortcut.getIconFile();
		if (installType == InstallType.NetworkInstall) {
			iconFile = adjustShortcutPath(iconFile);
		}
		String resolvedIcon = RuntimeUtilities.replaceInstallPaths(iconFile,
				instRoot, portDir, instPath, instLog, false);
		// The platform directory is found from the target alone and then applied to the target,
		// the icon, startIn and the arguments.
		if (platformStr != null) {
			resolvedTarget = RuntimeUtilities.replacePlatform(resolvedTarget,
					platformStr);
			resolvedIcon = RuntimeUtilities.replacePlatform(resolvedIcon,
					platformStr);
			startIn = RuntimeUtilities.replacePlatform(startIn, platformStr);
			resolvedArgs = RuntimeUtilities.replacePlatform(resolvedArgs,
					platformStr);
		}
		// A platform macro left in the target, icon, startIn or arguments cancels this shortcut
		// with an error log, and nothing is passed to the manager.
		if (resolvedTarget.contains(InstallConsts.InstallPathMacro.Platform.getMacro())) {
			logger.error("Will not create the shortcut since target has invalid entry: "
					+ resolvedTarget);
			return;
		}
		if (resolvedIcon.contains(InstallConsts.InstallPathMacro.Platform.getMacro())) {
			logger.error("Will not create the shortcut since iconFile has invalid entry: "
					+ resolvedIcon);
			return;
		}
		if (startIn.contains(InstallConsts.InstallPathMacro.Platform.getMacro())) {
			logger.error("Will not create the shortcut since target has invalid entry: "
					+ startIn);
			return;
		}
		if (resolvedArgs != null
				&& resolvedArgs.contains(InstallConsts.InstallPathMacro.Platform.getMacro())) {
			logger.error("Will not create the shortcut since target has invalid entry: "
					+ resolvedArgs);
			return;
		}
		logger.debug("Creating shortcut: " + resolvedTarget + " args: "
				+ resolvedArgs + " icon file: " + resolvedIcon + " startIn: "
				+ startIn);
		String name = shortcut.getName();
		// On Windows a .lnk suffix is added when the name lacks one.
		if (RuntimeUtilities.IS_WINDOWS && !name.endsWith(".lnk")) {
			name = name + ".lnk";
		}
		boolean autoStart = shortcut.isAutoStart();
		// Null arguments become an empty string before they are passed to the manager.
		if (resolvedArgs == null) {
			resolvedArgs = "";
		}
		// The manager is obtained on first use and kept in the field that saveInstallationRecord
		// and saveStandaloneRecord read.
		if (shortcutManager == null) {
			shortcutManager = ShortcutManager.getInstance();
		}
		// Auto-start takes precedence over the other kinds, and the description falls back to the
		// shortcut name.
		if (autoStart) {
			logger.debug("Creating auto start shortcut: " + resolvedTarget);
			shortcutManager.createAutostartShortcuts(refKeys, resolvedTarget,
					startIn, resolvedArgs, resolvedIcon, name,
					shortcut.getDescription() != null ? shortcut.getDescription()
							: shortcut.getName(),
					shortcut.isRunMinimized(), true,
					api.isPreserveSettings());
		} else if (programGroup == null) {
			logger.debug("Creating desktop shortcut: " + resolvedTarget);
			shortcutManager.createDesktopShortcuts(refKeys, resolvedTarget,
					startIn, resolvedArgs, resolvedIcon, name,
					shortcut.getDescription() != null ? shortcut.getDescription()
							: shortcut.getName(),
					shortcut.isRunMinimized(), true,
					api.isPreserveSettings());
		} else {
			// A non-blank subfolder is appended to the group after trimming, so group G with
			// subfolder " Tools " becomes G, the separator, then Tools.
			if (shortcut.getSubFolder() != null
					&& shortcut.getSubFolder().trim().length() > 0) {
				programGroup = programGroup + File.separatorChar
						+ shortcut.getSubFolder().trim();
			}
			logger.debug("Creating program group shortcut: " + resolvedTarget);
			shortcutManager.createProgramGroupShortcuts(refKeys, programGroup,
					resolvedTarget, startIn, resolvedArgs, resolvedIcon, name,
					shortcut.getDescription() != null ? shortcut.getDescription()
							: shortcut.getName(),
					shortcut.isRunMinimized(), true,
					api.isPreserveSettings());
		}
	}

	/**
	 * Returns the versioned .xinstall path below the given directory.
	 */
	protected String getXInstallPath(String baseDir) {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		// For example, baseDir /opt/app, key K and version 2 give /opt/app/.xinstall/K_2, using
		// the platform separator.
		return baseDir + File.separator + ".xinstall" + File.separator
				+ api.getSelectedPackage2().getXInstallKey()
				+ "_" + api.getInstallData().getVersion();
	}


	/**
	 * The set of executed scripts.
	 */
	protected Set<ExecutedScript> executedScripts;

	private boolean cleanup = false;

	/**
	 * a flag telling if the installation workflow should update the registy or
	 * not
	 * 
	 * 
	 */
	private boolean registryEnabled = true;

	/**
	 * a flag telling if we should run post install scripts
	 */
	private boolean postInstallEnabled = true;

	/**
	 * the program group folder
	 */
	private String programFolder = null;

	/**
	 * a flag telling if the uninstall workflow should cleanup the install
	 * directory or not
	 */
	private boolean cleanupEnabled = true;

	/**
	 * a flag telling if an installation report should be created
	 */
	private boolean reportEnabled = true;

	/**
	 * Files and folders to remove.
	 */
	protected List<String> filesToRemove = new ArrayList<String>();

	/**
	 * Flag that is set when installation is interrupted by user
	 */
	private boolean interrupted = false;

	/**
	 * Remove all given files and folders recursively.
	 */
	@SuppressWarnings("unchecked")
	protected Set<String> removeFiles(InstallListener progress) {
		logger.debug("Removing files...");
		int numFiles = filesToRemove.size();
		// The loop iterates a copy of filesToRemove, so changes to the list during the walk do not
		// affect it.
		List copy = new ArrayList(filesToRemove);
		final Set<String> failed = new HashSet<String>();
		int i = 0;
		for (String fileToRecursivelyDelete : (List<String>) copy) {
			try {
				File toDelete = new File(fileToRecursivelyDelete);
				if (toDelete.exists()) {
					logger.debug("Deleting directory "
							+ toDelete.toString());
					// Each existing entry is walked depth first: files are deleted as they are
					// visited and directories after their contents. Missing entries are skipped
					// but still count toward progress.
					java.nio.file.Files.walkFileTree(toDelete.toPath(),
							new SimpleFileVisitor<Path>() {
								@Override
								public FileVisitResult postVisitDirectory(
										Path dir, IOException exc)
										throws IOException {
									return finishDirectory(dir, exc);
								}

								@Override
								public FileVisitResult visitFile(Path file,
										BasicFileAttributes attr)
										throws IOException {
									return deleteFile(file, attr);
								}

								private FileVisitResult deleteFile(Path file,
										BasicFileAttributes attr) {
									File f = file.toFile();
									// The cleanup executable and the batch script inside any
									// directory named bin are kept, so that bin directory and its
									// parents then fail to delete and are listed in failed.
									if (file.getParent().toFile().getName()
											.equals("bin")
											&& (f.getName().equals(
													"_xInstallerCleanup.exe") || f
													.getName().equals(
															"xsetup.bat"))) {
										return FileVisitResult.CONTINUE;
									}

									try {
										java.nio.file.Files.delete(file);
									} catch (IOException e) {
										// A failed delete is retried once after the file is made
										// writable; only a second failure adds the file to failed.
										try {
											file.toFile().setWritable(true);
											java.nio.file.Files.delete(file);
										} catch (Throwable e2) {
											logger.debug("Could not delete "
													+ file + ". "
													+ e.getMessage());
											failed.add(file.toString());
										}
									}
									return FileVisitResult.CONTINUE;
								}

								private FileVisitResult finishDirectory(
										Path dir,
										IOException exc) throws IOException {
									// A directory is deleted only if walking its contents raised
									// no error; otherwise it is added to failed without a delete
									// attempt.
									if (exc == null) {
										try {
											java.nio.file.Files.delete(dir);
										} catch (IOException e) {
											logger.debug("Could not delete "
													+ dir + ". "
													+ e.getMessage());
											failed.add(dir.toString());
										}
									} else {
										logger.debug("Did not delete " + dir
												+ ", an error occured deleting its content."
												+ exc.getMessage());
										failed.add(dir.toString());
									}
									return FileVisitResult.CONTINUE;
								}
							});
				}

			} catch (IOException e) {
				// An I/O error that escapes the walk marks the whole entry as failed, and
				// processing continues with the next entry.
				logger.debug("Could not delete base directory "
						+ fileToRecursivelyDelete + ". " + e.getMessage());
				failed.add(fileToRecursivelyDelete);
			}
			if (progress != null) {
				String f = fileToRecursivelyDelete.toString();
				// With a cancellable listener, paths over 40 characters are shortened to 39
				// characters plus "..."; the remaining count runs from numFiles - 1 down to 0.
				if (progress.isCancellable() && f.length() > 40) {
					f = f.substring(0, 39) + "...";
				}
				progress.logMessage(ProgressStep.UninstallFiles, numFiles,
						StaticLanguageBundleKey.UNINSTALL_PROGRESS_FILE_DELETION_MSG,
						numFiles - (++i), f);
			}
		}

		// Empty parent directories are swept once, after every listed entry has been handled.
		removeEmptyParents();

		if (progress != null) {
			progress.logMessageWithResult(ProgressStep.UninstallFiles,
					CallbackResult.OK, numFiles, StaticLanguageBundleKey.UNINSTALL_PROGRESS_FILE_COMPLETED_MSG, 0);
		}
		return failed;
	}

	protected void removeEmptyParents() {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		String instRoot = api.getInstallationRecord().getInstallationRoot();
		Set<String> removeFrom = new HashSet<String>(api
				.getInstallationRecord().getInstallPaths());
		removeFrom.add(api.getInstallationRecord().getxInstallDir());
		// The install paths and the xInstall directory trigger the parent sweep only once they are
		// gone. The sweep starts from their parent and receives the recorded installation root as
		// its second argument.
		for (String s : removeFrom) {
			File f = new File(s);
			if (!f.exists()) {
				// If it is not already removed (Module<?>  cleaner)
				FileUtilities.deleteEmptyParents(f.getParentFile(), instRoot);
			}
		}
	}

	protected void cleanDownloadDir() {
		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		boolean cxcld = false;
		// Whether downloads are deleted is decided first. With a missing payload, the user is
		// asked, except for update installs where the answer stays false; when the payload is
		// present, downloads are deleted without asking.
		if (api.isPayloadMissing()) {
			if (!api.isUpdateInstall()) {
				cxcld = api.confirmMessage(
						StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_TITLE,
						StaticLanguageBundleKey.DELETE_DOWNLOAD_DIR_MSG);
			}
		} else {
			cxcld = true;
		}
		final boolean cleanupDownloads = cxcld;
		// With a progress reporter, the cleanup runs inside a task given to the reporter through
		// setProgressListener; otherwise it runs directly on the calling thread.
		if (progressReporter != null) {
			AbstractTask worker = new AbstractTask() {

				@Override
				public void run() {

					performCleanup(cleanupDownloads);
				}

				@Override
				public String getName() {
					return LocaleManager
							.getLocalizedString(
									StaticLanguageBundleKey.CLEANING_TITLE,
									true);
				}

				@Override
				public String getDescription() {
					return LocaleManager.getLocalizedString(
							StaticLanguageBundleKey.CLEANING_MSG, true);
				}
			};
			progressReporter.setProgressListener(worker);
		} else {
			performCleanup(cleanupDownloads);
		}

	}

	protected void performCleanup(boolean cleanupDownloads) {
		// delete download dir if needed
		if (getDownloadPath() != null && cleanupDownloads) {
			File downDir = new File(getDownloadPath());
			if (downDir.exists()) {
				logger.debug("Need to delete downloaded files: " + downDir);
				deletePath(downDir.toPath().normalize().toFile()
						.getAbsolutePath());

			}
		}

		// The three subclass hooks run in this order before removeFiles reads filesToRemove.
		deleteInstallRecords(cleanupDownloads);
		removePostInstallFiles();
		removeSystemEntries();
		// Remove the files and collect the ones that could not be removed
		Set<String> notCleaned = removeFiles(progressReporter);

		// Any file left behind sets the status to UninstallIncomplete. The status, OK unless
		// changed, is then passed to onInstallFinished when a reporter exists.
		if (!notCleaned.isEmpty()) {
			logger.debug("Not all files are removed, need manually remove them.");
			status = ExitCode.UninstallIncomplete;
		}
		if (progressReporter != null)
			progressReporter.onInstallFinished(getInstallType(), status);
	}

	public abstract void deletePath(String path);

	public abstract void deleteInstallRecords(boolean cleanupDownloads);

	public abstract void removePostInstallFiles();

	public abstract void removeSystemEntries();

	/**
	 * Executes a partial uninstallation step.
	 * 
	 * @param progress
	 *            the install progress listener
	 * @param retry
	 *            the callback to use in case execution failed and a retry
	 *            should be made
	 */
	public abstract void runUninstallStep(InstallListener progress, Callback retry);

	/**
	 * Validates the old directory version.
	 * 
	 * @param oldDirectory
	 *            the old directory
	 * @return the result value of the validation process
	 */
	public abstract DiskSpaceResult validateDestination(String oldDirectory);

	/**
	 * Validates the destination path and keeps it when it is valid.
	 */
	public DiskSpaceResult setDestinationPath(String textValue,
			long availableSpace, String productName) {
		// base directory check
		DiskSpaceResult rslt = DirectoryValidator.validate(textValue, productName,
				availableSpace, StaticLanguageBundleKey.INVALID_CHARS_IN_DEST);
		// When the basic directory check passes, the subclass validateDestination result replaces
		// it but takes the base required space, the available space and the exists flag from the
		// first check.
		if (rslt.isValid()) {
			// Keep installation base path
			long baseSpace = rslt.getRequiredSpace();
			boolean exists = rslt.isExists();
			rslt = validateDestination(textValue);
			rslt.setBaseSpace(baseSpace);
			rslt.setMaxSpace(availableSpace);
			rslt.setExists(exists);
		}
		// An invalid result resets destinationPath to null, so record saving and shortcut creation
		// see no destination until a valid path is set.
		if (!rslt.isValid()) {
			destinationPath = null;
		} else {
			destinationPath = textValue;
		}
		return rslt;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public abstract String getInstallerName();

	/**
	 * Gets called when the workflow has prepared the scripts list Subclasses
	 * are supposed to implement depending on how they want to deal with
	 * post-install scripts
	 * 
	 * @param postInstallScriptList
	 *            the prepared post install scripts list
	 */
	public void onScriptsReady(List<IDataEltDecorator<Script>> postInstallScriptList) {
		// Subclasses are supposed to implement depending on how they want to
		// deal with post-install scripts
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
