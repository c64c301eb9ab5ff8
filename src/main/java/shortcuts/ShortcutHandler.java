/*
 * Common base for the platform shortcut handlers. It declares the create, delete, lookup, support
 * and release operations each platform implements. It also owns the map in which handlers record
 * the paths of created shortcuts, keyed by component or target folder.
 */
package shortcuts;

import com.ellarel.installer.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ShortcutHandler {
    public static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.shortcuts.ShortcutHelper");
    /**
     * Maps a component or target folder to the set of shortcut paths recorded for it. The getter
     * hands out this live map, so callers add to it in place.
     */
    private HashMap<String, HashSet<String>> shortcutMap= new HashMap<>();

    public HashMap<String, HashSet<String>> getShortcutMap() {
        return shortcutMap;
    }

    /**
     * Replaces the map by reference, so the handler then reads and writes the caller's map.
     */
    public void setShortcutMap(HashMap<String, HashSet<String>> shortcutMap) {
        this.shortcutMap = shortcutMap;
    }

    abstract public void createProgramGroupShortcuts(Set<String> targetFolders, String key, String installName, String prodFolderName, String prodDesc, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin);
    
    abstract public void createAutostartShortcuts(Set<String> targetFolders,String key,  String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin);

    abstract public void createDesktopShortcuts(Set<String> targetFolders,String key, String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin);

    abstract public void deleteShortcuts(String key, String...files);
    
    abstract public boolean shortcutExists(String key, boolean isDesktop);

    abstract public boolean isSupported();

    abstract public void release();
}
