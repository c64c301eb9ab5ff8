/*
 * Downloads a list of archives in parallel, one DownloadHandler per parameter set, on a fork-join
 * pool sized to the core count. execute builds the handlers and submits them all, then waits on
 * the futures in submission order. The first failed result or execution error cancels whatever is
 * still running. Afterwards it logs elapsed time, total bytes and resource averages from
 * DownloadHandler's static counters, and stores timing and counts on the installer API. cancel
 * uses the same handler list, futures and pool, so it relies on execute having assigned them.
 */
package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The DownloadTask is using native Java way of downloading
 * archives, one DownloadHandler per archive.
 */
public class DownloadTask extends ActionHandler {
    private static final Logger log = LogUtils.getLogger(
            "com.ellarel.installer.action.DownloadTask");

    private List<DownloadHandler> downloads = new ArrayList<>();

    private ForkJoinPool pool;

    /**
     * Futures of the latest execute, which cancel also walks.
     */
    private List<Future<ExtractResult>> futures = new LinkedList<>();

    /**
     * The DownloadHandler statistics are static and shared, so they are reset first so the totals
     * below cover only this run. A new pool is created on every call, sized by the core count.
     */
    public ExtractResult execute(List<Parameter[]> nparams, InstallListener installer) {
        DownloadHandler.reset();
        int nCores = RuntimeUtilities.getCoresCount();
        log.debug("Using " + nCores + " cores to download archives.");
        pool = new ForkJoinPool(nCores);
        downloads = new ArrayList<>();

        this.startTime = System.currentTimeMillis();

        for (Parameter[] nvp : nparams) {
            DownloadHandler download = new DownloadHandler(installer, nvp);
            downloads.add(download);
        }

        installer.logMessage(InstallConsts.ProgressStep.Download, downloads.size(),
                StaticLanguageBundleKey.DOWNLOADING_FILES_CALCULATING, downloads.size());
        log.debug("Total number of files to be downloaded is  " + downloads.size());

        futures.clear();

        for (DownloadHandler download : downloads) {
            futures.add(pool.submit(download));
        }

        boolean ok = true;
        Throwable ex = null;
        String estrErr = "There was an error downloading files.";
        try {

            for (Future<ExtractResult> future : futures) {
                try {
                    // Blocks until this download ends; since futures are awaited in order, a later
                    // failure is only seen after the earlier downloads finish.
                    ExtractResult res = future.get();

                    if (!res.isSuccess()) {
                        log.error("There was an error downloading files. ", res.getCause());

                        // The failing handler's message replaces the generic error text in the
                        // returned result.
                        estrErr = res.getMessage();
                        ok = false;

                        // cancel the rest
                        for (DownloadHandler download : downloads) {
                            download.setStopped(true);
                        }
                        for (Future<ExtractResult> future1 : futures)
                            if (pool != future && !future1.isDone()) {
                                future1.cancel(true);
                            }

                        pool.shutdownNow();
                        break;
                    }

                } catch (InterruptedException e) {
                    log.warn("InterruptedException", e);
                    ex = e;
                    ok = false;
                    // Restores the interrupt status that future.get cleared, so callers up the
                    // stack still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                } catch (java.util.concurrent.CancellationException e) {
                    // A cancelled download is not counted as a failure; waiting moves on to the
                    // next future.
                    log.debug("CancellationException. download is cancelled");
                } catch (ExecutionException e) {
                    ex = e;
                    ok = false;
                    log.error("ExecutionException", e);
                    for (Future<ExtractResult> future1 : futures)
                        if (pool != future && !future1.isDone()) {
                            future1.cancel(true);
                        }

                    // Orderly shutdown here instead of shutdownNow; unfinished futures were
                    // already cancelled with interruption above.
                    pool.shutdown();
                    break;
                }
            }
            // Reached after a full pass or a break; shutting down a pool that is already shut down
            // has no effect.
            pool.shutdown();
        } catch (java.util.concurrent.CancellationException e) {
            log.debug("CancellationException. download is cancelled");
        }

        this.endTime = System.currentTimeMillis();

        if (ok) {

            Object[] args = new Object[1];
            args[0] = getElapsedTime().toLocalizedString();

            installer.logMessageWithResult(InstallConsts.ProgressStep.Download,
                    InstallListener.CallbackResult.OK,
                    1,
                    StaticLanguageBundleKey.DONE_DOWNLOADING_FILES,
                    0,
                    args);

            // Binary units: 1536 bytes gives exp = floor(log 1536 / log 1024) = 1, prefix 'K', and
            // 1536 / 1024 prints "1.5 KiB"; below 1024 the raw count is used.
            int unit = 1024;
            long totalDownloadedBytes = DownloadHandler.getDownloadedSize();
            String totalDownloadedBytesString = "";
            if (totalDownloadedBytes < unit) {
                totalDownloadedBytesString = totalDownloadedBytes + " B";
            } else {
                int exp = (int) (Math.log(totalDownloadedBytes) / Math.log(unit));
                String pre = ("KMGTPE").charAt(exp - 1) + "iB";
                totalDownloadedBytesString = String.format("%.1f %s", totalDownloadedBytes / Math.pow(unit, exp), pre);
            }

            long dt = endTime - startTime;

            String tMsg = "";
            // For example, 125000 ms gives 2 min and 125 - 120 = 5 sec; under a minute only
            // seconds are shown.
            if (dt < 60000) {
                tMsg = String.format("%d sec", TimeUnit.MILLISECONDS.toSeconds(dt));
            } else {
                tMsg = String.format("%d min, %d sec"
                        , TimeUnit.MILLISECONDS.toMinutes(dt)
                        , TimeUnit.MILLISECONDS.toSeconds(dt)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dt))
                );
            }
            log.debug("Downloaded successfully " + DownloadHandler.getDownloadCount() + " archives representing " + totalDownloadedBytesString + " in " + tMsg);

            // Resource averages are logged only when a positive CPU average was recorded.
            if (DownloadHandler.getAverageCpuUsage() > 0) {
                log.debug("During download, the average memory usage for system is: " + DownloadHandler.getAverageMemoryUsage() + " MB." + " The average cpu usage for system is: " + DownloadHandler.getAverageCpuUsage() + "%");
            }

        } else {
            // getElapsedTime uses the endTime already set above, so the value is not stamped
            // again.
            log.error("Download failed. Download time is " + getElapsedTime().toString());
        }

        // Timing and download totals are stored on both success and failure; they are the metrics
        // InstallWorkflow.reportDownloadStatus posts. The total size to download is the one the
        // workflow stored with setFreeSpace.
        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        api.setInstallSize(startTime);
        api.setArchiveSize(endTime);
        api.setDiskSpaceNeeded(api.getFreeSpace());
        api.setSelectedCount(DownloadHandler.getDownloadCount());
        api.setPendingCount(DownloadHandler.getFailCount());
        api.setSkippedCount(DownloadHandler.getRetryCount());

        // ex stays null when the failure came from a result rather than an exception.
        ExtractResult ar = new ExtractResult(ok, ok ? "Download done" : estrErr, ex);

        return ar;
    }

    public void cancel() {

        // cancel the rest
        for (DownloadHandler download : downloads) {
            download.setStopped(true);
        }
        if (futures != null) {
            for (Future<ExtractResult> future1 : futures)
                if (!future1.isDone()) {
                    future1.cancel(true);
                }
        }
        // pool is only assigned in execute, so cancel expects execute to have started first.
        pool.shutdownNow();
    }

}
