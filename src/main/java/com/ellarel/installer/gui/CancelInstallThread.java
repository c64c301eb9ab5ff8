package com.ellarel.installer.gui;

/**
 * Thread that asks the user to confirm the cancellation
 * of the installation and performs it.
 */
class CancelInstallThread extends Thread {

	final InstallerGUI owner;
	
	CancelInstallThread(InstallerGUI owner){
		this.owner = owner;
	}
	
	@Override
	public void run(){
		// Only the user's answer in checkExistingInstance decides whether the process exits.
		this.owner.checkExistingInstance();
	}
}
