/*
 * Maintains an XML menu file in the user's applications-merged menu directory that describes one
 * application's program-group folder tree. JAXB maps the class to a root Menu element containing a
 * Name, a MergeFile and the nested root folder. load reads the file named after the application,
 * or creates an empty root. add walks or creates folders along a path and writes a .desktop
 * shortcut into the last one. add does not persist the tree, so save must follow. deleteShortcut
 * saves on its own, or removes the menu when nothing is left.
 */
package com.ellarel.installer.shortcuts.lin;

import com.ellarel.installer.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import shortcuts.LinuxShortcutHandler;

import org.slf4j.Logger;

@XmlRootElement(name = "Menu")
public class XMLShortcutRoot {
	private static final String path = System.getProperty("user.home") + "/.config/menus/applications-merged";
	private static final String extension = ".menu";
	private static final Logger LOGGER = LogUtils.getLogger(XMLShortcutRoot.class.getName());
	
	@XmlElement(name="Name")
	private final static String app = "Applications";
	
	private LinuxShortcutFolder rootFolder;

	public static class MergeFile {
		@XmlAttribute
		private final static String TYPE = "parent";

		@XmlValue
		private final static String value = "/etc/xdg/menus/applications.menu";
	}

	/**
	 * JAXB needs this no-argument constructor for unmarshalling. rootFolder stays null until
	 * setRootFolder is called.
	 */
	public XMLShortcutRoot() {
	}

	/**
	 * appName also names the menu file. For example, "Foo" gives Foo.menu under the menu
	 * directory.
	 */
	public XMLShortcutRoot(String appName) {
		this.rootFolder = new LinuxShortcutFolder(appName);
	}

	@XmlElement(name = "MergeFile")
	public MergeFile getMergeFile() {
		return new MergeFile();
	}

	@XmlElement(name = "Menu")
	public LinuxShortcutFolder getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(final LinuxShortcutFolder folder) {
		this.rootFolder = folder;
	}

	/**
	 * Create the folder structure and a shortcut inside it
	 * 
	 * @param folderPath
	 *            The folder path below the root folder
	 * @param shortcutLabel
	 *            The shortcut label
	 * @param iconLocation
	 *            The icon's location
	 * @param execLine
	 *            The exec input
	 * @return The full file name of the created shortcut
	 */
	public String add(final String folderPath, final String shortcutLabel, final String iconLocation, final String execLine) {
		// rootFolder must be set; otherwise the recursive add dereferences null.
		return add(getRootFolder(), folderPath, shortcutLabel, iconLocation, execLine);
	}

	private static String add(final LinuxShortcutFolder root, final String folderPath, final String shortcutLabel, final String iconLocation,
			final String execLine) {
		// The recursion ends when the remaining path is null or blank, and the shortcut is placed
		// in the folder reached so far.
		if (folderPath == null || folderPath.trim().isEmpty()) {
			// Constructing the shortcut immediately writes its .desktop file under a timestamped
			// name. This happens before any old shortcut with the same label is removed.
			LinuxProgramGroupShortcut shortcut = new LinuxProgramGroupShortcut(shortcutLabel, iconLocation, execLine);

			// if a shortcut with that label already exists then remove it
			LinuxProgramGroupShortcut oldShortcut = root.getShortcut(shortcutLabel);
			if (oldShortcut != null) {
				// A match is made by file name, and only the first match is removed. If that file
				// cannot be deleted, the old entry stays and the new one is added beside it.
				LinuxShortcutFile.deleteShortcut(oldShortcut.getFileName(), root.getShortcuts());
			}
			
			root.getShortcuts().add(shortcut);
			
			return shortcut.getFullFileName();
		}

		String loopRoot = LinuxShortcutHandler.getRootFolder(folderPath);
		String loopRelative =  LinuxShortcutHandler.getRelativePath(folderPath);
		LinuxShortcutFolder f = root.getSubFolder(loopRoot);

		// Missing intermediate folders are created and attached in place, so add builds the tree
		// as it descends.
		if (f == null) {
			f = new LinuxShortcutFolder(loopRoot);
			root.getSubFolders().add(f);
		}
		return add(f, loopRelative, shortcutLabel, iconLocation, execLine);
	}

