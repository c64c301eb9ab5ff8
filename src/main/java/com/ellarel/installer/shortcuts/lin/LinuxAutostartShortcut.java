package com.ellarel.installer.shortcuts.lin;

/**
 * A desktop-entry file in the user's autostart directory, started at login. The constructor
 * writes the file at once.
 */
public class LinuxAutostartShortcut extends LinuxProgramGroupShortcut {

	public LinuxAutostartShortcut(String shortcutName, String icon, String exec) {
		super(System.getProperty("user.home") + "/.config/autostart", shortcutName, icon, exec);
	}
}
