/*
 * Handles Windows shortcuts through a native helper reached via generated bindings. Each create
 * call asks the native side to make the shortcuts, logs the returned status, and then copies every
 * path the helper reports into the set of each target folder. Deletion removes the shortcut files
 * over repeated passes and then works on the folders around them. Release hands the native
 * helper's resources back.
 */
package shortcuts;

import com.ellarel.installer.swig.ILogger;
import com.ellarel.installer.swig.NativeShortcutHelper;
import com.ellarel.installer.swig.ShortcutStatus;
import com.ellarel.installer.swig.StatusCode;
import com.ellarel.installer.swig.StringVector;
import com.ellarel.installer.utils.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwigShortcutHandler extends ShortcutHandler {

    /**
     * Counts repeat passes after the first one, so a file that keeps failing gets at most five
     * delete attempts.
     */
    private static final int MAX_RETRIES = 4;
    private NativeShortcutHelper swigHandler;

    protected SwigShortcutHandler(ILogger nativeLogger, String title) {
        // A null title becomes "DUMMY".
        this.swigHandler = new NativeShortcutHelper(nativeLogger, title != null ? title : "DUMMY");
    }

    @Override
    public void createProgramGroupShortcuts(Set<String> targetFolders, String key, String installName,
            String prodFolderName, String prodDesc, String prodVers, String executable, String icon, boolean numIcon,
            boolean numSym, boolean runAsAdmin) {

        ShortcutStatus status = swigHandler.createProgramGroupShortcuts(key, installName, prodFolderName, prodDesc, prodVers, executable, icon, numIcon, numSym, runAsAdmin);
        LOG.debug("Program group shortcut creation status: " + status.getCode() + ", msg: " + status.getMessage());
        // Runs even when the logged status is not OK, and each target folder receives the full
        // list the helper reports.
        for (String targetFolder : targetFolders) {
            collectShortcuts(targetFolder);
        }
    }

    @Override
    public void createAutostartShortcuts(Set<String> targetFolders, String key, String installName,
            String prodFolderName, String prodVers, String executable, String icon, boolean numIcon, boolean numSym,
            boolean runAsAdmin) {

        ShortcutStatus status = swigHandler.createAutostartShortcuts(key, installName, prodFolderName, prodVers, executable, icon, numIcon, numSym, runAsAdmin);
        LOG.debug("Autostart shortcut creation status: " + status.getCode() + ", msg: " + status.getMessage());
        // As for the program group, collection runs whatever status came back.
        for (String targetFolder : targetFolders) {
            collectShortcuts(targetFolder);
        }
    }

    @Override
    public void createDesktopShortcuts(Set<String> targetFolders, String key, String installName, String prodFolderName,
            String prodVers, String executable, String icon, boolean numIcon, boolean numSym, boolean runAsAdmin) {

        ShortcutStatus status = swigHandler.createDesktopShortcuts(key, installName, prodFolderName, prodVers, executable, icon, numIcon, numSym, runAsAdmin);
        LOG.debug("Desktop shortcut creation status: " + status.getCode() + ", msg: " + status.getMessage());
        for (String targetFolder : targetFolders) {
            // As for the program group, collection runs whatever status came back.
            collectShortcuts(targetFolder);
        }

    }

    @Override
    public boolean shortcutExists(String key, boolean isDesktop) {
        boolean result = true;
        StatusCode status = swigHandler.shortcutExists(key, isDesktop).getCode();
        if (status == StatusCode.OK_E) {
            result =  false;
        }
        return result;
    }

    /**
     * Reports support only when the native check returns OK_E; any other code gives false.
     */
    @Override
    public boolean isSupported() {
        boolean result = false;
        StatusCode status = swigHandler.checkSupported().getCode();
        if (status == StatusCode.OK_E) {
            result = true;
        }
        return result;
    }
    
    /**
     * Copies the helper's current shortcut list into the set for key, creating the set on first
     * use; the HashSet stores duplicates once.
     */
    public void collectShortcuts(String key) {

        HashSet<String> componentsShortcuts = getShortcutMap().get(key);
        if (null == componentsShortcuts) {
            componentsShortcuts = new HashSet<>();
            getShortcutMap().put(key, componentsShortcuts);
        }
        StringVector shortcuts = swigHandler.getShortcuts();
        // The vector size is read as a long, and each index is narrowed to int for get.
        long totalCount = shortcuts.size();
        for (long i = 0; i < totalCount; i++) {
            componentsShortcuts.add(shortcuts.get((int) i));
        }
    }
    
    @Override
    public void release() {
        swigHandler.release();
    }

    @Override
    public void deleteShortcuts(String key, String... files) {
        // The files are removed first, before any folder is touched.
        deleteWithRetries(MAX_RETRIES, files);

        // Matches a backslash path that contains key as a folder. With key "Group",
        // "C:\Menu\Group\App.lnk" gives group 1 "C:\Menu\Group". The key is quoted so its
        // characters match literally, and the greedy prefix picks the last such folder in the
        // path.
        Pattern pattern = Pattern.compile("(.*\\\\" + Pattern.quote(key) + ")\\\\.*");
        String root = "";
        for (String file : files) {
            Matcher matcher = pattern.matcher(file);
            if (matcher.matches()) {
                File topFile = new File(file);
                // Only the first matching file sets root, so only that folder gets the final call
                // below.
                if (root.isEmpty()) {
                    root = matcher.group(1);
                }
                FileUtilities.deleteEmptyParents(topFile.getParentFile(), matcher.group(1)); // preserving program folder
            }
        }
        if (!root.isEmpty()) {
            FileUtilities.deleteEmptyParents(new File(root), root); //removing program folder
        }

    }

    /**
     * Each pass tries every file that is still failing. The recursion ends when a pass leaves no
     * failures or the count reaches zero, and there is no pause between passes.
     */
    private void deleteWithRetries(int retries, String... files) {
        List<String> failed = new ArrayList<>();
        for (String file : files) {
            File fileHandle = new File(file);
            fileHandle.deleteOnExit(); // fallback in case the immediate delete fails
            // Failure needs delete to fail and the file to remain, so a file that is already gone
            // counts as deleted.
            if (!fileHandle.delete() && fileHandle.exists()) {
                failed.add(file);
                LOG.debug("Unable to remove shortcut: " + file);
            } else {
                LOG.debug("Deleted shortcut: " + file);
            }
        }

        if (retries > 0 && !failed.isEmpty()) {
            retries--;
            deleteWithRetries(retries, failed.toArray(new String[0]));
        }
        if (retries <= 0 && !failed.isEmpty()) {
            LOG.warn("Unable to remove shortcuts for: " + Arrays.toString(failed.toArray(new String[0])));
        }
    }


}
