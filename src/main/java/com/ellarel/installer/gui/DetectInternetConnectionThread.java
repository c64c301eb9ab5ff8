/*
 * Runs the internet connection check on a separate named thread, through the single instance that
 * InternetConnectionChecker.getInstance returns.
 */
package com.ellarel.installer.gui;

import app.net.InternetConnectionChecker;

/**
 * Thread that performs the internet connection detection.
 */
class DetectInternetConnectionThread extends Thread {
	
	final InstallerGUI owner;
	
	/**
	 * The name goes to the Thread constructor and labels this thread.
	 */
	DetectInternetConnectionThread(InstallerGUI owner, String name){
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void run(){
		InternetConnectionChecker.getInstance().checkInternetConnection();
	}
}
