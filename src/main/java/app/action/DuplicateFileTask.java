/*
 * Runs a batch of CleanDupFileAction jobs in parallel on a fork-join pool that the constructor
 * creates and sizes to the core count. execute wraps each parameter set in an action and submits
 * them all, then waits on the futures in order. The first failed result or execution error cancels
 * the unfinished futures and shuts the pool down. Progress messages go to the installer only when
 * one is given, so execute also works with a null listener.
 */
package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class DuplicateFileTask extends ActionHandler {
    private static final Logger log = LogUtils.getLogger("com.ellarel.installer.action.DuplicateFileTask");

    /**
     * Replaced by a LinkedList in the constructor; neither this list nor futures is cleared
     * between calls, so entries from an earlier execute remain.
     */
    private List<CleanDupFileAction> actions = new ArrayList<>();

    private ForkJoinPool pool;

    private List<Future<ExtractResult>> futures = new LinkedList<>();

    public DuplicateFileTask() {
        int nCores = RuntimeUtilities.getCoresCount();
        log.debug("Using " + nCores + " cores to optimize diskspace usage.");
        // The pool is shut down at the end of execute and never recreated, so each instance runs
        // one batch.
        pool = new ForkJoinPool(nCores);
        actions = new LinkedList<>();
    }

    @Override
    public ExtractResult execute(List<Parameter[]> nparams, InstallListener installer) {
        this.startTime = System.currentTimeMillis();
        for (Parameter[] nvp : nparams) {
            CleanDupFileAction action = new CleanDupFileAction(installer, nvp);
            actions.add(action);
        }

        if (installer != null) {
            installer.logMessage(InstallConsts.ProgressStep.OptimizeFileSystemUsage, actions.size(),
                    StaticLanguageBundleKey.OPTIMIZE_FILE_SYSTEM_USAGE,
                    actions.size());
        }

        log.debug("Total number of duplicate files to be optimized is  " + actions.size());
        for (CleanDupFileAction action : actions) {
            futures.add(pool.submit(action));
        }

        boolean ok = true;
        Throwable ex = null;
        String errorMessage = null;
        try {
            for (Future<ExtractResult> future : futures) {
                try {
                    ExtractResult res = future.get();

                    if (!res.isSuccess()) {
                        // Only the first failure is recorded: its toString becomes the error
                        // message and its cause the returned exception.
                        if (errorMessage == null) {
                            errorMessage = res.toString();
                            ex = res.getCause();
                            ok = false;
                            cancelFutures();
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    log.warn("InterruptedException", e);
                    ex = e;
                    ok = false;
                    // Restores the interrupt status cleared by future.get.
                    Thread.currentThread().interrupt();
                    break;
                } catch (java.util.concurrent.CancellationException e) {
                    // A cancelled action is not a failure; waiting continues with the next future.
                    log.debug("CancellationException. Diskspace usage uptimization is cancelled!");
                } catch (ExecutionException e) {
                    ex = e;
                    ok = false;
                    log.error("ExecutionException while optimizing diskspace usage.", e);
                    cancelFutures();
                    break;
                }
            }
            pool.shutdown();
        } catch (java.util.concurrent.CancellationException e) {
            log.debug("CancellationException. optimize file system is cancelled");
        }

        this.endTime = System.currentTimeMillis();

        if (ok) {
            if (installer != null) {
                Object[] args = new Object[1];
                args[0] = getElapsedTime().toLocalizedString();

                installer.logMessageWithResult(InstallConsts.ProgressStep.OptimizeFileSystemUsage,
                        InstallListener.CallbackResult.OK,
                        1,
                        StaticLanguageBundleKey.OPTIMIZE_FILE_SYSTEM_USAGE_DONE,
                        0,
                        args);
            }
            // Integer division truncates, so 2500 ms is logged as 2 seconds.
            log.debug("Diskspace usage was successfully optimized (replaced duplicate files with hard links)" +
                    " in " + (this.endTime - this.startTime) / 1000 + " seconds.");
        } else {
            log.error("Optimization of the diskspace usage failed, elapsed time:" + getElapsedTime().toString());
        }

        // After an interrupt or execution error errorMessage stays null, so the result carries the
        // exception but no message.
        ExtractResult ar = new ExtractResult(ok, ok ? "Diskspace usage optimization completed successfully." : errorMessage, ex);

        return ar;
    }

    private void cancelFutures() {
        for (Future<ExtractResult> future : futures) {
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
        // Orderly shutdown; unfinished futures were already cancelled with interruption above.
        pool.shutdown();
    }

    @Override
    public void cancel() {
    }
}
