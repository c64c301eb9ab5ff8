/*
 * Narrows the uninstall progress page to the steps a network uninstall reports. It overrides the
 * addProgressBars hook that the parent's buildProgressPanel calls, and it swaps the page title;
 * the button keys stay those of UninstallProgressPanel.
 */
package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;

/**
 * Progress panel for uninstalling a network install: only the shortcuts and registry bars, as
 * such an install extracted no files.
 */
public class NetworkUninstallProgressPanel extends UninstallProgressPanel {

    /**
     * ID
     */
    private static final long serialVersionUID = 1L;

    public NetworkUninstallProgressPanel(String hqHelpURL) {
        super(hqHelpURL);
    }

    @Override
    protected void addProgressBars(ColoredPanel innerPanel) {
        // The counter supplies each bar's index, so shortcuts get 0 and registry 1 here, one lower
        // than in the parent's list.
        int step = 0;
        addProgressBar(innerPanel, step++, StaticLanguageBundleKey.UNINSTALL_PROGRESS_SC_DELETION_MSG, ProgressStep.UninstallShortcuts);
        addProgressBar(innerPanel, step++, StaticLanguageBundleKey.UNINSTALL_INIT_REG_MSG, ProgressStep.UninstallRegistry);
    }

    @Override
    public LanguageBundleKey getTitleKey() {
        return StaticLanguageBundleKey.NETWORK_UNINSTALL_PROGRESS_PANEL_TITLE;
    }
}
