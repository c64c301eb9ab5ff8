/*
 * Generates Linux environment scripts for installed modules, writing a BASH file per module
 * through the base flow and a C shell twin from buildEnvironmentBlock. The .csh paths are recorded
 * in this class's own maps as a side effect, so the master step must follow the module loop.
 * createMasterSettingsFiles lets the base write the BASH master, then writes a settings<arch>.csh
 * master that sources the recorded .csh files.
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

public class LinuxSettingsFileCreator extends SettingsFileCreator {

	/**
	 * Modules and .csh paths per platform, filled only by buildEnvironmentBlock; these are
	 * separate from the base class's private maps, which track the .sh files.
	 */
	private Map<Platform, List<Module<?>>> modulesByPlatform = new HashMap<Platform, List<Module<?>>>();
	private Map<Platform, List<String>> namesByPlatform = new HashMap<Platform, List<String>>();

	public LinuxSettingsFileCreator() {
		log = LogUtils.getLogger("com.ellarel.installer.env.LinuxSettingsFileCreator"); //$NON-NLS-1$
	}

	@Override
	protected void createMasterSettingsFiles() {
		super.createMasterSettingsFiles();

		// Add C shell files
		Iterator<Platform> keys = this.modulesByPlatform.keySet().iterator();
        while (keys.hasNext()) {
        	Platform platform = keys.next();
        	List<Module<?>> moduleList = modulesByPlatform.get(platform);
        	List<String> settingsFiles = namesByPlatform.get(platform);

        	if (moduleList != null && settingsFiles != null) {
        		// Reversal is in place, so [a.csh, b.csh] produces source lines for b.csh first,
        		// then a.csh.
        		Collections.reverse(settingsFiles);
        		for (Module<?> module : moduleList) {
        			// Each flagged module gets its own copy of the same block, written as
        			// settings<arch>.csh in that module's destination directory.
        			if (module.getCreateMasterSettingsFile()) {
						StringBuilder sb;
					sb = buildMasterBlock(settingsFiles);

					if (InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.Upgrade) {
						// Prior lines are compared against the block built so far, so sources the
						// new master already holds are not repeated.
						sb.append(readPreviousCshSettings(platform,sb.toString()).toString());
					}

						if (sb.length() > 0) {
							writeMasterSettings(module, ".csh", sb, platform);
						}
        			}
        		}
        	}
        }
	}

	/**
	 * Reads settings<arch>.csh under each install path in the installation record, and the result
	 * is appended after the new master block.
	 */
	protected StringBuilder readPreviousCshSettings(Platform platform,String generatedCsh){
		Set<String> InstallSet = InstallerFactory.getInstance(null).getInstallationRecord().getInstallPaths();
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = InstallSet.iterator();
		while(it.hasNext()) {
			String csh = it.next() + RuntimeUtilities.getPathSeparator(RuntimeUtilities.platform) +
			"settings" + getArchitecture(platform) + ".csh" ; //$NON-NLS-1$
			log.debug("previous settings file name: " + csh);

			try(
					BufferedReader br = new BufferedReader(new FileReader(csh))) {
						String line;
						while((line = br.readLine()) != null) {
							// A line is kept only if it has no '#' anywhere, is not empty, and is
							// not a substring of the lines already kept or of the generated block.
							// For example, a source line for .settings64-core.csh is dropped if
							// the new block also has it, and a line found in two old files is kept
							// once.
							if (!line.contains("#") && !line.isEmpty() && !sb.toString().contains(line) && !generatedCsh.contains(line)) {
								sb.append(line);
								sb.append("\n");
							}
						}
			}catch(IOException e) {
				// A missing or unreadable old file only prints a stack trace, and the loop moves
				// on to the next path.
				e.printStackTrace();
			}
		}
		log.debug("previous settings file content: " + sb); //$NON-NLS-1$
		return sb;
	}

	/**
	 * Create both BASH and C shell environment settings files.
	 */
	@Override
	protected StringBuilder buildEnvironmentBlock(String mInstallDir, Module<?> module,
			List<EnvironmentVariable> vars, Platform p) {

			if (! vars.isEmpty()) {
				// The C shell file is written only for modules flagged to create settings files;
				// the BASH block below is returned either way.
				if (module.getCreateSettingsFile()) {
					// C shell
					// Module specific settings file
					String fileName = getSettingsFilePath(mInstallDir, module, p);

					// Change extension
					fileName = replaceFileExtension(fileName, ".csh");

					// The .csh file sits beside the BASH one, so .settings64-core.sh becomes
					// .settings64-core.csh.
					StringBuilder sb = new StringBuilder();
					sb.append(FileUtilities.COPYRIGHT_HEADER);

					// Create a module specific settings file
					for (EnvironmentVariable var : vars) {
						// Plain variables come first as setenv NAME "value"; path-like ones follow
						// in the next loop so they are prepended rather than replaced.
						if (! PATH_VARIABLES.contains(var.getName())) {
							String value = var.getValue();
							value = replaceInstallPathPlaceholder(mInstallDir, module, value);
							sb.append("setenv ") //$NON-NLS-1$
							.append(var.getName()).append(" \"") //$NON-NLS-1$
							.append(value).append("\"\n"); //$NON-NLS-1$

						}
					}

					// Handle environment variables containing PATH or LD-LIBRARY-PATH as these segments
					// must not be replaced

					for (EnvironmentVariable var : vars) {
						if (PATH_VARIABLES.contains(var.getName())) {
							String value = var.getValue();
							value = replaceInstallPathPlaceholder(mInstallDir, module, value);

							String rstring = "  setenv " + var.getName() + " \"" + value; //$NON-NLS-1$

							// For PATH=/opt/x/bin this emits if ( $?PATH ) then, setenv PATH
							// "/opt/x/bin:$PATH", else, setenv PATH "/opt/x/bin", endif, so the
							// old value is only referenced when it is set.
							sb.append("if ( $?").append(var.getName()).append(" ) then\n").append(rstring)
							.append(":$").append(var.getName()).append("\"\n").append("else\n").append(rstring)
							.append("\"\n").append("endif\n");
						}
					}

					writeSettingsFile(fileName, sb);

					List<Module<?>> moduleList = modulesByPlatform.get(p);
					List<String> settingsFileList = namesByPlatform.get(p);

					// A platform's first .csh file creates both lists together, so the two maps
					// keep the same keys and positions.
					if (moduleList == null) {
						moduleList = new ArrayList<Module<?>>();
						modulesByPlatform.put(p, moduleList);
						settingsFileList = new ArrayList<String>();
						namesByPlatform.put(p, settingsFileList);
					}
					moduleList.add(module);
					settingsFileList.add(normalizeSeparators(fileName));

				}

				// Prepare bash content for settings file
				StringBuilder sbBash = new StringBuilder();
				sbBash.append(FileUtilities.COPYRIGHT_HEADER);

				for (EnvironmentVariable var : vars) {
					if (! PATH_VARIABLES.contains(var.getName())) {

						String value = var.getValue();

						value = replaceInstallPathPlaceholder(mInstallDir, module, value);

						// For example, HOME_DIR with value /opt/x gives export HOME_DIR="/opt/x".
						sbBash.append("export " + var.getName()).append("=\"").append(value).append("\"\n"); //$NON-NLS-1$
					}
				}

				for (EnvironmentVariable var : vars) {
					if (PATH_VARIABLES.contains(var.getName())) {
						String value = var.getValue();

						value = replaceInstallPathPlaceholder(mInstallDir, module, value);

						String rstring = "  export " + var.getName() + "=\"" + value; //$NON-NLS-1$

						sbBash.append("if [ -n \"${").append(var.getName()).append("}\" ]; then\n").append(rstring) //$NON-NLS-1$
						.append(":$").append(var.getName()).append("\"\n").append("else\n").append(rstring) //$NON-NLS-1$
						.append("\"\n").append("fi\n"); //$NON-NLS-1$
					}
				}
				return sbBash;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(FileUtilities.COPYRIGHT_HEADER);

			for (EnvironmentVariable var : vars) {
				if (! PATH_VARIABLES.contains(var.getName())) {

					String value = var.getValue();

					value = replaceInstallPathPlaceholder(mInstallDir, module, value);

					sb.append("export " + var.getName()).append("=").append(value).append("\n"); //$NON-NLS-1$
				}
			}

			for (EnvironmentVariable var : vars) {
				if (PATH_VARIABLES.contains(var.getName())) {
					String value = var.getValue();

					value = replaceInstallPathPlaceholder(mInstallDir, module, value);

					String rstring = "  export " + var.getName() + "=" + value; //$NON-NLS-1$

					sb.append("if [ -n \"${").append(var.getName()).append("}\" ]; then\n").append(rstring) //$NON-NLS-1$
					.append(":$").append(var.getName()).append("\n").append("else\n").append(rstring) //$NON-NLS-1$
					.append("\n").append("fi\n"); //$NON-NLS-1$
				}
			}

			return sb;
	}

	@Override
	protected StringBuilder buildMasterBlock(List<String> settingsFiles) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtilities.COPYRIGHT_HEADER);
		for (String line : settingsFiles) {
			// For example, /opt/a\.settings64-core.csh becomes /opt/a/.settings64-core.csh.
			line = line.replace('\\', '/');

			sb.append("source '").append(line).append("'\n"); //$NON-NLS-1$
		}
		return sb;
	}

	@Override
	protected String getFileExtension() {
		// The base class names module and master BASH files with this, and replaceFileExtension
		// swaps it for .csh.
		return ".sh";
	}
}
