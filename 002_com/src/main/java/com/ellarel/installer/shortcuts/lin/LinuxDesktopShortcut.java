package com.ellarel.installer.shortcuts.lin;

/**
 * A desktop-entry file on the user's desktop. The constructor writes the file at once.
 */
public class LinuxDesktopShortcut extends LinuxShortcutFile {

	private final String icon;
	private final String exec;

	public LinuxDesktopShortcut(String shortcutName, String icon, String exec) {
		this.path = System.getProperty("user.home") + "/Desktop";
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
