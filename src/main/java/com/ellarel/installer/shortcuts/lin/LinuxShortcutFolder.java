package com.ellarel.installer.shortcuts.lin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sub menu of the application menu: written to the menu file as a Menu element with its Name,
 * its .directory file, the shortcuts it includes and its sub menus. The one-argument constructor
 * writes the .directory file under the user's local desktop-directories directory at once.
 */
@XmlType(propOrder = {"name", "fileName", "shortcuts", "subFolders"})
public class LinuxShortcutFolder extends LinuxShortcutFile {

	private List<LinuxProgramGroupShortcut> shortcuts = new ArrayList<LinuxProgramGroupShortcut>();
	private List<LinuxShortcutFolder> subFolders = new ArrayList<LinuxShortcutFolder>();

	public LinuxShortcutFolder() {
		this.path = System.getProperty("user.home") + "/.local/share/desktop-directories";
		this.extension = ".directory";
		this.type = "Directory";
	}

	public LinuxShortcutFolder(String name) {
		this();
		this.name = name;
		this.fileName = name + getExtension();
		this.createShortcutFile();
	}

	@Override
	@XmlElement(name = "Name")
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@XmlElement(name = "Directory")
	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@XmlElement(name = "Include")
	public List<LinuxProgramGroupShortcut> getShortcuts() {
		return shortcuts;
	}

	@XmlElement(name = "Menu")
	public List<LinuxShortcutFolder> getSubFolders() {
		return subFolders;
	}

	/**
	 * Finds the shortcut created with this label. The label is read from the file name (label,
	 * creation time, extension), as shortcuts loaded from the menu file carry no name.
	 */
	public LinuxProgramGroupShortcut getShortcut(String label) {
		for (LinuxProgramGroupShortcut shortcut : shortcuts) {
			if (shortcut.getFileName() != null && shortcut.getFileName()
					.matches(Pattern.quote(label) + "_\\d+" + Pattern.quote(shortcut.getExtension()))) {
				return shortcut;
			}
		}
		return null;
	}

	public LinuxShortcutFolder getSubFolder(String name) {
		for (LinuxShortcutFolder folder : subFolders) {
			if (name.equals(folder.getName())) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Removes the shortcut with this file's name from this folder or one below it, and deletes
	 * the sub folders left empty. Returns false when no shortcut matched.
	 */
	public boolean deleteShortcut(File file) {
		boolean ret = LinuxShortcutFile.deleteShortcut(file.getName(), shortcuts);
		Iterator<LinuxShortcutFolder> it = subFolders.iterator();
		while (!ret && it.hasNext()) {
			LinuxShortcutFolder folder = it.next();
			ret = folder.deleteShortcut(file);
			if (ret && folder.getShortcuts().isEmpty() && folder.getSubFolders().isEmpty()) {
				folder.deleteFile();
				it.remove();
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "LinuxShortcutFolder [name=" + name + ", shortcuts=" + shortcuts.size() + ", subFolders=" + subFolders
				+ "]";
	}
}
