package com.ellarel.installer.shortcuts.lin;

/**
 * A desktop-entry file in the user's autostart directory, started at login. The constructor
 * writes the file at once.
 */
public class LinuxAutostartShortcut extends LinuxShortcutFile {

	private final String icon;
	private final String exec;

	public LinuxAutostartShortcut(String shortcutName, String icon, String exec) {
		this.path = System.getProperty("user.home") + "/.config/autostart";
		this.extension = ".desktop";
		this.type = "Application";
		this.name = shortcutName;
		this.fileName = generateShortcutFileName();
		this.icon = icon;
		this.exec = exec;
		this.createShortcutFile();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getFileName() {
		return this.fileName;
	}

	@Override
	public String getFileContent() {
		String content = super.getFileContent();
		content += "Icon=" + this.icon + "\n";
		content += "Exec=" + this.exec + "\n";
		return content;
	}
}
