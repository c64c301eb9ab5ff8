package com.ellarel.installer.api;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.utils.AbstractTask;

/**
 * Receives step changes, messages and the final result of an install run.
 */
public interface InstallListener {

    /**
     * Outcome of an install event
     */
    public enum CallbackResult {
        // @formatter:off
        OK,

        Error,

        Warning,

        Canceled
        // @formatter:on
    }

    /**
     * Called when the run enters a new step. The step's toString gives its display text.
     */
    public void onStep(InstallConsts.ProgressStep step);

    public void logMessage(final InstallConsts.ProgressStep step, int installRecordProgress, LanguageBundleKey message,
                           int installType, Object... key);

    /**
     * Used to send a progress message back to the client.
     * 
     * @param step
     *        current install step
     * @param callbackResult
     *        callback result
     */
    public void logMessageWithResult(final InstallConsts.ProgressStep step, CallbackResult callbackResult,
                                     int installRecordProgress, LanguageBundleKey message, int installType,
                                     Object... key);

    /** Used to signal that the installation has finished. */
    public void onInstallFinished(InstallConsts.InstallType installType, InstallConsts.ExitCode exitCode);

    public void finish();

    /**
     * Used to enable/disable messages being sent to the client.
     * 
     * @param isInteractive
     */
    public void setInteractive(boolean isInteractive);

    /**
     * Passes the running task to the listener.
     * 
     * @param task
     */
    public void setProgressListener(final AbstractTask task);

    /**
     * @return true by default
     */
    default boolean isCancellable() {
        return true;
    }

}
