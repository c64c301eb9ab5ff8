/*
 * Upgrade variant of the module selection page: it enables the wizard's next button and, while the
 * page is active, refuses to continue when the installer has no modules to install, showing a
 * localized info message instead.
 */
package com.ellarel.installer.gui.panel.upgrade;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.packages.simple.ModulesPanel;

import app.resources.GuiUtils;

public class UpgradeModulesPanel extends ModulesPanel {
    private static final long serialVersionUID = 1L;

    public UpgradeModulesPanel (String pageTitle) {
        super(pageTitle);
    }

    @Override
    protected boolean isSelectionValid() {
        // The next button is enabled before any check, and stays enabled even when this method
        // goes on to return false.
        InstallerGUI.getInstance().getNextButton().setEnabled(true);
        if (isActive() && InstallerGUI.getInstance() != null) {
            // at least one module has to be selected
            InstallerBaseAPI installerFact = InstallerFactory.getInstance(null);
            // With nothing queued to install, the user is told to pick a module and false is
            // returned; an inactive page passes without asking the installer.
            if (!installerFact.hasModulesToInstall()) {
                GuiUtils.showInfoMessage(
                        LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_SW_MODULE_SELECTION_TITLE, true),
                        LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_SW_MODULE_SELECTION_MSG, true),
                        InstallerGUI.getInstance());

                return false;
            }
        }
        return true;
    }
}
