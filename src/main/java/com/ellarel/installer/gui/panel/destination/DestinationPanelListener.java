package com.ellarel.installer.gui.panel.destination;

/**
 * Page that shows the errors found by the destination and shortcut parts of the destination page.
 */
public interface DestinationPanelListener {

    /**
     * The kinds of error the page shows, one label each.
     */
    public enum ErrorType {
        ProgramFolder, DesintaionDir, DownloadDir, StandaloneProductAlreadyInstalled
    }

    public void clearError(ErrorType type);

    public void showError(String text, ErrorType type);
}
