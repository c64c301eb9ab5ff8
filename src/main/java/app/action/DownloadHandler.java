/*
 * Downloads one archive per instance through a Downloader and retries failed transfers, while
 * static fields shared by all instances drive one combined progress display. The constructor picks
 * up the shared proxy callback, builds the Downloader with this handler as its ProgressListener,
 * and starts the single shared watchdog thread. runDownload sets up the shared start time and
 * total size the first time it runs, then calls downloadWithRetries and updates the shared
 * success, failure and resource-sample counters. onProgress adds bytes to the shared downloaded
 * total and calls reportProgress, which estimates speed and remaining time and sends a localized
 * message to the InstallListener. The watchdog calls reportProgress itself when no report was sent
 * during its last period.
 */
package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.net.Callback;
import app.net.Downloader;
import app.net.FileTransferException;
import app.net.HttpException2;
import app.net.InstallerException;
import app.net.NetworkTransferException;
import app.net.ProgressListener;
import app.net.ServerException;
import app.net.TransferInterruptedException;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;

import org.slf4j.Logger;

public class DownloadHandler extends ExtractAction implements ProgressListener {

    private static final Logger logger = LogUtils
	    .getLogger("com.ellarel.installer.action.DownloadJavaWay");
    private static final long serialVersionUID = 1L;
    private static final DecimalFormat sizeFormat = new DecimalFormat(
	    "###.00");
    /**
     * -1 until the first runDownload sets it; elapsed time in reportProgress and calculateSpeed is
     * measured from this instant.
     */
    private static long startTime = -1;
    private static final Object progressLock = new Object();
    private static final Object proxyLock = new Object();
    private static final Object errorLock = new Object();
    private static final Object speedLock = new Object();
    /**
     * -1 means not yet set, and while it is -1 the watchdog loop keeps running.
     */
    private static volatile Long totalSize = -1L;
    private static volatile FileUtilities.FileSize totalSizeFormatted;
    /**
     * Running byte total from every instance's onProgress, not just this one's.
     */
    private static volatile Long downloadedSize = 0L;
    private static volatile Long completedSize = 0L;
    /**
     * Position of the last speed sample; the time is milliseconds elapsed since startTime, not
     * wall-clock time.
     */
    private static volatile Long lastSampleSize = 0L;
    private static volatile Long lastSampleTime = 0L;
    /**
     * A new speed sample is taken at most once per 2000 ms, and each new sample is weighted 0.8
     * against 0.2 for the previous estimate.
     */
    private static final Long SAMPLE_PERIOD_MS = 2000L;
    private static final double SMOOTHING_FACTOR = 0.8;
    private static volatile int downloadCount = 0;
    private static volatile int retryCount = 0;
    private static volatile int failCount = 0;
    private static volatile Long memorySum = 0L;
    private static volatile Long cpuSum = 0L;
    /**
     * Per-instance expected size, added to completedSize only after a fresh successful download.
     */
    private long archiveSize = 0L;
    private static volatile int sampleCount = 0;
    private static final int MAX_RETRIES = 3;
    private static int attemptLimit = -1;
    /**
     * Last smoothed speed in bytes per second; 0 means no estimate yet.
     */
    private static volatile long estimatedSpeed = 0;

    /**
     * The first four onProgress callbacks after reset only add bytes, and reporting starts with
     * the fifth.
     */
    private static int progressUpdateCount = 0;
    private static final int WATCHDOG_PERIOD_MS = 2 * 1000;
    private static Thread watchDog;
    private static Callback proxy;
    /**
     * Set when reportProgress sends a message and cleared by the watchdog each period, so the
     * watchdog reports only during quiet periods.
     */
    private static volatile boolean progressReported = false;

    private Downloader downloader;

