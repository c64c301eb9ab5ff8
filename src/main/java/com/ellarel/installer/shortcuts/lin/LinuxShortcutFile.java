package com.ellarel.installer.shortcuts.lin;

import com.ellarel.installer.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * Base for desktop-entry files. Subclasses must set path, extension and type before the file name
 * or content is built.
 */
public abstract class LinuxShortcutFile {

	protected String path;
	protected String extension;
	protected String type;

	protected String name;
	protected String fileName;

	public LinuxShortcutFile() {

	}

	public abstract String getName();

	public abstract String getFileName();

	public String getFullFileName() {
		return path + File.separator + getFileName();

	}

	public String getType() {
		return this.type;
	}

	public String getExtension() {
		return this.extension;
	}

	public void createShortcutFile() {
		File f = new File(getFullFileName());
		// A failure here is only logged. The write below then fails and is also only logged, so
		// callers get no signal.
		try {
			(f.getParentFile()).mkdirs();
		} catch (Throwable t) {
			LogUtils.getLogger(LinuxShortcutFile.class.getName()).warn("There was an error creating: " + f.getParent(), t);
		}

		try {
			Files.write(f.toPath(), getFileContent().getBytes(StandardCharsets.UTF_8));
			f.setExecutable(true);
			LogUtils.getLogger(LinuxShortcutFile.class.getName()).debug("Created new shortcut file " + f);
		} catch (IOException t) {
			LogUtils.getLogger(LinuxShortcutFile.class.getName()).debug("Failed creating the shortcut folder file " + f, t);
		}
	}
	
	/**
	 * Compares against getFileName(), a bare file name, not a full path. Only the first match is
	 * removed from the list and its file deleted. Returns false when nothing matched or the file
	 * could not be deleted, in which case the entry stays in the list.
	 */
	public static boolean deleteShortcut(final String path, List<? extends LinuxShortcutFile> list) {
		boolean ret = false;
		Iterator<? extends LinuxShortcutFile> it = list.iterator();
		while(it.hasNext()) {
			LinuxShortcutFile f = it.next();
			if(f.getFileName().equals(path)) {
				f.deleteFile();
				if (new File(f.getFullFileName()).exists()) {
					break;
				}
				it.remove();
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	public String getFileContent() {
		// Subclasses append their own keys after this header.
		String content = "[Desktop Entry]\n";
		content += "Encoding=UTF-8\n";
		content += "Type=" + getType() + "\n";
		content += "Name=" + getName() + "\n";
		content += "Comment=" + getName() + "\n";
		return content;
	}

	public void deleteFile() {
		LinuxShortcutFile.deleteFile(getFullFileName());
	}

	public static void deleteFile(String path) {
		File f = new File(path);
		try {
			// A missing file is not treated as an error here.
			if (f.delete() || !f.exists()) {
				LogUtils.getLogger(LinuxShortcutFile.class.getName()).debug("Removed shortcut file " + f);
			} else {
				LogUtils.getLogger(LinuxShortcutFile.class.getName()).warn("Failed deleting the old shortcut file " + f);
			}
		} catch (Throwable t) {
			LogUtils.getLogger(LinuxShortcutFile.class.getName()).debug("Failed deleting the old shortcut file " + f,
					t);
		}
	}
	

	/**
	 * Builds a unique file name from the shortcut name, the current time and the extension.
	 * 
	 * @return The generated file name
	 */
	protected String generateShortcutFileName() {
		// For example, "Tools" gives "Tools_1700000000123.desktop". Two calls in the same
		// millisecond give the same name.
		return getName() + "_" + System.currentTimeMillis() + getExtension();
	}
	
}
