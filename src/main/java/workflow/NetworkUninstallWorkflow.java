/*
 * Uninstall workflow fixed to the NetworkUnInstall type, inheriting all behaviour.
 */
package workflow;

import com.ellarel.installer.api.InstallConsts;

public class NetworkUninstallWorkflow extends UninstallWorkflow {
	
	public NetworkUninstallWorkflow() {
		super(InstallConsts.InstallType.NetworkUnInstall);
	}
	
}
