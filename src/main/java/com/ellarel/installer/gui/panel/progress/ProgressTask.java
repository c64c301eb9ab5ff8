package com.ellarel.installer.gui.panel.progress;

/**
 * Background task that shows a ProgressDialog while it runs.
 */
public interface ProgressTask {
    public boolean isDone();
}
