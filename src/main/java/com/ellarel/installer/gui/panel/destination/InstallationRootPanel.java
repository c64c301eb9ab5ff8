/*
 * Shows the installation root from the installer record in a destination field that the user
 * cannot change. Validation, directory creation and the disk-space status all report success
 * without checking anything. The free, required and total space labels all show the localized
 * not-available text. Activating the panel refills the field from the record and disables both the
 * field and its browse button.
 */
package com.ellarel.installer.gui.panel.destination;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JTextField;

import validators.DiskSpaceResult;

public class InstallationRootPanel extends DestinationPanelContainer {

    private static final long serialVersionUID = 1L;

    public InstallationRootPanel(LayoutManager layout, Component parent,
                                 DestinationPanelListener pageCtx) {
        super(layout, parent, pageCtx);
    }

    @Override
    public boolean validateDestination() {
        return true;
    }

    @Override
    protected boolean createDirectory(String destination) {
        return true;
    }

    @Override
    protected int addDestinationField(int currentRow, boolean makeDir) {
        // Ignores the caller's makeDir flag and always passes false to the base implementation.
        return super.addDestinationField(currentRow, false);
    }

    protected DiskSpaceResult updateStatus() {
        return new DiskSpaceResult(true);
    }

    @Override
    protected String formatFreeSpace() {
        return LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true);
    }

    @Override
    protected String formatRequiredSpace() {
        return LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true);
    }

    @Override
    protected String formatTotalSpace() {
        return LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true);
    }

    @Override
    protected void setDefaultDestination(JTextField tf) {
        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        // The value is read from the API singleton's installation record on every call, so it
        // replaces whatever the field held.
        tf.setText(api.getInstallationRecord().getInstallationRoot());
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;

        // Nothing is refilled or disabled while destinationField is null. Deactivating only stores
        // the flag, so a field disabled here stays disabled.
        if (active && destinationField != null) {
            setDefaultDestination(destinationField);
            destinationField.setEnabled(false);
            browseButton.setEnabled(false);
        }
    }

}
