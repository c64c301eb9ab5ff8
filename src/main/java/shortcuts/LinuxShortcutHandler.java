/*
 * Handles shortcuts on Linux. Program-group entries go into an XML menu object named after the
 * part of the shortcut key before its first slash, while autostart and desktop entries are built
 * as separate shortcut objects. Each create method records the resulting paths in the inherited
 * shortcut map, once per target folder. Deletion removes entries through the menu when one loads,
 * and otherwise deletes the files directly.
 */
package shortcuts;

import com.ellarel.installer.shortcuts.lin.LinuxAutostartShortcut;
import com.ellarel.installer.shortcuts.lin.LinuxDesktopShortcut;
import com.ellarel.installer.shortcuts.lin.LinuxShortcutFile;
import com.ellarel.installer.shortcuts.lin.XMLShortcutRoot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class LinuxShortcutHandler extends ShortcutHandler {


    /**
     * Key "Games/Chess" loads the menu "Games" and adds "Chess" to it. The menu is loaded with
     * true and used without a null check, while the delete and lookup paths pass false and test
     * for null. The single path returned by add is then recorded under every target folder.
     */
    @Override
    public void createProgramGroupShortcuts(Set<String> targetFolders, String key, String installName, String prodFolderName, String prodDesc, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        String rootFolder = LinuxShortcutHandler.getRootFolder(key);
        String relativeKey = LinuxShortcutHandler.getRelativePath(key);
        XMLShortcutRoot root = XMLShortcutRoot.load(rootFolder, true);
        String path = root.add(relativeKey, executable, prodVers, installName + " " + prodDesc);
        root.save();
        for (String targetFolder : targetFolders) {
            addShortcut(targetFolder, path);
        }
    }

    /**
     * Only the shortcut's full file name is recorded. Its name joins key and prodFolderName with a
     * space, whereas the program group joins installName and prodDesc.
     */
    @Override
    public void createAutostartShortcuts(Set<String> targetFolders,String key,  String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        LinuxAutostartShortcut starty = new LinuxAutostartShortcut(executable, prodVers, key + " " + prodFolderName);
        for (String targetFolder : targetFolders) {
        addShortcut(targetFolder, starty.getFullFileName());
    }
    }

    /**
     * Follows the same steps as the autostart method, but with a desktop shortcut object; every
     * target folder gets the same file name.
     */
    @Override
    public void createDesktopShortcuts(Set<String> targetFolders,String key, String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        LinuxDesktopShortcut desky = new LinuxDesktopShortcut(executable, prodVers, key + " " + prodFolderName);
        for (String targetFolder : targetFolders) {
            addShortcut(targetFolder, desky.getFullFileName());
        }
    }

    
    @Override
    public void deleteShortcuts(String key, String... files) {
        // The menu is named after the root folder of the key, as when it was created. A null
        // result means there is no menu to edit.
        XMLShortcutRoot root = XMLShortcutRoot.load(LinuxShortcutHandler.getRootFolder(key), false);
        if (root != null) {
            LOG.info("Deleting Program Folder: "+key+" all shortcuts");
            LOG.debug("XMLShortcutRoot: "+root);
            // Each file is first removed through the menu. Only when the menu reports that it did
            // not delete the file is the file removed from disk directly.
            for (String file : files) {
                boolean deleted = root.deleteShortcut(file);
                LOG.debug("deleted: " + file + " => " + deleted);
                if (!deleted) {
                    LinuxShortcutFile.deleteFile(file );
                }
            }
        } else {
            if (files != null && files.length > 0) {
                LOG.debug("No menu files, deleting shortcuts: " + Arrays.toString(files));
                for (String file : files) {
                    LinuxShortcutFile.deleteFile(file );
                }
            }
        }
    }

    /**
     * Uses the same key split as creation: "Games/Chess" asks the "Games" menu whether it holds
     * "Chess", and a missing menu gives false.
     */
    @Override
    public boolean shortcutExists(String key, boolean isDesktop) {
        String rootFolder = LinuxShortcutHandler.getRootFolder(key);
        String relativeKey = LinuxShortcutHandler.getRelativePath(key);
        XMLShortcutRoot root = XMLShortcutRoot.load(rootFolder, false);
        if (root != null) {
            return root.doesShortcutExist(relativeKey);
        }
        return false;
    }

    /**
     * Returns false whatever the system state.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * This handler holds nothing that needs freeing.
     */
    @Override
    public void release() {

    }
    
    /**
     * The set for a component is created on first use and stored in the map. Because it is a
     * HashSet, a path added twice is kept once.
     */
    public void addShortcut(String component, String fullPath) {
        HashSet<String> componentsShortcuts = getShortcutMap().get(component);
        if (componentsShortcuts == null) {
            componentsShortcuts = new HashSet<>();
            getShortcutMap().put(component, componentsShortcuts);
        }
        componentsShortcuts.add(fullPath);
    }
    
    /**
     * Returns the text before the first slash: "Games/Chess" gives "Games", a key without a slash
     * is returned whole, and null gives null.
     */
    public static String getRootFolder(String shortcutKey) {
        String rootFolder = null;
        if (shortcutKey != null) {
            int slashIdx = shortcutKey.indexOf("/");
            if (slashIdx != -1) {
                rootFolder = shortcutKey.substring(0, slashIdx);
            } else {
                rootFolder = shortcutKey;
            }
        }
        return rootFolder;
    }

    /**
     * Returns the text after the first slash: "Games/Chess" gives "Chess" and "Games/" gives an
     * empty string. A key without a slash, or a null key, gives null.
     */
    public static String getRelativePath(String shortcutKey) {
        if (shortcutKey != null) {
            int slashIdx = shortcutKey.indexOf("/");
            if (slashIdx != -1 && slashIdx + 1 <= shortcutKey.length()) {
                return shortcutKey.substring(shortcutKey.indexOf("/") + 1);
            }
        }
        return null;
    }

    /**
     * Writes the menu as formatted XML to standard output, after a hand-written freedesktop menu
     * doctype that the marshaller is not set to produce. JAXB errors are printed, not thrown.
     */
    public static void printMenuXml(XMLShortcutRoot root) {
        try {
            System.out.println("<!DOCTYPE Menu PUBLIC '-//freedesktop//DTD Menu 1.0//EN' 'http://standards.freedesktop.org/menu-spec/menu-1.0.dtd'>");
            JAXBContext jaxbContext;
            jaxbContext = JAXBContext.newInstance(XMLShortcutRoot.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
            jaxbMarshaller.marshal(root, System.out);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

}
