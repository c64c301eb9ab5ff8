package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Small modeless wait dialog with a message and an indeterminate progress bar, shown while a
 * background task runs. Unless shown at once, it appears only after the progress delay, so a task
 * that ends sooner never flashes a window.
 */
public class ProgressDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Shows the dialog once the progress delay has passed.
     */
    private final Timer showTimer;

    public ProgressDialog(InstallerFrame parent, boolean showNow, LanguageBundleKey title, LanguageBundleKey message) {
        super(parent, false);
        setTitle(LocaleManager.getLocalizedString(title, true));
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        ColoredPanel contentPanel = new ColoredPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        contentPanel.add(new JLabel(LocaleManager.getLocalizedString(message, true)), BorderLayout.PAGE_START);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        contentPanel.add(progressBar, BorderLayout.CENTER);
        setContentPane(contentPanel);
        pack();
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            GuiUtils.centerOnScreen(this);
        }

        showTimer = new Timer(showNow ? 0 : RuntimeUtilities.getProgressDelayMillis(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProgressDialog.super.setVisible(true);
            }
        });
        showTimer.setRepeats(false);
        showTimer.start();
    }

    /**
     * Hiding the dialog also cancels a pending delayed show.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            showTimer.stop();
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        showTimer.stop();
        super.dispose();
    }
}
