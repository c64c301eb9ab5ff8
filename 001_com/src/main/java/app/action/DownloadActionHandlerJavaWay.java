package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallPaths;
import com.ellarel.installer.api.Installer;
import com.ellarel.installer.api.StatusTypes;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The DownloadActionHandlerJavaWay is using native Java way of downloading
 * archives.
 */
public class DownloadActionHandlerJavaWay extends ActionHandler {
    private static final Logger log = LogConfig.getLogger(
            "com.ellarel.installer.action.DownloadActionHandlerJavaWay");

    private List<DownloadAction> downloads = new ArrayList<>();

    private ForkJoinPool pool;

    private List<Future<ActionResult>> futures = new LinkedList<>();

    /**
     * The DownloadAction statistics are static and shared, so they are reset first so the totals
     * below cover only this run. A new pool is created on every call, sized by the download thread
     * count.
     */
    public ActionResult execute(List<NameValuePair[]> nparams, StatusTypes installer) {
        DownloadAction.resetStatistics();
        int nCores = Settings.getDownloadThreadCount();
        log.debug("Using " + nCores + " cores to download archives.");
        pool = new ForkJoinPool(nCores);
        downloads = new ArrayList<>();

        this.startTime = System.currentTimeMillis();

        for (NameValuePair[] nvp : nparams) {
            DownloadAction download = new DownloadAction(installer, nvp);
            downloads.add(download);
        }

        // installer is dereferenced without a null check here and in the success branch, so it
        // must be non-null.
        installer.startPhase(InstallConsts.InstallPhase.Download, downloads.size(),
                StaticLanguageBundleKey.DOWNLOADING_FILES_CALCULATING, downloads.size());
        log.debug("Total number of files to be downloaded is  " + downloads.size());

        // futures is a field that outlives a call. Clearing it keeps futures from an earlier run
        // from being awaited again.
        futures.clear();

        for (DownloadAction download : downloads) {
            futures.add(pool.submit(download));
        }

        boolean ok = true;
        Throwable ex = null;
        String estrErr = "There was an error downloading files.";
        try {

            for (Future<ActionResult> future : futures) {
                try {
                    ActionResult res = future.get();

                    // On the first unsuccessful result, every action is flagged cancelled,
                    // unfinished futures are cancelled, and shutdownNow interrupts running workers
                    // and drops queued tasks.
                    if (!res.isSuccess()) {
                        log.error("There was an error downloading files. ", res.getThrowable());

                        estrErr = res.getMessage();
                        ok = false;

                        // cancel the rest
                        for (DownloadAction download : downloads) {
                            download.setCancelled(true);
                        }
                        for (Future<ActionResult> future1 : futures)
                            if (pool != future && !future1.isDone()) {
                                future1.cancel(true);
                            }

                        pool.shutdownNow();
                        break;
                    }

                } catch (InterruptedException e) {
                    log.warn("InterruptedException", e);
                    break;
                } catch (java.util.concurrent.CancellationException e) {
                    log.debug("CancellationException. download is cancelled");
                } catch (ExecutionException e) {
                    ex = e;
                    ok = false;
                    log.error("ExecutionException", e);
                    for (Future<ActionResult> future1 : futures)
                        if (pool != future && !future1.isDone()) {
                            future1.cancel(true);
                        }

                    pool.shutdown();
                    break;
                }
            }
            // Lets running tasks finish without accepting new ones. A repeated shutdown has no
            // effect.
            pool.shutdown();
        } catch (java.util.concurrent.CancellationException e) {
            log.debug("CancellationException. download is cancelled");
        }

        this.endTime = System.currentTimeMillis();

        if (ok) {

            Object[] args = new Object[1];
            args[0] = getElapsedTime().format();

            installer.updatePhase(InstallConsts.InstallPhase.Download,
                    StatusTypes.Status.OK,
                    1,
                    StaticLanguageBundleKey.DONE_DOWNLOADING_FILES,
                    0,
                    args);

            // Binary units: exp is floor(log base 1024 of bytes). For example, 5242880 bytes gives
            // exp 2, which formats as "5.0 MiB".
            int unit = 1024;
            long totalDownloadedBytes = DownloadAction.getTotalDownloadedBytes();
            String totalDownloadedBytesString = "";
            if (totalDownloadedBytes < unit) {
                totalDownloadedBytesString = totalDownloadedBytes + " B";
            } else {
                int exp = (int) (Math.log(totalDownloadedBytes) / Math.log(unit));
                // exp is at least 1 here because bytes are at least 1024. Long.MAX_VALUE gives exp
                // 6, so charAt stays within "KMGTPE".
                String pre = ("KMGTPE").charAt(exp - 1) + "iB";
                totalDownloadedBytesString = String.format("%.1f %s", totalDownloadedBytes / Math.pow(unit, exp), pre);
            }

            long dt = endTime - startTime;

            String tMsg = "";
            // For example, dt = 125000 ms gives "2 min, 5 sec".
            if (dt < 60000) {
                tMsg = String.format("%d sec", TimeUnit.MILLISECONDS.toSeconds(dt));
            } else {
                tMsg = String.format("%d min, %d sec"
                        , TimeUnit.MILLISECONDS.toMinutes(dt)
                        , TimeUnit.MILLISECONDS.toSeconds(dt)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dt))
                );
            }
            log.debug("Downloaded successfully " + DownloadAction.getDownloadedCount() + " archives representing " + totalDownloadedBytesString + " in " + tMsg);

            // Memory and CPU averages are logged only when a positive CPU average was recorded.
            if (DownloadAction.getAverageCpuUsage() > 0) {
                log.debug("During download, the average memory usage for system is: " + DownloadAction.getAverageMemoryUsage() + " MB." + " The average cpu usage for system is: " + DownloadAction.getAverageCpuUsage() + "%");
            }

        } else {
            log.error("Download failed. Download time is " + getElapsedTime().toString());
        }

        // Timing and download totals are stored on both success and failure.
        InstallPaths installPaths = Installer.getInstallPaths(null);
        installPaths.setStartTime(startTime);
        installPaths.setEndTime(endTime);
        installPaths.setTotalArchiveSize(DownloadAction.getTotalArchiveSize());
        installPaths.setAverageDownloadSpeed(DownloadAction.getAverageDownloadSpeed());
        installPaths.setArchiveCount(DownloadAction.getDownloadedCount());
        installPaths.setRetryCount(DownloadAction.getRetryCount());

        ActionResult ar = new ActionResult(ok, ok ? "Download done" : estrErr, ex);

        return ar;
    }

    /**
     * Requires execute to have run first, since pool is assigned only there.
     */
    public void cancel() {

        // cancel the rest
        for (DownloadAction download : downloads) {
            download.setCancelled(true);
        }
        if (futures != null) {
            for (Future<ActionResult> future1 : futures)
                if (!future1.isDone()) {
                    future1.cancel(true);
                }
        }
        pool.shutdownNow();
    }

}