    public DownloadHandler(final InstallListener installListener,
	    Parameter... parameters) {
	super(ActionType.Download, installListener, parameters);

	// The proxy comes from the first constructor whose parameters contain I_PROXY, and later
	// instances keep that value.
	synchronized (proxyLock) {
	    if (proxy == null) {
		for (Parameter p : parameters) {
		    if (p.getName().equals("I_PROXY")) {
			proxy = (Callback) p.getValue();
			break;
		    }
		}
	    }
	}

	URL url = ((URL) getParameter("ARCHIVE_FILE"));
	File file = (File) getParameter("DEST_PATH");
	archiveSize = (Long) getParameter("ARCHIVE_SIZE");
	try {
	    // Passing this as the listener is what routes transfer progress into onProgress.
	    downloader = new Downloader(url,
		    (String) getParameter("MD5SUM"),
		    archiveSize, file, this);
	} catch (InstallerException e) {
	}
	synchronized (progressLock) {
	    // Only one watchdog exists for all instances; it is created under progressLock so
	    // concurrent constructors cannot start two.
	    if (watchDog == null) {
		watchDog = new Thread("DOWNLOAD_PROGRESS_WATCH_DOG") {
		    @Override
		    public void run() {
			// Runs until the shared downloaded bytes reach the total, or for as long as the total
			// is still -1; an interrupt only cuts the sleep short, and this condition decides when
			// the loop ends.
			while (downloadedSize < totalSize
				|| (totalSize == -1)) {
			    try {
				sleep(WATCHDOG_PERIOD_MS);
			    } catch (InterruptedException ie) {
			    }
			    synchronized (progressLock) {
				// Passing true makes reportProgress recompute the speed through calculateSpeed
				// instead of reusing the cached estimate.
				if (!progressReported) {
				    reportProgress(true/* watch dog */);
				}
			    }
			    synchronized (progressLock) {
				progressReported = false;
			    }
			}
		    }
		};
		watchDog.start();
	    }
	}
    }

    /**
     * Integer average over successful fresh downloads; returns 0 when none were sampled.
     */
    public static long getAverageMemoryUsage() {
	if (sampleCount > 0) {
	    return memorySum / sampleCount;
	}
	return 0;
    }

    public static long getAverageCpuUsage() {
	if (sampleCount > 0) {
	    return cpuSum / sampleCount;
	}
	return 0;
    }

    public static long getDownloadedSize() {
	return downloadedSize;
    }

    public static long getCompletedSize() {
	return completedSize;
    }

    public static int getDownloadCount() {
	return downloadCount;
    }

    public static int getRetryCount() {
	return retryCount;
    }

    public static int getFailCount() {
	return failCount;
    }

    private void recordRetry() {
	synchronized (errorLock) {
	    retryCount++;
	}
    }

    /**
     * Clears the shared totals so the next runDownload reads the total size again; startTime,
     * retryCount and the last speed-sample fields are not changed here.
     */
    public static void reset() {
	totalSize = -1L;
	totalSizeFormatted = null;
	downloadedSize = 0L;
	completedSize = 0L;
	downloadCount = 0;
	failCount = 0;
	attemptLimit = -1;
	estimatedSpeed = 0;
	progressReported = false;
	progressUpdateCount = 0;
	memorySum = 0L;
	cpuSum = 0L;
	sampleCount = 0;
    }

    public void setPaused(boolean pause) {
	downloader.setPaused(pause);
    }

    public void setStopped(boolean stop) {
	downloader.setCancelled(stop);
    }

