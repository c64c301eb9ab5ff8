/*
 * Single entry point for shortcut work. The one instance is built when the class loads; it picks
 * the native Windows handler or the Linux handler once and forwards each create, delete, lookup
 * and release call to it unchanged. It also reads the handler's recorded shortcut map, either per
 * component or as one list ordered longest path first, and checks whether the process runs
 * elevated.
 */
package shortcuts;

import com.ellarel.installer.utils.CmdLineExecutor;
import com.ellarel.installer.utils.CmdResult;
import com.ellarel.installer.utils.NativeLogHelper;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShortcutManager {
    public static final String PRODUCT_NAME = "Installer";
    private ShortcutHandler handler;
    /**
     * Created eagerly, so the platform check and handler construction run when the class is first
     * loaded.
     */
    private static ShortcutManager instance = new ShortcutManager();


    private ShortcutManager() {
        if (RuntimeUtilities.IS_WINDOWS ) {
            handler = new SwigShortcutHandler(NativeLogHelper.getInstance(), "");
        } else {
            handler = new LinuxShortcutHandler();
        }
    }

    public static ShortcutManager getInstance() {
        return instance;
    }

    public void createProgramGroupShortcuts(Set<String> targetFolders, String key, String installName, String prodFolderName, String prodDesc, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        handler.createProgramGroupShortcuts(targetFolders, key, installName, prodFolderName, prodDesc, prodVers, executable, icon, numIcon, numSym, runAsAdmin);
    }

    public void createAutostartShortcuts(Set<String> targetFolders,String key,  String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {
        handler.createAutostartShortcuts(targetFolders, key, installName, prodFolderName, prodVers, executable, icon, numIcon, numSym, runAsAdmin);

    }

    public void createDesktopShortcuts(Set<String> targetFolders,String key, String installName, String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {

        handler.createDesktopShortcuts(targetFolders, key, installName, prodFolderName, prodVers, executable, icon, numIcon, numSym, runAsAdmin);

    }

    public void deleteShortcuts(String key, String... files) {
        handler.deleteShortcuts(key, files);
    }

    public boolean shortcutExists(String key, boolean isDesktop) {
        return handler.shortcutExists(key, isDesktop);
    }

    public boolean isSupported() {
        return handler.isSupported();
    }

    /**
     * Whether the user may create shortcuts for all users: root on Linux; on Windows an elevated
     * process, the only one for which "net session" succeeds. False when it cannot be told.
     */
    public boolean isElevated() {
        try {
            if (RuntimeUtilities.IS_WINDOWS) {
                return CmdLineExecutor.execute("net", "session").getExitCode() == 0;
            }
            CmdResult result = CmdLineExecutor.execute("id", "-u");
            // id -u prints the numeric user id followed by a newline; trimming it lets the output
            // match root's id "0".
            return result.getExitCode() == 0 && result.getStdout() != null && "0".equals(result.getStdout().trim());
        } catch (Throwable t) {
            ShortcutHandler.LOG.debug("Could not tell whether the user is elevated", t);
            return false;
        }
    }

    /**
     * For an absent component, an empty set is stored in the handler's map and returned. The
     * result is therefore live, and anything added to it is recorded there.
     */
    public HashSet<String> getShortcutsFor(String componentsName) {
        HashSet<String> shortcuts = handler.getShortcutMap().get(componentsName);
        if (shortcuts == null) {
            shortcuts = new HashSet<String>();
            handler.getShortcutMap().put(componentsName, shortcuts);
        }
        return shortcuts;
    }

    /**
     * Flattens the sets of all components into one list. A path recorded under two components
     * appears twice.
     */
    public List<String> getAllShortcuts() {
        List<String> result = new ArrayList<>();
        for (String componentsName : handler.getShortcutMap().keySet()) {
            Set<String> shortcuts = handler.getShortcutMap().get(componentsName);
            if (shortcuts != null) {
                result.addAll(shortcuts);
            }
        }
        // Sorts longest path first, so "/a/b/c" comes before "/a/b". Collections.sort is stable,
        // so paths of equal length keep the HashMap's iteration order, which is unspecified. The
        // subtraction cannot overflow because lengths are never negative.
        Collections.sort(result, new Comparator(){
           // sort strings from the longest to the shortest
        public int compareLength(String o1, String o2){
              int len1 = o1.length();
              int len2 = o2.length();

              return len2 - len1;
           }
       @Override
       public int compare(Object obj1, Object obj2){
           String string1 = (String) obj1;
           String string2 = (String) obj2;

           return compareLength(string1, string2);
           }
        });
        return result;
    }

    /**
     * Forwards to the handler; on Windows this releases the native helper.
     */
    public void release() {
        handler.release();
    }
}
