package app.settings;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.EnvironmentVariable;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collects a settings file per module and platform, then writes master files that load them.
 * Subclasses supply the script syntax and the extension.
 */
public abstract class SettingsFileCreator {

	protected static final String SETTINGS_DIR_NAME = "settings"; //$NON-NLS-1$

	protected Logger log;

	/**
	 * Filled only by createSettingsFiles and kept in step with namesByPlatform, so index i of both
	 * lists is one module and its settings file.
	 */
	private Map<Platform, List<Module<?>>> modulesByPlatform = new HashMap<Platform, List<Module<?>>>();
	private Map<Platform, List<String>> namesByPlatform = new HashMap<Platform, List<String>>();

	/**
	 * These variables are prepended to any existing value instead of replacing it.
	 */
	static final Set<String> PATH_VARIABLES = new HashSet<String>(Arrays.asList(
			"PATH",
			"LD_LIBRARY_PATH")
	);

	public void createSettingsFiles() {
		InstallerBaseAPI installer = InstallerFactory.getInstance(null);
		// The HashSet drops duplicate modules, but its iteration order is unspecified, so master
		// file entries do not follow install order.
		for (Module<?> module : new HashSet<Module<?>>(installer.getModulesToInstall())) {
			if (module.getCreateSettingsFile()) {
				log.debug("Create settings files for Module<?> " + module.getNameNoHtml()); //$NON-NLS-1$

				// Standalone modules use their own install directory,
				// other modules the selected install directory
				String mInstallDir = installer.getSelectedInstallDir();
				if (module.isStandalone()) {
					mInstallDir = installer.getInstallMode().resolveInstalledPath(module, mInstallDir);
				}

				// Windows: create batch scripts
				// Linux: create BASH and C shell scripts
				for (Platform platform : getPlatformsFor(module)) {
					// Get list of environment variables to provide
					List<EnvironmentVariable> vars = module.getEnvironmentVariablesForCreate(platform);
					// A module with no variables on this platform gets no file and no master
					// entry.
					if (! vars.isEmpty()) {
						// Create a module specific settings file
						String settingsFile = getSettingsFilePath(mInstallDir, module, platform);
						// Only files that were actually written are listed in the master files.
						if (writeModuleSettings(mInstallDir, module, settingsFile, vars, platform)) {
							// File successfully created : collect information for central settings
							List<Module<?>> moduleList = modulesByPlatform.get(platform);
							List<String> settingsFileList = namesByPlatform.get(platform);

							// Both lists are created together, so a null module list means the
							// name list is null too.
							if (moduleList == null) {
								moduleList = new ArrayList<Module<?>>();
								modulesByPlatform.put(platform, moduleList);
								settingsFileList = new ArrayList<String>();
								namesByPlatform.put(platform, settingsFileList);
							}
							moduleList.add(module);
							settingsFileList.add(normalizeSeparators(settingsFile));
						}
					}
				}
			}
		}
		// Master files are written only if at least one module file was created.
		if (! modulesByPlatform.isEmpty()) {
			createMasterSettingsFiles();
		}
	}

	/**
	 * Determines path of of settings file for given module and
	 * platform.
	 * <p>
	 * Path will be different for Windows and Linux environments.
	 *
	 * @param installDir Installation directory
	 * @param module Module definition
	 * @param platform Target platform
	 * @return Path to settings file
	 */
	protected String getSettingsFilePath(String installDir, Module<?> module, Platform platform) {
		// Example: install dir D, destination Tool, a 64-bit platform, module name Foo and
		// extension .sh give D/Tool/.settings64-Foo.sh, with the runtime separator in place of
		// '/'.
		String settingsFilePath = installDir + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
				module.getDestinationDirectory();

		settingsFilePath += RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
				".settings" + getArchitecture(platform)  + "-" + module.getNameNoSpecialCharacters() ; //$NON-NLS-1$ //$NON-NLS-2$
		settingsFilePath += getFileExtension();
		return settingsFilePath;
	}

