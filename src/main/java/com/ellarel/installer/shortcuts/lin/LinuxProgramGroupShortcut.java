package com.ellarel.installer.shortcuts.lin;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A desktop-entry file under the user's local applications directory. The three-argument
 * constructor writes the file at once.
 */
public class LinuxProgramGroupShortcut extends LinuxShortcutFile {
	
	private String icon;
	private String exec;
	
	
	public LinuxProgramGroupShortcut() {
		this.path = System.getProperty("user.home") + "/.local/share/applications";
		this.extension = ".desktop";
		this.type = "Application";
	}
	
	public LinuxProgramGroupShortcut(String shortcutName, String icon, String exec) {
		this(System.getProperty("user.home") + "/.local/share/applications", shortcutName, icon, exec);
	}

	/**
	 * The same desktop-entry file in another directory (desktop, autostart).
	 */
	protected LinuxProgramGroupShortcut(String path, String shortcutName, String icon, String exec) {
		// Runs first so extension and type are set before the file name and content are built
		// from them.
		this();
		this.path = path;
		this.name = shortcutName;
		this.setFileName(generateShortcutFileName());
		this.setIcon(icon);
		this.setExec(exec);
		// Runs last because the content needs the name, icon and exec set above.
		this.createShortcutFile();
	}
	
	/**
	 * Only Filename is written to XML. An instance loaded from XML therefore has a null name,
	 * since setName ignores its argument.
	 */
	@Override
	@XmlTransient
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// the name is only set through the constructor
	}
	
	@Override
	@XmlElement(name="Filename")
	public String getFileName() {
		return this.fileName;
	}
	
	public void setFileName(String filename) {
		this.fileName = filename;
	}
	
	public @XmlTransient String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public @XmlTransient String getExec() {
		return exec;
	}

	public void setExec(String exec) {
		this.exec = exec;
	}
	
	@Override
	public String getFileContent() {
		String content = super.getFileContent();
		content += "Icon=" + this.getIcon() + "\n";
		content += "Exec=" + this.getExec() + "\n";
		return content;
	}
	
	
}
