/*
 * Runs one archive extraction as a task. It reads the archive file, destination and password from
 * its parameters, waits until no other task is extracting the same file, calls swigExtractor, and
 * reports the result to a shared ExtractProgressHandler. A failed extraction is retried after a
 * pause; the archive's progress is taken out first so it is not counted twice. A successful run
 * adds the archive's file count and size to the handler, while failures and exceptions remove the
 * archive. Class-wide counters add CPU and memory readings after each run so that averages can be
 * queried.
 */
package app.action;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.swig.SwigExtractor;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * An action to extract an archive.
 */
public class ExtractTask extends ExtractAction {

    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.action.ExtractAction");
    private static final long serialVersionUID = -9041453141836518098L;
    private boolean canceled = false;
    /**
     * Static sums and a run count shared by all tasks; they are updated together under the class
     * lock after each extraction and read by the average getters.
     */
    private static volatile Long totalMemoryUsed = Long.valueOf(0);
    private static volatile Long totalCpuUsed = Long.valueOf(0);
    private static volatile int extractionCount = 0;
    /**
     * Failed attempts of this task; extractWithRetry compares it with MAX_RETRIES.
     */
    private int retryCount = 0;
    private static final int MAX_RETRIES = 3;
    /**
     * Archive files that any task is extracting right now; guarded by the list's own monitor, it
     * makes a second task for the same file wait.
     */
    static final List<File> activeArchives = new ArrayList<File>();

    private Integer archiveIndex;
    private final ExtractProgressHandler progressHandler; // for callback
    private final SwigExtractor swigExtractor;

    ExtractTask(ExtractProgressHandler progressHandler, Parameter[] params) {
        super(ActionType.ExtractArchive, progressHandler.getCallback(), params);
        this.progressHandler = progressHandler;
        // Takes the archive index from the ARCHIVE_INDEX parameter, whose value must be a String;
        // if the parameter is missing, the index stays null.
        for (Parameter param : params) {
            if (param.getName().equals("ARCHIVE_INDEX")) {
                archiveIndex = Integer.parseInt((String) param.getValue());
                break;
            }
        }
        // Clears any progress already recorded under this index, so a task created again for the
        // same archive starts from zero.
        progressHandler.completeArchive(archiveIndex);

        swigExtractor = new SwigExtractor();
    }

    public static long getAverageMemoryUsage() {

        // Integer division, and 0 before any extraction has finished: 300 MB summed over 4 runs
        // gives 75.
        if (extractionCount > 0) {
            return totalMemoryUsed / extractionCount;
        }
        return 0;
    }