    /**
     * Chooses one of three cases: done (downloaded bytes at or above the total with no failures),
     * calculating (no bytes yet), or in progress with size, remaining time and speed. Both callers
     * hold progressLock.
     */
    private void reportProgress(boolean fromWatchDog) {
	boolean done = false;
	boolean calculatingTimeOrSpeed = false;
	Object[] messageArguments = null;
	LanguageBundleKey message = null;
	done = downloadedSize >= totalSize && failCount == 0;
	calculatingTimeOrSpeed = downloadedSize == 0;
	TextTimeVersionUtils.Duration downloadDuration = estimateRemainingTime(0);
	long downloadTimeSoFar = System.currentTimeMillis() - startTime;
	logger.trace("total download size: " + downloadedSize
		+ ", Elapsed time: " + downloadTimeSoFar + " MilliSec");
	if (!(done) && !calculatingTimeOrSpeed) {
	    FileUtilities.FileSize fileSize = FileUtilities.toReadableSize(downloadedSize);
	    logger.trace("download " + fileSize + " in " + downloadDuration);
	    String speedInBytes = "...";
	    String downloadedFormated;
	    long speed = 0;
	    // Speed is computed only once some time has elapsed; a watchdog call or the lack of an
	    // estimate forces calculateSpeed, otherwise the cached estimate is used.
	    if (downloadTimeSoFar != 0) {
		speed = (estimatedSpeed == 0 || (fromWatchDog)) ? calculateSpeed(
			downloadedSize, downloadTimeSoFar) : estimatedSpeed;
		FileUtilities.FileSize bytesPerSec = FileUtilities.toReadableSize(speed);
		// The size is cut to an int before display, so a speed of 2.7 in its unit shows as "2".
		speedInBytes = ((int) bytesPerSec.getSize()) + " "
			+ bytesPerSec.getUnit().name();
		downloadDuration = estimateRemainingTime(speed);
	    }

	    downloadedFormated = sizeFormat.format(fileSize.getSize())
		    + " "
		    + LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(fileSize
			    .getUnit().name()), true)
		    + " / "
		    + sizeFormat.format(totalSizeFormatted.getSize())
		    + " "
		    + LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(
			    totalSizeFormatted.getUnit().name()), true);
	    // A different message key is used when the padded remaining time is under a minute.
	    message = downloadDuration.isUnderMinute() ? StaticLanguageBundleKey.DOWNLOADING_FILES_MS_TO_FINISH
		    : StaticLanguageBundleKey.DOWNLOADING_FILES;
	    messageArguments = new Object[] {
		    downloadedFormated,
		    downloadDuration.toLocalizedString(),
		    speedInBytes // speed as a string (eg. 999 MB)
	    };
	} else if (calculatingTimeOrSpeed) {
	    messageArguments = new Object[] { LocaleManager.getLocalizedString(
		    StaticLanguageBundleKey.CALCULATING, true) };
	    message = StaticLanguageBundleKey.DOWNLOADING_FILES_CALCULATING;
	} else if (done) {
	    TextTimeVersionUtils.Duration downloadTime = TextTimeVersionUtils.toDuration(downloadTimeSoFar);
	    message = StaticLanguageBundleKey.DONE_DOWNLOADING_FILES;
	    messageArguments = new Object[] { downloadTime.toLocalizedString() };
	    // Wakes the watchdog early once everything is downloaded, so its loop condition can end
	    // it.
	    synchronized (progressLock) {
		if (!(watchDog == null) && watchDog.isAlive()) {
		    watchDog.interrupt();
		}
	    }
	}
	// convert from Bytes to KiloBytes rounding down
	int totalSizeInKB = (int) (totalSize / 1024);
	int progressValueInKB = -1;
	// The progress value is the remaining amount, not the amount done. For example, a 5 MiB total
	// is 5120 KB, and after 2 MiB it is 5120 - 2048 = 3072; for a total under 1 KB, bytes are used
	// instead, so 500 total with 200 done gives 500 and 300.
	if (totalSizeInKB == 0) {
	    totalSizeInKB = totalSize.intValue();
	    progressValueInKB = totalSizeInKB - downloadedSize.intValue();
	} else {
	    progressValueInKB = totalSizeInKB - (int) (downloadedSize / 1024);
	}
	// When the total is still -1, -1/1024 is 0 in Java, so the byte branch gives -1 and a negative
	// value; both are clamped to 1 and 0.
	if (totalSizeInKB <= 0 && progressValueInKB < 0) {
	    totalSizeInKB = 1; // small file !
	    progressValueInKB = 0;
	}
	// The listener is called only while not done; the flag set here makes the watchdog skip its
	// next report.
	if (!(done)) {
	    installListener.logMessage(InstallConsts.ProgressStep.Download, totalSizeInKB,
		    message, done ? 0 : progressValueInKB, messageArguments);
	    progressReported = true;
	}
    }

    /**
     * Example: the last sample was 1,000,000 bytes at 4000 ms and now there are 3,000,000 at 6000
     * ms, giving 2,000,000*1000/2000 = 1,000,000 B/s; blended with a previous estimate of 500,000
     * this gives 800,000 + 100,000 = 900,000. Within 2000 ms of the last sample, the cached
     * estimate is returned unchanged.
     */
    private long calculateSpeed(long downloadedSize, long milliSecElapsed) {
	long speed = 0;
	synchronized (speedLock) {
	    long millisFromLastSample = milliSecElapsed - lastSampleTime;
	    if (estimatedSpeed != 0
		    && millisFromLastSample < SAMPLE_PERIOD_MS) {
		speed = estimatedSpeed;
	    } else {
		if (lastSampleSize < downloadedSize) // while we are
		// downloading...
		{
		    long downloadedFromLastSampleSize = downloadedSize
			    - lastSampleSize;
		    if (millisFromLastSample > 0) {
			long currentSampleSpeed = (downloadedFromLastSampleSize * 1000)
				/ millisFromLastSample;
			// The first real sample has no earlier estimate to blend with, so the raw rate is
			// used.
			if (lastSampleSize == 0) {
			    speed = currentSampleSpeed;
			} else {
			    long smoothCurrentSpeed = (long) (currentSampleSpeed * SMOOTHING_FACTOR);
			    double smoothEstimatedSpeed = estimatedSpeed * (1.0 - SMOOTHING_FACTOR);
			    speed = (long) (smoothCurrentSpeed + smoothEstimatedSpeed);
			}
			estimatedSpeed = speed;
		    }
		} else {
		    // With no new bytes, the previous estimate is kept, but the sample point below still
		    // moves forward.
		    speed = estimatedSpeed;
		}
		lastSampleSize = downloadedSize;
		lastSampleTime = milliSecElapsed;
	    }
	}
	return speed;
    }

    /**
     * remainingSize / speed is long division done before padding. For example, 10,000,000 bytes at
     * 900,000 B/s gives 11 s, padded by 20% to 13.2 s, which is 13200 ms. A speed of 0 gives a
     * zero duration.
     */
    private TextTimeVersionUtils.Duration estimateRemainingTime(long speed/*by Bytes per Sec*/) {
	double estimatedRemainingTimeSec = 0;
	final long remainingSize = totalSize - downloadedSize;
	logger.trace("totalDownloadSize: " + totalSize + " downloadedSize: "
		+ downloadedSize + " remaining: " + remainingSize);
	if (speed > 0) {
	    estimatedRemainingTimeSec = remainingSize / speed;
	}
	logger.trace("Remaining: " + estimatedRemainingTimeSec + "seconds");
	estimatedRemainingTimeSec = estimatedRemainingTimeSec * 1.2; // Add
	// 20%
	// more
	// to
	// remaining
	// time
	logger.trace("Remaining(padded): " + estimatedRemainingTimeSec
		+ "seconds");
	return TextTimeVersionUtils.toDuration((long) (estimatedRemainingTimeSec * 1000));
    }

    /**
     * Each caught failure uses up one attempt and one shared retry count; the loop stops on
     * success, after MAX_RETRIES failures, or on cancel. The message is "OK", the last cause's
     * message, or "Error" when no attempt failed with a cause, for example when cancelled before
     * the first attempt.
     */
    private ExtractResult downloadWithRetries() {
	Throwable cause = null;
	boolean res = false;
	int attempts = 0;
	while (!res && attempts < MAX_RETRIES && !(downloader.getCancelled())) {
	    cause = null;
	    try {
		res = downloader.download();
	    } catch (TransferInterruptedException e) {
		logger.debug(e.getMessage());
		res = false;
		cause = e;
		attempts++;
		recordRetry();
	    } catch (HttpException2 | NetworkTransferException | ServerException e) {
		logger.debug(e.getMessage());
		res = false;
		cause = e;
		synchronized (proxyLock) {
		    // HTTP, network and server failures also call confirmAction on the installer instance
		    // before the next attempt, serialized under proxyLock.
		    InstallerFactory.getInstance(null).confirmAction(true, false);
		    attempts++;
		    recordRetry();
		}
	    } catch (FileTransferException e) {
		logger.debug(e.getMessage());
		res = false;
		cause = e;
		attempts++;
		recordRetry();
	    } catch (InstallerException e) {
		logger.debug(e.getMessage());
		res = false;
		cause = e;
		attempts++;
		recordRetry();
	    }
	}
	return new ExtractResult(res, res ? "OK" : (cause != null ? cause
		.getMessage() : "Error"), cause);
    }

    public ExtractResult runDownload() throws Exception {
	// When runDownload() is invoked multiple times, if totalSize is -1,
	// then, it has not been initialized.
	synchronized (progressLock) {
	    if (startTime == -1) {
		startTime = System.currentTimeMillis();
	    }
	    InstallerBaseAPI fact = InstallerFactory.getInstance(null);
	    if (totalSize == -1) {
		// The shared total is taken from fact.getFreeSpace() once, and later calls keep it until
		// reset.
		totalSize = fact.getFreeSpace();
		totalSizeFormatted = FileUtilities.toReadableSize(totalSize);
	    }
	    if (attemptLimit == -1) {
		attemptLimit = fact.getMaxPathLength();
	    }
	}
	ExtractResult extractResult = downloadWithRetries();
	String msg = null;
	if (!(extractResult.isSuccess())) {
	    msg = "There was an error downloading file: "
		    + downloader.getUrl() + " error was: "
		    + extractResult.getMessage();
	} else {
	    // An archive already present and reported OK is logged, but does not count as a download
	    // and takes no resource sample.
	    if (downloader.getAlreadyDownloaded()) {
		msg = "No need to download file: "
			+ downloader.getUrl()
			+ " (previously downloaded and OK!)";
	    } else {
		msg = "Downloaded file: "
			+ downloader.getUrl()
			+ " size: "
			+ downloader.getContentLength()
			+ " in: "
			+ TextTimeVersionUtils.toDuration(downloader.getElapsedMillis())
			+ (RuntimeUtilities.LINE_SEPARATOR)
			+ "Memory usage -- Used memory: "
			+ RuntimeUtilities.getUsedMemoryMb()
			+ " MB. Total memory: "
			+ RuntimeUtilities.getTotalMemoryMb()
			+ " MB"
			+ (RuntimeUtilities.LINE_SEPARATOR)
			+ "Recent cpu usage for the system: "
			+ RuntimeUtilities.getSystemCpuLoadPercent() + "%";

		// CPU and memory are read again here, so the summed values can differ from the ones just
		// written into the log message.
		synchronized (progressLock) {
		    sampleCount++;
		    cpuSum += RuntimeUtilities.getSystemCpuLoadPercent();
		    memorySum += RuntimeUtilities.getUsedMemoryMb();
		}
	    }
	}
	if (extractResult.isSuccess()) {
	    if (!(downloader.getAlreadyDownloaded())) {
		synchronized (progressLock) {
		    downloadCount++;
		    completedSize += archiveSize;
		}
	    }
	    logger.debug(msg);
	} else {
	    synchronized (progressLock) {
		failCount++;
	    }
	    logger.error(msg);
	}
	return extractResult;
    }

    // ProgressListener
    @Override
    public void onProgress(long addedSizeInBytes, boolean completed) {
	// Bytes are added before the update-count check, so the first four updates still count toward
	// the total.
	synchronized (progressLock) {
	    downloadedSize += addedSizeInBytes;
	    if (progressUpdateCount < 4) {
		progressUpdateCount++;
		return;
	    }
	    reportProgress(false/* Progress */);
	}
    }

    @Override
    public ExtractResult call() throws Exception {
	return runDownload();
    }

    @Override
    public String toString() {
	return super.toString();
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
}
