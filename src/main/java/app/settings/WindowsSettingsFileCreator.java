/*
 * Generates Windows environment scripts. The base flow writes a batch file per module from the SET
 * block returned by buildEnvironmentBlock, and that method also writes a BASH .sh twin and records
 * it in this class's own maps. createMasterSettingsFiles lets the base write the batch master of
 * CALL lines, then writes a settings<arch>.sh master that sources the recorded .sh files.
 */
package app.settings;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.EnvironmentVariable;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WindowsSettingsFileCreator extends SettingsFileCreator {


	/**
	 * Modules and .sh paths per platform, filled only by buildEnvironmentBlock and separate from
	 * the base class's private maps of .bat files.
	 */
	private Map<Platform, List<Module<?>>> modulesByPlatform = new HashMap<Platform, List<Module<?>>>();
	private Map<Platform, List<String>> namesByPlatform = new HashMap<Platform, List<String>>();

	public WindowsSettingsFileCreator() {
		log = LogUtils.getLogger("com.ellarel.installer.env.WindowsSettingsFileCreator"); //$NON-NLS-1$
	}

	/**
	 * Create BASH settings file and batch content for module in Windows environment.
	 */
	@Override
	protected StringBuilder buildEnvironmentBlock(String mInstallDir, Module<?> module,
			List<EnvironmentVariable> vars, Platform p){

			if (! vars.isEmpty()) {
				// Only flagged modules get the .sh file, while the batch block at the end is built
				// on every call.
				if (module.getCreateSettingsFile()) {

					// BASH
					// Module specific settings file
					String fileName = getSettingsFilePath(mInstallDir, module, p);

					// Change extension
					fileName = replaceFileExtension(fileName, ".sh");

					StringBuilder sb = new StringBuilder();
					sb.append(FileUtilities.COPYRIGHT_HEADER);

					for (EnvironmentVariable var : vars) {
						if (! PATH_VARIABLES.contains(var.getName())) {
							String value = var.getValue();
							value = replaceInstallPathPlaceholder(mInstallDir, module, value);
							sb.append("export " + var.getName()) //$NON-NLS-1$
							.append("='").append(value).append("'\n"); //$NON-NLS-1$
						}
					}

					// Handle environment variables containing PATH or LD-LIBRARY-PATH as these segments
					// must not be replaced

					for (EnvironmentVariable var : vars) {
						if (PATH_VARIABLES.contains(var.getName())) {
							String value = var.getValue();
							value = replaceInstallPathPlaceholder(mInstallDir, module, value);

							// Turns a Windows list into a shell list: C:\a;C:\b;%PATH% first loses
							// ;%PATH% and then has its semicolons replaced, giving C:\a:C:\b.
							value = value.replace(";%" + var.getName() + "%", ""); //$NON-NLS-1$
							value = value.replace(";", ":"); //$NON-NLS-1$

							String rstring = "  export " + var.getName() + "='" + value + "'"; //$NON-NLS-1$

							// When PATH is set the line reads export PATH='C:\a:C:\b':$PATH;
							// otherwise the :$PATH suffix is left off.
							sb.append("if [ -n \"${").append(var.getName()).append("}\" ]; then\n").append(rstring) //$NON-NLS-1$
							.append(":$").append(var.getName()).append("\n").append("else\n").append(rstring) //$NON-NLS-1$
							.append("\n").append("fi\n"); //$NON-NLS-1$

						}
					}

					writeSettingsFile(fileName, sb);

					List<Module<?>> moduleList = modulesByPlatform.get(p);
					List<String> settingsFileList = namesByPlatform.get(p);

					// Both lists are created together on a platform's first .sh file, which keeps
					// the two maps aligned.
					if (moduleList == null) {
						moduleList = new ArrayList<Module<?>>();
						modulesByPlatform.put(p, moduleList);
						settingsFileList = new ArrayList<String>();
						namesByPlatform.put(p, settingsFileList);
					}
					moduleList.add(module);
					settingsFileList.add(normalizeSeparators(fileName));
				}
			}

			// Batch
			StringBuilder sb = new StringBuilder(FileUtilities.BATCH_HEADER);

			// Every variable, path-like ones included, becomes SET NAME=value after placeholder
			// substitution, as in SET PATH=C:\x\bin;%PATH%.
			for (EnvironmentVariable var : vars) {
				String value = var.getValue();
				value = replaceInstallPathPlaceholder(mInstallDir, module, value);
				sb.append("SET ").append(var.getName()).append("=").append(value).append("\n"); //$NON-NLS-1$
			}

			return sb;
	}

	@Override
	protected void createMasterSettingsFiles() {
		super.createMasterSettingsFiles();

		Iterator<Platform> keys = this.modulesByPlatform.keySet().iterator();
        while (keys.hasNext()) {
        	Platform platform = keys.next();
        	List<Module<?>> moduleList = modulesByPlatform.get(platform);
        	List<String> settingsFiles = namesByPlatform.get(platform);

        	if (moduleList != null && settingsFiles != null) {
        		Collections.reverse(settingsFiles);
        		for (Module<?> module : moduleList) {
        			if (module.getCreateMasterSettingsFile()) {
						StringBuilder sb;
					// Source lines are used here because this class's buildMasterBlock emits batch
					// CALL lines.
					sb = buildSourceLines(settingsFiles);

					if (InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.Upgrade) {
						sb.append(readPreviousBashSettings(platform,sb.toString()).toString());
					}



						if (sb.length() > 0) {
							// Written as settings<arch>.sh in each flagged module's directory; on
							// an upgrade, writeMasterSettings also copies it to the earlier
							// install paths.
							writeMasterSettings(module, ".sh", sb, platform);
						}
        			}
        		}
        	}
        }
	}

    private StringBuilder buildSourceLines(List<String> settingsFiles) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtilities.COPYRIGHT_HEADER);

		for (String line : settingsFiles) {
			// Paths are used as normalizeSeparators recorded them, without the forward-slash
			// conversion the Linux master applies.
			sb.append("source '").append(line).append("'\n"); //$NON-NLS-1$
		}
		return sb;
	}


    protected StringBuilder readPreviousBashSettings(Platform platform,String generatedBash){
		Set<String> InstallSet = InstallerFactory.getInstance(null).getInstallationRecord().getInstallPaths();
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = InstallSet.iterator();
		while(it.hasNext()) {
			String bash = it.next() + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
			"settings" + getArchitecture(platform) + ".sh" ; //$NON-NLS-1$
			log.debug("previous settings file name: " + bash);

			try(
					BufferedReader br = new BufferedReader(new FileReader(bash))) {
						String line;
						while((line = br.readLine()) != null) {
							// Unlike the base reader, this filter keeps lines containing '@'.
							if (!line.contains("#") && !line.isEmpty() && !sb.toString().contains(line) && !generatedBash.contains(line)) {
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


	@Override
	protected StringBuilder buildMasterBlock(List<String> settingsFiles) {
		StringBuilder sb = new StringBuilder(FileUtilities.BATCH_HEADER);
		for (String line : settingsFiles) {
			// For example, C:/p/.settings64-core.bat becomes CALL "C:\p\.settings64-core.bat".
			line = line.replace('/', '\\');

			sb.append("CALL \"").append(line).append("\"\n"); //$NON-NLS-1$
		}
		return sb;
	}

	@Override
	protected String getFileExtension() {
		return ".bat";
	}
}