	public boolean deleteShortcut(String path) { 
		File f = new File(path);
		LOGGER.info("Deleting shortcut: " + f);
		boolean ret = rootFolder.deleteShortcut(f);
		LOGGER.debug("Checking for empty rootFolder.getSubFolders(): " 
				+ rootFolder.getSubFolders() + ", rootFolder.getShortcuts(): " + rootFolder.getShortcuts());
		// When the root has no subfolders or shortcuts left, the folder's file and the menu file
		// are deleted instead of saved.
		if(rootFolder.getSubFolders().isEmpty() && rootFolder.getShortcuts().isEmpty()) {
			String menu =getFullMenuFileName(rootFolder.getName());
			LOGGER.info("No shortcuts left, deleting root folder: " + menu);
			rootFolder.deleteFile();
			LinuxShortcutFile.deleteFile(menu);
			
		} else {
			save();
		}
		
		// The result reflects only the shortcut deletion, not whether save or the file removal
		// succeeded.
		return ret;
	}
	
	public static XMLShortcutRoot load(String name,  boolean newIfMissing) {
		XMLShortcutRoot root = null;
		File f = new File(getFullMenuFileName(name));
		
		LOGGER.debug("Checking shortcut file: "+ f);
		if(f.exists()) {
			try {
				JAXBContext context = JAXBContext.newInstance(XMLShortcutRoot.class);
				root = (XMLShortcutRoot) context.createUnmarshaller().unmarshal(f);
			} catch(Throwable t) {
				LogUtils.getLogger(XMLShortcutRoot.class.getName()).debug(
						"Failed loading the existing menu file " + getFullMenuFileName(name), t);
			}
		} 
		
		// A parse failure is treated like a missing file. A newly created root is not written
		// until save is called.
		return root!=null ? root : ((newIfMissing) ? new XMLShortcutRoot(name) : null);					
	}
	
	/**
	 * Errors are only logged at debug. The file is written as UTF-8.
	 */
	public void save() {
		Writer writer = null;
		try {
			// getFullFileName dereferences rootFolder, so a null folder ends up in the catch below
			// and is logged only at debug.
			File f = new File(getFullFileName());
			(f.getParentFile()).mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			
	        JAXBContext context = JAXBContext.newInstance(XMLShortcutRoot.class);
	        Marshaller marshaller = context.createMarshaller();        
	        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        // With JAXB_FRAGMENT false, the marshaller writes the XML declaration.
	        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
	        marshaller.marshal(this, writer);
		} catch(Throwable t) {
			LogUtils.getLogger(LinuxShortcutFolder.class.getName()).debug(
					"Failed saving the shortcut menu file " + getFullFileName(), t);
		}
		finally {
			// Closing happens in finally so the stream is released even when marshalling fails.
			// Errors from close are ignored.
			try {
				if(writer != null) {
					writer.close();
				}
			} catch(Throwable t) {}
		}
	}
	
	private static String getMenuFileName(final String name) {
		return name + extension;
	}
	
	private static String getFullMenuFileName(final String name) {
		return path + File.separator + getMenuFileName(name);
	}
	
	private String getFullFileName() {
		return path + File.separator + getMenuFileName(rootFolder.getName());
	}
	
	public boolean doesShortcutExist( final String folderPath) {
		return doesShortcutExist(rootFolder, folderPath);
	}
	
	/**
	 * This checks only that every folder along the path exists; no shortcut is inspected. A null
	 * or blank path returns true at once.
	 */
	private static boolean doesShortcutExist(final LinuxShortcutFolder root, final String folderPath) {
		if (folderPath == null || folderPath.trim().isEmpty()) {
			return true;
		}

		String loopRoot = LinuxShortcutHandler.getRootFolder(folderPath);
		String loopRelative =  LinuxShortcutHandler.getRelativePath(folderPath);
		LinuxShortcutFolder f = root.getSubFolder(loopRoot);

		if (f != null) {
			return doesShortcutExist(f, loopRelative);
		}
		
		// The method returns false as soon as one path segment has no matching subfolder.
		return false;
	}
}
