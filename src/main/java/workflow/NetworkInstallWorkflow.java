/*
 * Network-install variant of the install workflow: it skips downloading, extraction, disk
 * optimization and temp-file deletion, installs into the factory's default install directory, and
 * keeps only scripts marked for remote install. The install directory captured from the
 * installation record is used for shortcut macro replacement and as the install root. The record
 * itself is written under a .xinstall folder in the default install directory, in a location built
 * from the current package's key and the install data's version.
 */
package workflow;

import app.action.ExtractResult;

import app.net.Callback;

import com.ellarel.installer.api.InstallConsts.InstallPathMacro;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class NetworkInstallWorkflow extends InstallWorkflow {

	public NetworkInstallWorkflow() {
		this(InstallType.NetworkInstall);
	}
	
	public NetworkInstallWorkflow(InstallType installType) {
		super(installType);
	}
	
	private String cachedInstallRoot = null;
	
	/**
	 * Static, so it is read once when the class is first used; clearing the record in
	 * runUninstallStep later does not change it.
	 */
	private static final String initialInstallDir = InstallerFactory.getInstance(null).getInstallationRecord().getxInstallDir();
	
	@Override
	protected String getWorkflowId() {
		return LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.NETWORK_INSTALL_WORKFLOW,true);
	}
	
	@Override
	public String getDownloadPath() {
		return null;
	}
	
	@Override
	protected ExtractResult extractArchives(InstallListener installListener,
			String archivePassword, Callback callback) {
		// Nothing is extracted, but success is reported so the inherited flow goes on.
		return new ExtractResult(true,"not needed");
	}
	
	@Override
	protected void deleteTempFiles() {
		// don't delete
	}
	
	@Override
	public void runUninstallStep(InstallListener listener, Callback callback) {
		InstallerBaseAPI inst = InstallerFactory.getInstance(null);
		// The default install directory is created up front, and the factory's record is cleared
		// before the inherited run step.
		new File(inst.getDefaultInstallDir()).mkdirs();
		inst.setInstallationRecord((InstallationRecord)null);
		super.runUninstallStep(listener, callback);
	}
	
	@Override
	protected ExtractResult optimizeDiskSpace(InstallListener listener, int i, int count) {
		// don't remove files
		return new ExtractResult(true,"noop");
	}
		
	@Override
	public void deleteInstallRecords(boolean proceedWithFiles) {
		File xInstallDir = new File(InstallerFactory.getInstance(null).getDefaultInstallDir());
		LOG
		.debug("Need to clean up xinstall dir: "+xInstallDir);
		// The whole default install directory, as a normalized absolute path, is queued in
		// filesToRemove instead of being deleted here.
		filesToRemove.add(xInstallDir.toPath().normalize().toFile().getAbsolutePath());
	}

	@Override
	protected void saveInstallationRecord() {
		InstallerBaseAPI inst = InstallerFactory.getInstance(null);
		InstallationRecord irec = inst.getInstallationRecord();
		// Install paths are reset to the single default install directory.
		irec.getInstallPaths().clear();
		irec.getInstallPaths().add(inst.getDefaultInstallDir());
		irec.setInstallationRoot(inst.getDefaultInstallDir());
		irec.setInstalledPackage(inst.getSelectedPackage2().getRefKey());
		irec.setVersion(inst.getVersion2());
		String xInstallFile = getXInstallPath(null);
		
		// record the install metadata
		String key = createInstallRegistryEntry(initialInstallDir,xInstallFile, inst.getDefaultInstallDir(), 0L, getCurrentPackage().getRefKey(),getCurrentPackage().getName(),false);
		irec.setInstallRegKey(key);
		if(shortcutManager!=null){
			irec.getInstalledShortcuts().addAll(shortcutManager.getAllShortcuts());
		}
		irec.setxInstallDir(xInstallFile);
		irec.setInstallTypeStr(InstallType.NetworkInstall.name());
		
		InstallationRecordManager.save(irec, xInstallFile);
		
		LOG.debug("Done saving the installation record in " + xInstallFile);
	}
	
	@Override
	protected String getUninstallArgs() {
		// The uninstaller is pointed at the record file inside the xinstall location.
		return " -INSTALLATION_DATA_FILE " + InstallationRecordManager.getInstRecordPath(getXInstallPath(null));
	}

	/* replaces the XInstallPath macro with the initial install directory */
	@Override
	protected String adjustShortcutPath(String path) {
		// Replaces every occurrence of the macro, so "<macro>/bin" becomes the initial install
		// directory followed by "/bin".
		if (path.contains(InstallPathMacro.XInstallPath.getMacro())) {
			path = path.replace(InstallPathMacro.XInstallPath.getMacro(), initialInstallDir);
		}
		return path;
	}
	
	@Override
	public String getDestinationPath() {
		// Walks up from the installer root to the nearest ancestor named .xinstall and takes its
		// parent, so /opt/app/.xinstall/pkg gives /opt/app. With no such ancestor it falls back to
		// the root itself. The result is cached after the first call.
		if (cachedInstallRoot == null) {
			String rootDir = InstallerSetting.InstallerRootDir.getValue();
			File iroot = new File(rootDir);
			while (iroot != null && !iroot.getName().equals(".xinstall")) {
				iroot = iroot.getParentFile();
			}
			if (iroot != null) {
				iroot = iroot.getParentFile();
			}
			if (iroot != null) {
				cachedInstallRoot = iroot.getAbsolutePath();
			}
			if (cachedInstallRoot == null) {
				cachedInstallRoot = InstallerSetting.InstallerRootDir.getValue();
			}
		}
		return cachedInstallRoot;
	}
	
	@Override
	protected String getXInstallPath(String dest) {
		InstallerBaseAPI instapi = InstallerFactory.getInstance(null);
		// For default dir /opt/app, key K and version 2.1 this yields /opt/app/.xinstall/K_2.1.
		return instapi.getDefaultInstallDir()
				+ File.separator + ".xinstall"
				+ File.separator
				+ instapi.getInstallMode().getCurrentPackage().getXInstallKey()
				+ "_"
				+ instapi.getInstallData().getVersion();
	}
	
	@Override
	protected void copyXicConfig() {
		// nothing to copy for this workflow
	}
	
	@Override
	public String getInstallRoot() {
		return initialInstallDir;
	}
	
	@Override
	protected String getRecordFilePath() {
		return getXInstallPath(null);
	}
	
	@Override 
	public void onScriptsReady(List<IDataEltDecorator<Script>> scriptSet) {
		// Removes non-remote scripts from the caller's list in place; the iterator's remove avoids
		// a ConcurrentModificationException.
		for (Iterator<IDataEltDecorator<Script>> it = scriptSet.iterator(); it.hasNext();) {
			IDataEltDecorator<Script> o = it.next();
			if (!o.getRemoteInstall()) {
				it.remove();
			}
		}
	}
	
	@Override
	public String getInstallerName() {
		
		return LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_MSG_NetworkInstall,true);
	}
}
