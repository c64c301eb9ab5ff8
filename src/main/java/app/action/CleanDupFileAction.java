/*
 * Replaces a group of files with hard links to one of them, run as a Callable inside an executor.
 * The constructor reads a map of base directory to file infos from the DUP_FILE_CONTAINER
 * parameter. call hands off to hardLinkDuplicates, which resolves every entry into one set of
 * files and keeps the first file seen as the link source. Each later file is renamed aside,
 * replaced by a link to the source, and moved back if linking fails.
 */
package app.action;

import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.ArchiveFileInfo;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class CleanDupFileAction extends ExtractAction {

    private static final Logger log = LogUtils.getLogger("com.ellarel.installer.action.CleanDupFileAction");
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by base directory, with each set's paths resolved against its key; the entries of all
     * keys form one group linked to a single source.
     */
    private Map<String, Set<ArchiveFileInfo>> dupFiles;

    /**
     * Execute a single action that replace duplicate files in filesystem with
     * hard links.
     *
     * @param installer installer instance (needed for status)
     * @param pairs     name/value pair
     */
    public CleanDupFileAction(InstallListener installer, Parameter... pairs) {
        super(ActionType.CleanDupFiles, installer, pairs);
        // A value that is not a Map fails here; wrong key or element types only surface when the
        // map is iterated.
        dupFiles = (Map<String, Set<ArchiveFileInfo>>) getParameter("DUP_FILE_CONTAINER");
    }

    public ExtractResult hardLinkDuplicates() throws Exception {

        /* The following code is looking for duplicate files and
         * replaces them with hard links. */

        Set<File> dups = new HashSet<>();

        for (Map.Entry<String, Set<ArchiveFileInfo>> entry : dupFiles.entrySet()) {
            String baseDirectoryName = entry.getKey();
            for (ArchiveFileInfo info : entry.getValue()) {
                String fileName = info.getPath();
                // Identical resolved files collapse in the set, so a file listed twice is linked
                // at most once.
                dups.add(new File(baseDirectoryName, fileName));
            }
        }

        // Zero or one file leaves nothing to link to, so the result is "noop".
        if (dups.size() > 1) {
            // The following code creates hardlinks (relies on NIO.2 API)
            Path src = null;
            int linksCreated = 0;

            // Set iteration order decides the source: whichever file comes first.
            for (File f : dups) {

                Path path = f.toPath();

                // A directory ends the whole loop and later entries are left untouched; if it
                // comes first, src stays null and the result is "Skipped file!".
                if (f.isDirectory()) {
                    break;
                }
                if (src != null) {
                    // In test mode nothing is moved or linked, so linksCreated stays zero and the
                    // partial-optimization message is returned.
                    if (!RuntimeUtilities.InstallerSetting.RunningInTestMode.getBoolean()) {
                        try {
                            // first move the file to the new location then
                            // create the hard link and delete.
                            String fileName = path.toFile().getAbsolutePath() + ".hl_tmp";
                            File tmpFileName = new File(fileName);
                            // The original is renamed aside, not deleted, so it can be moved back
                            // if createLink fails.
                            Files.move(path, tmpFileName.toPath());
                            try {
                                Files.createLink(path, src);
                                linksCreated++;
                                try {
                                    tmpFileName.delete();
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable t) {
                                log.warn("Failed to create the hard link " + path + " pointing to " + src + ". " +
                                        t.getMessage());

                                try {
                                    Files.move(tmpFileName.toPath(), path);
                                    log.info("Successfully recovered the original file " + path);
                                } catch (Throwable t2) {
                                    log.error("Failed restoring the original file " + path, t2);
                                    // Only a failed restore counts as failure, since the original
                                    // file is then gone from its path.
                                    return new ExtractResult(false, "Could not create hardlink and then failed restoring the original file. " + path, t2);
                                }
                            }
                            log.trace("linked: " + path + " to :" + src);
                        } catch (IOException ex) {
                            // A failed initial move leaves the file in place and unlinked, and the
                            // loop goes on.
                            log.warn("Could not optimize, failed moving the original file to a temp location. " + path + ". " + ex.getMessage());
                        }

                    }
                } else {
                    src = path;
                }
            }
            // Every file but the source can be linked: 4 files give max 3, so 3 links report full
            // success and 2 report "2 times out of possible 3".
            int max = dups.size() - 1;

            String result;
            if (max == linksCreated) {
                result = "The file " + src + " was successfully optimized (hardlinked) " + linksCreated;
                log.trace(result);
            } else if (src != null) {
                result = "The file " + src + " was optimized (hardlinked) " + linksCreated + " times out of possible " + max;
                log.warn(result);
            } else {
                result = "Skipped file!";
            }

            // Partial linking is still returned as success.
            return new ExtractResult(true, result);
        }

        return new ExtractResult(true, "noop");
    }

    @Override
    public Object getParameter(String key) {
        return super.getParameter(key);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public ActionType getActionType() {
        return super.getActionType();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public ExtractResult call() throws Exception {
        // Executor entry point; all the work happens in hardLinkDuplicates.
        return hardLinkDuplicates();
    }
}
