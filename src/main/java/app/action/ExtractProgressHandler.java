/*
 * Tracks how many files and bytes have been extracted across archives, keyed by an archive index,
 * and turns the running totals into progress messages for an InstallListener. Each archive's share
 * is kept in its own ArchiveProgress entry, so removeArchive can subtract it again when an
 * extraction fails or is retried, and the grand totals stay consistent. Every update to the map
 * and totals happens under one static lock, so several extraction threads can report at once.
 * Until a threshold of files is counted, the listener gets a "calculating" message; after that it
 * gets a percentage and a remaining-time estimate based on bytes per elapsed millisecond.
 */
package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Updates the user about extraction progress
 */
public class ExtractProgressHandler {

    /**
     * Static, so every handler instance in the JVM shares this one lock, not just this object.
     */
    private static final Object LOCK = new Object();
    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.action.ExtractProgressHandler");
    /**
     * With more than this many files in total, the first 100 extracted files still show the
     * "calculating" message; with 100 or fewer in total, only the first file does.
     */
    private static final int FILE_COUNT_THRESHOLD = 100;
    public final int totalFiles;
    private final long totalSize;
    /**
     * Running byte total across all tracked archives; it goes down again when an archive is
     * removed.
     */
    private long extractedSize = 0l;
    private final InstallListener callback;
    private int extractedFiles = 0;
    /**
     * -1 means nothing has been reported yet; the first addExtracted call sets it, and the time
     * estimate measures from it.
     */
    private long startTime = -1;
    private final InstallConsts.ProgressStep installState;
    /**
     * Per-archive shares of the totals, so a failed or retried archive can be taken back out.
     */
    private Map<Integer, ArchiveProgress> archiveProgressMap;

    public ExtractProgressHandler(int totalFiles, long addedArchivesSize, InstallListener callback,
            InstallConsts.ProgressStep state) {
        this.totalFiles = totalFiles;
        this.callback = callback;
        this.totalSize = addedArchivesSize;
        this.installState = state;
        archiveProgressMap = new HashMap<>();

        // Reports zero percent, with every file still remaining, before anything has been
        // extracted.
        callback.logMessage(getState(), totalFiles, StaticLanguageBundleKey.EXTRACTING_ARCHIVES_CALCULATING, totalFiles, new Object[] { 0 });
    }

    /**
     * Removes the archive from the progress list.
     * 
     * @param archiveFile
     */
    public void completeArchive(Integer archiveFile) {
        removeArchive(archiveFile);
    }

    /**
     * Subtracts the archive's recorded files and bytes from the totals and drops its entry; an
     * unknown index changes nothing, so a second call for the same archive is harmless.
     */
    public void removeArchive(Integer archiveFile) {
        synchronized (LOCK) {
            ArchiveProgress ap = archiveProgressMap.remove(archiveFile);
            if (ap != null) {
                extractedSize -= ap.size;
                extractedFiles -= ap.count;
            }
        }
    }

    /**
     * Counts the archive as a single file of the given size.
     */
    public void addArchiveSize(Integer archiveFile, long archiveSize) {
        addExtracted(archiveFile, 1, archiveSize);
    }

    /**
     * Adds extracted files and size for the given archive and reports the progress.
     * 
     * @param archiveFile
     * @param addedFiles
     * @param addedSize
     */
    protected void addExtracted(Integer archiveFile, int addedFiles, long addedSize) {

        // The map and totals are updated and the message is chosen under the shared lock, so
        // concurrent callers see matching counts.
        synchronized (LOCK) {
            ArchiveProgress progress = archiveProgressMap.get(archiveFile);
            if (progress == null) {
                progress = new ArchiveProgress(addedFiles, addedSize);
                archiveProgressMap.put(archiveFile, progress);
            } else {
                // archive already tracked: accumulate
                progress.size += addedSize;
                progress.count += addedFiles;
            }
            extractedSize += addedSize;
            extractedFiles += addedFiles;
            logger.debug("number of files to extract:" + totalFiles + " number of files extracted: " + extractedFiles);

            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }

            // keep showing the "calculating" message until enough files are extracted
            int threshold = (totalFiles > FILE_COUNT_THRESHOLD) ? FILE_COUNT_THRESHOLD : 1;
            // Example: with 500 total files the threshold is 100, so reports 1 to 100 show
            // "calculating"; with 40 files the threshold is 1, so only the first report does.
            if (extractedFiles <= threshold) {
                // Computed as a float and then truncated: 37 of 500 files gives 7.4, shown as 7.
                float progress2 = (float) extractedFiles / (float) totalFiles * 100;
                callback.logMessage(getState(), totalFiles, StaticLanguageBundleKey.EXTRACTING_ARCHIVES_CALCULATING, totalFiles - extractedFiles,
                        new Object[] { (int) progress2 });
            } else {
                TextTimeVersionUtils.Duration remaining = estimateRemainingTime();
                Object remainingTimeParameter = null;
                float progress2 = (float) extractedFiles / (float) totalFiles * 100;
                Object[] args = new Object[] { (int) progress2, remaining.toLocalizedString() };
                LanguageBundleKey toDisplay = StaticLanguageBundleKey.EXTRACTING_ARCHIVES;
                // When both hours and minutes are zero, the key for less than a minute left is
                // used instead.
                if (remaining.getHours() == 0 && remaining.getMinutes() == 0) {
                    // less than a minute remaining
                    toDisplay = StaticLanguageBundleKey.EXTRACTING_ARCHIVES_MS_TO_FINISH;
                }
                callback.logMessage(getState(), totalFiles, toDisplay, totalFiles - extractedFiles, args);
            }

        }
    }

    private TextTimeVersionUtils.Duration estimateRemainingTime() {

        // Remaining bytes times elapsed time, divided by bytes done. Example: 200 of 1000 MB done
        // in 60 s gives 800 * 60000 / 200 = 240000 ms, which is four minutes.
        long timeSoFar = System.currentTimeMillis() - startTime;
        logger.trace("TOTAL_NUM_OF_FILES_TO_EXTRACT: " + totalFiles + " totalNumOfFilesExtracted: " + extractedFiles + " remaining: "
                + (totalFiles - extractedFiles));
        long toCompleteInMilis = (totalSize - extractedSize) * (timeSoFar);
        // With no bytes counted yet, the division is skipped and the raw product is converted.
        if (extractedSize != 0) {
            toCompleteInMilis = toCompleteInMilis / extractedSize;
        }
        TextTimeVersionUtils.Duration duration = TextTimeVersionUtils.toDuration(toCompleteInMilis);
        logger.trace("Remaining time: " + duration);
        return duration;
    }

    public InstallListener getCallback() {
        return callback;
    }

    /**
     * Re-sends a "calculating" message with the number of files extracted so far, but only once at
     * least one file has been counted.
     */
    public void refreshProgress() {
        if (extractedFiles > 0) {
            callback.logMessage(getState(), totalFiles, StaticLanguageBundleKey.EXTRACTING_ARCHIVES_CALCULATING, extractedFiles, new Object[] { 0 });
        }
    }

    private InstallConsts.ProgressStep getState() {
        return installState;
    }

    /**
     * Internal storage for archive progress
     *
     */
    private static class ArchiveProgress {

        /**
         * Bytes and file count gathered so far for one archive index.
         */
        private long size;
        private int count;

        ArchiveProgress(int count, long size) {
            this.count = count;
            this.size = size;
        }

    }

}
