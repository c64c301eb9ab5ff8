/*
 * Progress page for network installs. It keeps the parent's billboard, callbacks and exit handling
 * but shows at most two bars, for pre-install scripts and finalizing tasks. Download and extract
 * steps therefore get no bar, and their callbacks are ignored.
 */
package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;

/**
 * Progress panel for network installer.
 *
 */
public class NetworkInstallProgressPanel extends ModernProgressPanel {

    /**
     * ID
     */
    private static final long serialVersionUID = 1L;

    public NetworkInstallProgressPanel(String hqHelpURL) {
        super(hqHelpURL);
    }

    /**
     *
     * @return a ColoredPanel object
     */
    @Override
    protected ColoredPanel buildProgressPanel() {

        ColoredPanel p = new ColoredPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder(""));
        ColoredPanel innerPanel = new ColoredPanel(new GridBagLayout());
        p.add(innerPanel, BorderLayout.PAGE_START);
        innerPanel.setAlignmentX(0);
        int step = 0;
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);


        // Counts the selected package's pre-install scripts for this platform plus those of each
        // module to install; the bar appears only when the total is above 0.
        int runPreInstallTasks = installer.getSelectedPackage2()
                .getPreInstallScriptsToExecute(RuntimeUtilities.getInstallPlatform()).size();
        for (Module mod: installer.getModulesToInstall()) {
            runPreInstallTasks += mod.getPreInstallScriptsToExecute().size();
        }

        if (runPreInstallTasks > 0) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_INIT_MSG, ProgressStep.RunPreInstallerScripts);
        }

        // The finalizing bar takes the next row and is numbered after the pre-install bar when
        // that bar exists.
        if (installer.getInstallMode().countProgressSteps() > 0) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_INIT_MSG, ProgressStep.RunFinalizingTasks);
        }
        return p;
    }
}
