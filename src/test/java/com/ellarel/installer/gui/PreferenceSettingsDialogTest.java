/*
 * Opens the Preferences dialog twice from the welcome page. The first time it picks a direct
 * connection, maximum cores and the disk-usage option, then presses OK. It checks the choices are
 * stored as system properties and that the factory's run-on-exit flag is off. The second time it
 * picks other choices and presses Cancel, then checks the stored values are unchanged. showTab
 * switches the dialog's tabs by title on the event thread.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.InstallerLauncher;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PreferenceSettingsDialogTest {

    @Test(timeout = 300000)
    public void okStoresTheChoicesAndCancelDropsThem() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));

        click("Preferences");
        click(find(JRadioButton.class, b -> "Direct connection (no proxy)".equals(b.getText())));
        showTab("CPU Cores");
        click(find(JRadioButton.class, b -> "Maximum".equals(b.getText())));
        showTab("Disk Usage");
        click(find(JCheckBox.class, b -> "Optimize disk usage".equals(b.getText())));
        click(dialogButton("OK"));
        // OK may store its choices after the click returns, so the test waits for the cores
        // property before reading the others directly.
        waitFor("the stored cores setting", () -> "Maximum".equals(System.getProperty("CORES_SETTING")));
        assertEquals("DirectConnect", System.getProperty("PROXY_SETTINGS"));
        assertFalse(InstallerFactory.getInstance(null).isRunOnExit());

        click("Preferences");
        click(find(JRadioButton.class, b -> "Use the system proxy settings".equals(b.getText())));
        showTab("CPU Cores");
        click(find(JRadioButton.class, b -> "Minimum".equals(b.getText())));
        showTab("Disk Usage");
        // The second dialog must show the box unticked, so the lookup waits for that state before
        // clicking.
        click(find(JCheckBox.class, b -> "Optimize disk usage".equals(b.getText()) && !b.isSelected()));
        click(dialogButton("Cancel"));
        // Checks run only once no dialog is showing, so Cancel has been fully handled.
        waitFor("the dialog to close", () -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
        assertEquals("Maximum", System.getProperty("CORES_SETTING"));
        assertEquals("DirectConnect", System.getProperty("PROXY_SETTINGS"));
        assertFalse(InstallerFactory.getInstance(null).isRunOnExit());
    }

    private static void showTab(String title) throws Exception {
        // The predicate accepts any tabbed pane, so the first one find returns is used; the test
        // relies on the dialog having a single one.
        JTabbedPane tabs = find(JTabbedPane.class, t -> true);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
    }
}
