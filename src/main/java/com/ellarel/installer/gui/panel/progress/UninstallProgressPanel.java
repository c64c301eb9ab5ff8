/*
 * Builds the uninstaller's progress page on ModernProgressPanel. buildProgressPanel wraps an inner
 * grid in a bordered panel and fills the grid through addProgressBars, so a subclass changes the
 * bars by overriding that hook alone. The three button-key overrides turn the next button into the
 * uninstall button, with its own mnemonic and tooltip.
 */
package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;

/**
 * Progress panel for the uninstaller: one bar each for files, shortcuts and registry entries.
 */
public class UninstallProgressPanel extends ModernProgressPanel {

    /**
     * ID
     */
    private static final long serialVersionUID = 1L;

    public UninstallProgressPanel(String hqHelpURL) {
        super(hqHelpURL);
    }

    @Override
    protected ColoredPanel buildProgressPanel() {
        ColoredPanel p = new ColoredPanel(new BorderLayout());
        // An empty title gives the border's frame with no caption text.
        p.setBorder(BorderFactory.createTitledBorder(""));
        ColoredPanel innerPanel = new ColoredPanel(new GridBagLayout());
        // At PAGE_START the grid keeps its preferred height, so the bars stay packed at the top
        // instead of stretching over the wrapper.
        p.add(innerPanel, BorderLayout.PAGE_START);
        innerPanel.setAlignmentX(0);
        addProgressBars(innerPanel);
        return p;
    }

    /**
     * Adds the bars of the steps the uninstall reports.
     */
    protected void addProgressBars(ColoredPanel innerPanel) {
        // Each call takes the next index, 0 to 2, so reordering these lines changes which index
        // each step gets.
        int step = 0;
        addProgressBar(innerPanel, step++, StaticLanguageBundleKey.UNINSTALL_INIT_FILE_MSG, ProgressStep.UninstallFiles);
        addProgressBar(innerPanel, step++, StaticLanguageBundleKey.UNINSTALL_PROGRESS_SC_DELETION_MSG, ProgressStep.UninstallShortcuts);
        addProgressBar(innerPanel, step++, StaticLanguageBundleKey.UNINSTALL_INIT_REG_MSG, ProgressStep.UninstallRegistry);
    }

    @Override
    public LanguageBundleKey getTitleKey() {
        return StaticLanguageBundleKey.UNINSTALL_PROGRESS_PANEL_TITLE;
    }

    @Override
    public LanguageBundleKey getNextButtonKey() {
        return StaticLanguageBundleKey.UNINSTALL_BUTTON;
    }

    @Override
    public LanguageBundleKey getNextButtonMnemonicKey() {
        return StaticLanguageBundleKey.UNINSTALL_BUTTON_MNEMONIC;
    }

    @Override
    public LanguageBundleKey getNextButtonTooltipKey() {
        return StaticLanguageBundleKey.UNINSTALL_BUTTON_TOOL_TIP;
    }
}
