package com.ellarel.installer.shortcuts.lin;

/**
 * A desktop-entry file on the user's desktop. The constructor writes the file at once.
 */
public class LinuxDesktopShortcut extends LinuxProgramGroupShortcut {

	public LinuxDesktopShortcut(String shortcutName, String icon, String exec) {
		super(System.getProperty("user.home") + "/Desktop", shortcutName, icon, exec);
	}
}