	/**
	 * Swaps the last occurrence of this creator's extension for another one, e.g. ".csh", so an
	 * install path that holds the extension text stays as it is.
	 */
	protected String replaceFileExtension(String settingsFilePath, String extension) {
		int extIndex = settingsFilePath.lastIndexOf(getFileExtension());
		if (extIndex < 0) {
			return settingsFilePath;
		}
		return settingsFilePath.substring(0, extIndex) + extension
				+ settingsFilePath.substring(extIndex + getFileExtension().length());
	}

	protected List<Platform> getPlatformsFor(Module<?> module) {
		// Windows: create batch scripts
		// Linux: create BASH and C shell scripts
		List<Platform> platforms = new ArrayList<Platform>();
		// The install platform always comes first; a second entry is added only for modules
		// flagged to deliver 32-bit on a 64-bit install.
		platforms.add(RuntimeUtilities.getInstallPlatform());
		// Handle "deliver 32-bit on 64" on 64-bit platforms
		if (module.getDeliver32BitOn64() && RuntimeUtilities.getInstallPlatform().getOsArch() == 64) {
			platforms.add(RuntimeUtilities.getLinuxPlatform());
		}
		return platforms;
	}

	private boolean writeModuleSettings(String installDir, Module<?> module, String settingsFilePath,
			List<EnvironmentVariable> vars, Platform platform) {
		boolean result = false;
		StringBuilder sb = buildEnvironmentBlock(installDir, module, vars, platform);
		// An empty block means nothing is written and the method returns false.
		if (sb.length() > 0) {
			// We have a content, create file
			log.debug("Create Module<?> settings file for platform " + platform.name()); //$NON-NLS-1$

			result = writeSettingsFile(settingsFilePath, sb);
		}
		return result;
	}

	protected void createMasterSettingsFiles() {
		log.debug("Create master settings files."); //$NON-NLS-1$

		// Walks this class's own maps; subclass maps of the same name are separate fields handled
		// by the overrides.
		Iterator<Platform> keys = this.modulesByPlatform.keySet().iterator();
        while (keys.hasNext()) {
        	Platform platform = keys.next();
        	List<Module<?>> moduleList = modulesByPlatform.get(platform);
        	List<String> settingsFiles = namesByPlatform.get(platform);

        	if (moduleList != null && settingsFiles != null) {
        		// The list is reversed in place, so the module registered last is loaded first.
        		Collections.reverse(settingsFiles);
        		for (Module<?> module : moduleList) {
        			if (module.getCreateMasterSettingsFile()) {
						StringBuilder sb;
					sb = buildMasterBlock(settingsFiles);

					// On upgrade, lines from previous master files are appended after the newly
					// generated lines.
					if (InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.Upgrade) {
						sb.append(readPreviousSettings(platform,sb.toString()).toString());
					}

						if (sb.length() > 0) {
							writeMasterSettings(module, getFileExtension(), sb, platform);
						}
        			}
        		}
        	}
        }
	}

