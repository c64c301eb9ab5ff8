package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.gui.InstallerFrame;

import app.net.Callback;

/**
 * Progress page as seen by the install run: it is also the run's callback, which offers the
 * internet settings when the network fails.
 */
public interface ProgressListener extends Callback {

    public void showInternetSettings();

    public InstallerFrame getFrame();

    @Override
    default void invoke() {
        showInternetSettings();
    }
}
