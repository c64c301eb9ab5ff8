/*
 * Holds shared window settings: the platform line separator, a small and a large window size, and
 * the tooltip dismiss delay read once from the shared ToolTipManager.
 */
package com.ellarel.installer.gui;

import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Dimension;

import javax.swing.ToolTipManager;

public interface GuiConstants {
    String lineSeparator = RuntimeUtilities.getSystemSetting("line.separator");
    Dimension smallWindowSize = new Dimension(885, 674);
    Dimension largeWindowSize = new Dimension(1300, 1000);
    int toolTipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
}