	/**
	 * Gathers lines from the settings<arch><ext> file at the root of every recorded install path.
	 * A missing or unreadable file is skipped after a stack trace. A line is dropped if it
	 * contains '#' or '@', is empty, or occurs as a substring of lines already kept or of the
	 * generated content.
	 */
	protected StringBuilder readPreviousSettings(Platform platform, String generatedContent) {
		Set<String> installSet = InstallerFactory.getInstance(null).getInstallationRecord().getInstallPaths();
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = installSet.iterator();
		while(it.hasNext()) {
			String previous = it.next() + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
			"settings" + getArchitecture(platform) + getFileExtension(); //$NON-NLS-1$
			log.debug("previous settings file name: " + previous);

			try(
					BufferedReader br = new BufferedReader(new FileReader(previous))) {
						String line;
						// Skip comments, '@' lines, empty and already present lines
						while((line = br.readLine()) != null) {
							if (!line.contains("#") && !line.contains("@") && !line.isEmpty() && !sb.toString().contains(line) && !generatedContent.contains(line)) {
								sb.append(line);
								sb.append("\n");
							}
						}
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		log.debug("previous settings file content: " + sb); //$NON-NLS-1$
		return sb;
	}

	protected abstract StringBuilder buildEnvironmentBlock(String installPath, Module<?> m, List<EnvironmentVariable> vars, Platform platform);
	protected abstract StringBuilder buildMasterBlock(List<String> settingsFiles);
	protected abstract String getFileExtension();

	/**
	 * Replace occurrence of install path placeholder by actual installation path
	 *
	 * @param mInstallDir Actual install path of module
	 * @param module Module definition
	 * @param value String obtained from XML installer definition
	 */
	protected String replaceInstallPathPlaceholder(String mInstallDir, Module<?> module, String value) {
		// Only the product install path macro is replaced, and every occurrence gets D plus the
		// destination directory, with separators normalized.
		if (value.contains(InstallConsts.InstallPathMacro.ProductInstallPath.getMacro())) {
			String rvalue = normalizeSeparators(mInstallDir + RuntimeUtilities.getPathSeparator() +
					module.getDestinationDirectory());
			value = value.replace(InstallConsts.InstallPathMacro.ProductInstallPath.getMacro(), rvalue);
		}
		return value;
	}

	/**
	 * Replace path separators by backslash on Windows or forward slash on
	 * Linux
	 * @param path Path to modify
	 * @return Path with uniform separators
	 */
	protected String normalizeSeparators(String path) {
		String result;
		// Driven by the runtime platform, not the platform the file is written for.
		switch (RuntimeUtilities.platform) {
		case LIN32 :
		case LIN64 :
			result = path.replace('\\', '/');
			break;
		default :
			result = path.replace('/', '\\');
		}
		return result;
	}

	protected int getArchitecture(Platform platform) {
		return platform.getOsArch();
	}

	protected boolean writeMasterSettings(Module<?> m, String fileExt, StringBuilder sb, Platform p) {
		InstallerBaseAPI installer = InstallerFactory.getInstance(null);
		String mInstallDir = installer.getSelectedInstallDir();

		if (m.isStandalone()){
					mInstallDir = installer.getInstallMode().resolveInstalledPath(m, mInstallDir);
		}

		// Example: on a 64-bit platform with extension .sh, the master file is
		// D/Tool/settings64.sh.
		String masterFileName = mInstallDir + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
				m.getDestinationDirectory();
		masterFileName += RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
				"settings" + getArchitecture(p) + fileExt; //$NON-NLS-1$
		boolean result = writeSettingsFile(masterFileName, sb);

				// On upgrade, the new master file replaces the settings file at the root of each
				// recorded install path. A failed copy is printed and the remaining copies still
				// run. The result reflects only the first write.
				if (installer.getInstallType2() == InstallConsts.InstallType.Upgrade) {
					Set<String> priorSettingsDirs = installer.getInstallationRecord().getInstallPaths();
						    	Iterator<String> it = priorSettingsDirs.iterator();
						    while(it.hasNext()) {
										String settingsFileName=
										it.next() + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
										"settings" + getArchitecture(p) + fileExt ; //$NON-NLS-1$
						    	log.debug("Source: " + masterFileName + " " + "Destination: " + settingsFileName );
						    	try {
						    		File source =  new File(masterFileName);
							    	Path src = source.toPath();
							    	File target =  new File(settingsFileName);
							    	Path dst = target.toPath();
									Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
								} catch (IOException e) {
									e.printStackTrace();
								}
			    		}
		}


		return result;
	}

	protected boolean writeSettingsFile(String fileName, StringBuilder sb) {
		try {
			// Normalizing removes '.' and '..' segments before the parent directories are created.
			File file = new File(fileName).toPath().normalize().toFile();
			file.getParentFile().mkdirs();
			FileUtilities.writeTextToPath(file.getAbsolutePath(), sb.toString());
			log.debug("Created settings file " + fileName); //$NON-NLS-1$
		} catch (IOException e) {
			log.error("Could not create settings file: " + fileName); //$NON-NLS-1$
			log.debug("Could not create settings file: " + fileName, e); //$NON-NLS-1$
			return false;
		}

		File settingsFile = new File(fileName);
		// Execute permission is granted to all users, not only the owner, and the result of
		// setExecutable is not checked.
		settingsFile.setExecutable(true, false); // Must be set to execute on usage

		return true;
	}
}