    public static long getAverageCpuUsage() {

        if (extractionCount > 0) {
            return totalCpuUsed / extractionCount;
        }
        return 0;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public ExtractResult extract() throws Exception {

        // A task canceled before it starts returns a result built with true and "Canceled!" and
        // never touches the archive.
        if (canceled) {
            return new ExtractResult(true, "Canceled!");
        }

        File archiveFile = (File) getParameter("ARCHIVE_FILE");
        File destPath = (File) getParameter("DEST_PATH");
        String passwd = (String) getParameter("ARCHIVE_PASSWD");

        // Returns before the try block, so the finally block that releases activeArchives is not
        // involved.
        if (!archiveFile.exists()) {
            return new ExtractResult(false, archiveFile + " does not exist.");
        }

        try {
            logger.debug("Start extraction for file: " + archiveFile + ", to: " + destPath);
            long startTime = System.currentTimeMillis();

            // don't prepare a parallel extraction for the same file.
            synchronized (activeArchives) {
                // Waits while another task holds the same file, compared by File path equality;
                // the 10-second timeout only re-checks, and notifyAll in the finally block wakes
                // waiters sooner.
                while (activeArchives.contains(archiveFile)) {
                    logger.trace(Thread.currentThread().getName() + ", waiting to extract: " + archiveFile);
                    activeArchives.wait(10000);
                }
                activeArchives.add(archiveFile);
            }

            // do the actual extraction
            ExtractResult result = extractWithRetry(archiveFile, passwd, destPath);
            // A cancel during extraction discards the result; the finally block still releases the
            // file.
            if (canceled) {
                return new ExtractResult(true, "Canceled!");
            }

            long endTime = System.currentTimeMillis();
            String msg = (result.isSuccess() ? "Extracted file: " : "Failed to extract: ") + archiveFile + ", to: " + destPath + ", in "
                    + (endTime - startTime) + " mili-sec" + RuntimeUtilities.LINE_SEPARATOR
                    + "Memory usage -- Used memory: " + RuntimeUtilities.getUsedMemoryMb() + " MB. Total memory: "
                    + RuntimeUtilities.getTotalMemoryMb() + " MB" + RuntimeUtilities.LINE_SEPARATOR
                    + "Recent cpu usage for system: " + RuntimeUtilities.getSystemCpuLoadPercent() + "%";
            logger.debug(msg);

            // Readings are taken after this run and added under the class monitor; they are
            // system-wide values, not this task's own usage.
            synchronized (ExtractTask.class) {
                extractionCount++;
                totalCpuUsed += RuntimeUtilities.getSystemCpuLoadPercent();
                totalMemoryUsed += RuntimeUtilities.getUsedMemoryMb();
            }

            // On success, the archive's file count and size are taken from parameters, which must
            // be an Integer and a Long because they are cast and unboxed.
            if (result.isSuccess()) {
                result.setArchiveIndex(archiveIndex + ""); // the "" allows to ensure this is a string and not an int
                // callback to increase progress
                progressHandler.addExtracted(archiveIndex, (int) getParameter("NUM_OF_FILES_IN_ARCHIVE"), (long) getParameter("ARCHIVE_SIZE"));
            } else {
                // need to get it out of the list if failed to prevent counting
                // it twice
                progressHandler.removeArchive(archiveIndex);
            }
            return result;

        } catch (Exception e) {
            String message = "Exception while extracting file:" + archiveFile;
            logger.debug(message, e);
            // need to get it out of the list if failed to prevent counting it
            // twice
            progressHandler.removeArchive(archiveIndex);
            return new ExtractResult(false, message, e);
        } finally {
            // Runs whenever the try block was entered, so the file is released and waiting tasks
            // are woken even after an exception or a cancel.
            synchronized (activeArchives) {
                activeArchives.remove(archiveFile);
                activeArchives.notifyAll();
            }
        }

    }

    /**
     * Extracts the archive, retrying up to MAX_RETRIES times when the extraction fails.
     * 
     * @param archiveFile
     * @param password
     * @param destPath
     * @return
     * @throws Exception
     */
    private ExtractResult extractWithRetry(File archiveFile, String password, File destPath) throws Exception {

        if (canceled) {
            return new ExtractResult(true, "Canceled!");
        }
        try {

            if (!archiveFile.exists()) {
                String msg = "could not find archive: " + archiveFile;
                logger.error(msg);
                return new ExtractResult(false, msg);
            }

            // use the canonical file when it exists
            try {
                // Uses the canonical path when it resolves to an existing file; any failure here
                // is ignored and the given path is kept.
                File canonicalFile = archiveFile.getCanonicalFile();
                if (canonicalFile.exists()) {
                    archiveFile = canonicalFile;
                }
            } catch (Throwable e) {
                // ignore any exception
            }

            long startTime = System.currentTimeMillis();
            // A null password reaches the extractor as an empty string.
            if (password == null) {
                password = "";
            }

            // Normalizing removes "." and ".." segments before the absolute path is handed to the
            // extractor.
            Path fullNormalizedPath = archiveFile.toPath().normalize();
            File archiveToExtract = fullNormalizedPath.toFile();

            int result = swigExtractor.extractArchive(archiveToExtract.getAbsolutePath(), destPath.getAbsolutePath(), password);
            long endTime = System.currentTimeMillis();
            // Return code 0 means success; any other code is a failure, and its text comes from
            // swigExtractor.getErrorMessage().
            boolean status = (result == 0);

            String msg = "Extracted archive: " + archiveFile + " to: " + destPath + ", result: " + result + " elapsed time: "
                    + (endTime - startTime) + " mili-Sec";

            if(!status) {
                msg = swigExtractor.getErrorMessage();
                InstallerBaseAPI api = InstallerFactory.getInstance(null);
                // specific message for result code -7
                if (result == -7) {
                    // For code -7, if the selected install directory has less than 1024 bytes
                    // free, the message becomes an insufficient-space text; otherwise a localized
                    // list of possible reasons is appended.
                    if (new File(api.getSelectedInstallDir()).getFreeSpace() < 1024L) {
                        msg = com.ellarel.installer.data.LocaleManager
                                .getLocalizedString(com.ellarel.installer.data.StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE, true, api.getSelectedInstallDir());
                    } else {
                        msg += com.ellarel.installer.data.LocaleManager
                                .getLocalizedString(com.ellarel.installer.data.StaticLanguageBundleKey.EXTRACT_POSSIBLE_REASONS, true);
                    }

                }
            }

            ExtractResult results = new ExtractResult(status, msg);
            if (status) {
                // extracted file okay
                return results;
            } else {
                // The field counts failures across the recursive calls of this task: starting from
                // 0 with MAX_RETRIES at 3, the extractor runs at most four times, with a 30-second
                // wait between attempts.
                retryCount++;
                if (retryCount <= MAX_RETRIES) {
                    logger.debug("Extraction of " + archiveFile + " in " + destPath + " failed.  Result: " + result + ", retry " + retryCount);
                    try {
                        Thread.sleep(30000); // wait 30 seconds before retrying
                    } catch (InterruptedException e) {
                    }

                    // remove it from the progress list before re-attempting
                    progressHandler.completeArchive(archiveIndex);

                    // re-attempt extraction
                    return extractWithRetry(archiveFile, password, destPath);
                } else {
                    // we hit the max
                    logger.debug("Extraction of " + archiveFile + " in " + destPath + " failed too many times, aborting...");
                    return results;
                }

            }
        } catch (Throwable e) {
            // Any Throwable, including Errors, is rethrown as a checked Exception with the
            // original as its cause; extract() catches it and turns it into a failed result.
            throw new Exception("Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * These overrides only delegate to ExtractAction.
     */
    @Override
    public Object getParameter(String name) {
        return super.getParameter(name);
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
        // Running the task simply means running extract().
        return extract();
    }

}
