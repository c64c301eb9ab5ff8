/*
 * Shows the install progress page: a column of progress bars, one per step the installer will run,
 * beside a billboard slideshow whose current slide can open a link. activate builds the bars,
 * disables navigation, starts the slideshow thread and only then registers the panel as task
 * listener. Callbacks then find their bar in stepToProgressMonitorMap by ProgressStep, and
 * callbacks for steps without a bar are dropped. Updates from worker threads are moved to the
 * event dispatch thread. When installation finishes, the panel shows a closing message and ends
 * the JVM with a status derived from the exit code.
 */
package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpgraderAPI;
import com.ellarel.installer.data.Billboard;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.internetsettings.ConnectionFailedDialog;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.progress.ProgressPanel.ProgressView;
import com.ellarel.installer.gui.progress.TaskRunnerWithProgressbar;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;

/**
 * The main panel used for installation progress messages
 *
 */
public class ModernProgressPanel extends BasePanel implements InstallListener, ProgressListener {

    private static final Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.gui.panel.progress.ModernProgressPanel");

    /**
     * ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The slide show panel
     */
    private BillboardPanel billboardPanel;

    /**
     * Slide show thread
     */
    private Thread slideshowThread;

    /**
     * Current URL associated with the image
     */
    private String currentURL;

    /**
     * Constructor
     */
    public ModernProgressPanel(String hqHelpURL) {
        // Places the billboard, wrapped in a grid-bag panel, on the east side; the progress bars
        // join in the center later, when activate runs.
        super(new BorderLayout(), hqHelpURL);

        setBorder(BorderFactory.createEtchedBorder());
        this.billboardPanel = new BillboardPanel();
        this.billboardPanel.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // A click opens the current slide's link only when one is set and not blank.
                if (currentURL != null && !currentURL.trim().isEmpty()) {

                    GuiUtils.openUrl(currentURL);
                }
            }
        });
        ColoredPanel extraPanel = new ColoredPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = 10;
        extraPanel.add(billboardPanel, gbc);

        add(extraPanel, BorderLayout.EAST);
        updateUI();
    }

    /**
     * Progress views by step.
     */
    private Map<ProgressStep, ProgressView> stepToProgressMonitorMap = new HashMap<ProgressStep, ProgressView>();

    /**
     * The panel for progress monitor
     *
     * @return a ColoredPanel object
     */
    protected ColoredPanel buildProgressPanel() {

        // Adds bars in a fixed order, each only when its step will run. The step counter gives
        // both the grid row and the number shown in the bar's header. Example: with no pre-install
        // scripts, the payload present and modules to install, Extract is the first bar, in row 0,
        // labelled with 1.
        ColoredPanel p = new ColoredPanel(new BorderLayout());
        p.setBorder(BorderFactory.createTitledBorder(""));
        ColoredPanel innerPanel = new ColoredPanel(new GridBagLayout());
        p.add(innerPanel, BorderLayout.PAGE_START);
        innerPanel.setAlignmentX(0);
        int step = 0;
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);

        // Counts the scripts the selected package runs before installation on this platform, plus
        // those of every selected module; with no selected package the count stays 0 and the bar
        // is left out.
        int runPreInstallTasks = 0;
        if (installer.getSelectedPackage2() != null) {
            runPreInstallTasks = installer.getSelectedPackage2()
                    .getPreInstallScriptsToExecute(RuntimeUtilities.getInstallPlatform()).size();
            for (Module mod: installer.getSelectedPackage2().getSelectedModules()) {
                runPreInstallTasks += mod.getPreInstallScriptsToExecute().size();
            }
        }
        boolean payloadMissing = installer.isPayloadMissing();

        if (runPreInstallTasks > 0) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.PRE_ISNTALL_SCRIPT_INIT_MSG, ProgressStep.RunPreInstallerScripts);
        }

        // Download steps
        if (payloadMissing || installer.getInstallType2() == InstallType.DownloadOnly) {
            // A download bar appears when the payload is missing or the run only downloads.
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.DOWNLOAD_INIT_MSG, ProgressStep.Download);

        }
        // Archiving is shown only for download-only runs that include archives.
        if (installer.getInstallType2() == InstallType.DownloadOnly && installer.isIncludeArchives()) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.ZIP_PROGRESSBAR_INIT_MSG, ProgressStep.ArchiveZip);
        }

        // Extract
        if (installer.getSelectedPackage2() != null
                && !installer.getSelectedPackage2().getModules2install().isEmpty()) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.EXTRACT_INIT_MSG, ProgressStep.Extract);
        }

        // Extract updates
        if(installer.getInstallType2() == InstallType.Upgrade && installer.isSilentModeSupported()
                && installer.getSelectedPackage2() != null
                && !installer.getSelectedPackage2().getModules2install().isEmpty() &&
                !((UpgraderAPI) installer).getUpdateArchiveEntries(installer.getSelectedInstallDir()).isEmpty()) {

            // Reached only for an Upgrade with silent mode, a non-empty module list and update
            // archive entries in the selected install directory; the cast to UpgraderAPI comes
            // after the Upgrade check.
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.EXTRACT_UPDATE_INIT_MSG, ProgressStep.ExtractUpdate);
            LOGGER.debug("Add update progress bar. Update archives are available to install for upgrade, total number of files is: "
                    + ((UpgraderAPI) installer).getUpdateArchiveEntries(installer.getSelectedInstallDir()).size());
        }

        // The finalizing bar comes last and is present when the install mode counts any progress
        // steps.
        if (installer.getInstallMode().countProgressSteps() > 0) {
            addProgressBar(innerPanel, step++, StaticLanguageBundleKey.FINALIZING_TASKS_PROGRESS_BAR_INIT_MSG, ProgressStep.RunFinalizingTasks);
        }
        return p;
    }

    /**
     * Maps the step to a new bar so callbacks can find it; a later bar for the same step replaces
     * the earlier one in the map. The bar starts at 100 and sits at the given row.
     */
    protected void addProgressBar(ColoredPanel p, int step, LanguageBundleKey initMessageHeader, ProgressStep progressBarStep) {
        GridBagConstraints gbc = createConstraints(step);
        ProgressView pv = ProgressPanel.createProgressView(LocaleManager.getLocalizedString(initMessageHeader, true, (step + 1)));
        stepToProgressMonitorMap.put(progressBarStep, pv);
        pv.setProgress(100);
        p.add(pv, gbc);
    }

    /**
     * One column, row y, stretching both ways, with 5-pixel insets on every side.
     */
    private static GridBagConstraints createConstraints(final int y) {
        final GridBagConstraints gridBagConstraints;

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;

        return gridBagConstraints;
    }

    /**
     * Draws the current slide image at its top-left corner with an alpha that a Swing timer steps
     * every 7 ms; without an image it paints as a plain panel.
     */
    private static class BillboardPanel extends ColoredPanel implements ActionListener {

        /**
         * ID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Current opacity
         */
        private float alpha = 1.0f;

        /**
         * The image to be displayed
         */
        private ImageIcon image;

        /**
         * Fade in/out timer
         */
        private Timer fadeTimer;

        /**
         * Fade rate
         */
        private float alphaStep = 0.1f;

        public BillboardPanel() {
            super(new BorderLayout());
            setBackground(ResourceManager.getColor(ResourceManager.ResourceKey.DefaultBackgroundForPanels));
            fadeTimer = new Timer(7, this);
            super.setBorder(BorderFactory.createEtchedBorder());
            super.setPreferredSize(new Dimension(524, 500));
            super.setMinimumSize(new Dimension(524, 500));
        }

        public void actionPerformed(ActionEvent e) {
            // Each tick moves alpha by alphaStep and stops the timer once alpha passes 0 or 1,
            // clamping it there. Example: fadeIn goes from 0.1 to 1 in steps of 0.01, about 90
            // ticks or 0.63 s nominally; fadeOut needs about 100 ticks to reach 0.
            alpha += alphaStep;
            if (alpha < 0) {
                alpha = 0;
                fadeTimer.stop();
            } else if (alpha > 1) {
                alpha = 1;
                fadeTimer.stop();
            }
            repaint();
        }

        /**
         * Stops any fade still running before fading the new image in, so a fade-out cut short by
         * the slideshow's 500 ms pause gives way to the next fade-in.
         */
        public synchronized void setImage(ImageIcon image) {
            this.image = image;
            fadeTimer.stop();
            fadeIn();
        }

        public void fadeIn() {
            alpha = 0.1f;
            alphaStep = 0.01f;
            fadeTimer.start();
        }

        public void fadeOut() {
            alpha = 1f;
            alphaStep = -0.01f;
            fadeTimer.start();
        }

        protected synchronized void paintComponent(Graphics g) {
            if (image != null) {
                Graphics2D g2d = (Graphics2D) g;
                // The composite carries the current alpha into the image drawing, which is what
                // makes the timer's steps visible as a fade.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, alpha));

                g.drawImage(image.getImage(), 0, 0, null);
            } else {
                super.paintComponent(g);
            }
        }
    }

    @Override
    public JComponent getContentComponent() {
        return this;
    }

    @Override
    public void activate() {
        super.activate();
        // Builds the bars before the listeners are registered below, so every callback can already
        // find its bar.
        add(buildProgressPanel(), BorderLayout.CENTER);
        // Disable back button
        InstallerGUI.getInstance().getBackButton().setEnabled(false);
        InstallerGUI.getInstance().getNextButton().setEnabled(false);
        startSlideshow();
        InstallerBaseAPI installerBase = InstallerFactory.getInstance(null);

        // Disable the Cancel button
        if (installerBase.getInstallType2() == InstallType.Upgrade ||
                installerBase.getInstallType2() == InstallType.Uninstall ||
                installerBase.getInstallType2() == InstallType.Update) {
            InstallerGUI.getInstance().getCancelButton().setEnabled(false);
        }
        // Apply the listeners
        installerBase.applyTaskListener(this, this);
        updateUI();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Leaving the page asks the installer to stop.
        InstallerFactory.getInstance(null).requestStop();
    }

    @Override
    public LanguageBundleKey getNextButtonKey() {
        // Download-only runs label the next button Download; every other install type labels it
        // Install.
        if (InstallerFactory.getInstance(null).getInstallType2() !=  InstallType.DownloadOnly) {
            return StaticLanguageBundleKey.INSTALL_BUTTON;
        }
        return StaticLanguageBundleKey.DOWNLOAD_BUTTON;
    }

    @Override
    public LanguageBundleKey getNextButtonTooltipKey() {
        // Follows the same rule as the button label: Download tooltip for download-only runs,
        // Install otherwise.
        if (InstallerFactory.getInstance(null).getInstallType2() != InstallType.DownloadOnly) {
            return StaticLanguageBundleKey.INSTALL_BUTTON_TOOL_TIP;
        }
        return StaticLanguageBundleKey.DOWNLOAD_BUTTON_TOOL_TIP;

    }

    /**
     * Interrupts any earlier slideshow thread, then starts one that cycles through the install
     * data's billboards while the panel is active. Each slide sets its link and a hand cursor when
     * the link is not blank, fades in, stays 8 s, fades out and pauses 0.5 s. A slide whose image
     * cannot be loaded is logged and skipped without waiting.
     */
    private void startSlideshow() {
        if (slideshowThread != null) {
            slideshowThread.interrupt();
            slideshowThread = null;
        }
        slideshowThread = new Thread() {

            @Override
            public void run() {
                while (active) {

                    for (Billboard billboard : InstallerFactory.getInstance(null).getInstallData().getBillboards()) {
                        LOGGER.trace("Time to update slideshow img!!!");
                        LOGGER.trace("updating slideshow img!!!");
                        currentURL = billboard.getUrl();
                        if (currentURL != null && !currentURL.trim().isEmpty()) {
                            billboardPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        } else {
                            billboardPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                        ImageIcon image = GuiUtils.getIcon(billboard.getImage());
                        if (image == null) {
                            LOGGER.warn("Could not find billboard image: " + billboard.getImage());
                            continue;
                        }
                        billboardPanel.setImage(image);
                        LOGGER.trace("updated slideshow img!!!");
                        try {
                            sleep(8000);
                        } catch (InterruptedException e1) {
                            // PASS
                        }
                        billboardPanel.fadeOut();
                        try {
                            sleep(500);
                        } catch (InterruptedException e1) {
                            // PASS
                        }
                    }
                }
            }
        };
        slideshowThread.start();

    }

    @Override
    public void logMessage(ProgressStep type, int progress, LanguageBundleKey msgKey, int startProgress, Object... msgArgs) {
        // Plain progress messages are reported as OK results.
        logMessageWithResult(type, CallbackResult.OK, progress, msgKey, startProgress, msgArgs);
    }

    @Override
    public void onStep(final ProgressStep step) {
        // Marks the bar for a finished step complete; steps without a bar are ignored.
        ProgressView progressView = stepToProgressMonitorMap.get(step);
        if (progressView != null) {
            progressView.complete();
        }
    }

    @Override
    public void logMessageWithResult(final ProgressStep type, final CallbackResult status, final int progress, final LanguageBundleKey msgKey, final int startProgress, final Object... msgArgs) {
        // Updates the step's bar on the event dispatch thread, directly when already there and
        // through invokeLater otherwise. The result receives the progress made since
        // startProgress: progress 60 from a start of 40 passes 20.
        final ProgressView progressView = stepToProgressMonitorMap.get(type);
        if (progressView != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                progressView.setProgress(progress);
                progressView.setResult(status, msgKey, progress - startProgress, msgArgs);
                progressView.updateUI();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(progress);
                        progressView.setResult(status, msgKey, progress - startProgress, msgArgs);
                        progressView.updateUI();
                    }
                });
            }
        }
    }

    @Override
    public void onInstallFinished(InstallType installType, ExitCode exitCode) {
        // Disable the cancel button
        InstallerGUI.getInstance().getCancelButton().setEnabled(false);
        // Register the temporary XiC directory for removal
        final String tempXIDir = InstallerSetting.XiCTempDirToRemove.getValue();
        // Deletion is scheduled only when the setting names a directory, passed as a one-entry
        // list.
        if (tempXIDir != null) {
            List<String> XiCTempDirToRemove = new ArrayList<>(1);
            XiCTempDirToRemove.add(tempXIDir);
            FileUtilities.scheduleDirectoryDeletion(XiCTempDirToRemove, InstallerGUI.class);
        }

        InstallerBaseAPI installer = InstallerFactory.getInstance(null);

        // Success shows the installer name. An incomplete uninstall shows the cleanup message for
        // the install directory. User abort, download failure and extract failure show nothing
        // here. Every other code shows the generic error, with the LOG_FILE system property as its
        // argument.
        if (exitCode == ExitCode.OK) {
            RuntimeUtilities.refreshXic();
            String message = installer.getInstallMode().getInstallerName();
            GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_FINISH_TITLE, true), message, InstallerGUI.getInstance());
        } else if (exitCode == ExitCode.UninstallIncomplete) {
            GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLEANUP_TITLE, true), LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLEANUP_MSG, true, installer.getSelectedInstallDir()), InstallerGUI.getInstance());
        } else if (exitCode != ExitCode.UserAbort && exitCode != ExitCode.DownloadFailed && exitCode != ExitCode.ExtractFailed) {
            GuiUtils.showFormattedError(StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE,
                    StaticLanguageBundleKey.UNEXPECTED_ERROR_MSG, InstallerGUI.getInstance(), new String[]{System.getProperty("LOG_FILE")});

        }
        // User abort and an incomplete uninstall still exit as OK. The status given to System.exit
        // is the enum constant's ordinal, so reordering ExitCode changes the process exit status.
        if (exitCode == ExitCode.UserAbort || exitCode == ExitCode.UninstallIncomplete) {
            exitCode = ExitCode.OK;
        }
        System.exit(exitCode.ordinal());
    }

    @Override
    public void finish() {
        InstallerGUI.getInstance().getCancelButton().setEnabled(false);
    }

    @Override
    public void showInternetSettings() {
        ConnectionFailedDialog dialog = new ConnectionFailedDialog(
                InstallerGUI.getInstance(), false);
        dialog.setVisible(true);
    }

    @Override
    public InstallerFrame getFrame() {
        return InstallerGUI.getInstance();
    }

    @Override
    public void setInteractive(boolean interactive) {
        // Cancel follows the interactive flag reported by the installer.
        InstallerGUI.getInstance().getCancelButton()
                .setEnabled(interactive);
    }

    @Override
    public void setProgressListener(AbstractTask task) {
        // Hands the task to the shared task runner, then blocks the calling thread until the
        // runner no longer holds it, checking once a second; interruptions do not end the wait.
        TaskRunnerWithProgressbar.getInstance().runTask(task);
        synchronized (this) {
            while (TaskRunnerWithProgressbar.getInstance().containsTask(task)) {
                try {
                    this.wait(1000);
                } catch (InterruptedException e1) {
                    // Ignore
                }
            }
        }
    }

}
