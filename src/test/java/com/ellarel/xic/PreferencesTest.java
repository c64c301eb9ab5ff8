/*
 * Sets three preferences in the Preferences dialog and checks their effects. The fetch interval is
 * set to Daily, the Information type and start at login are unticked, and OK is clicked. The list
 * must then fall to two rows, and preferences.xml must hold the interval, autoStart false and the
 * update type but not the info type. Finally a start with -c must exit 0 and print "autostart
 * disabled".
 */
package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.*;
import static com.ellarel.xic.XicEnv.menu;
import static com.ellarel.xic.XicEnv.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv.Result;
import com.ellarel.xic.data.Preferences.NotificationFetchInterval;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Preferences saved to preferences.xml and applied to the next fetch and start. */
public class PreferencesTest {

    @Test(timeout = 300000)
    public void savesThePreferencesAndAppliesThem() throws Exception {
        XicEnv x = new XicEnv();
        x.startXic();
        row("Ellarel Tools 2026.1 release notes");
        menu("Preferences");
        // The combo box is found by its first item being the Manual constant. == is enough because
        // enum constants are single instances.
        JComboBox<?> interval = find(JComboBox.class, c -> c.getItemAt(0) == NotificationFetchInterval.Manual);
        SwingUtilities.invokeAndWait(() -> interval.setSelectedItem(NotificationFetchInterval.Daily));
        // Clicking toggles the box; the later assertion that INFO_NOTIFICATION_E is absent shows
        // it starts ticked.
        click(find(JCheckBox.class, c -> "Information".equals(c.getText())));
        click(find(JCheckBox.class, c -> "Start the Information Center at login".equals(c.getText())));
        click("OK");
        NotificationListPanel list = (NotificationListPanel) find(JTabbedPane.class, t -> true).getComponentAt(0);
        waitFor("information hidden", () -> list.items.size() == 2);

        String prefs = x.registry("preferences.xml");
        // The file's text is the assertion message, so a failure prints it.
        assertTrue(prefs, prefs.contains("interval=\"Daily\""));
        assertTrue(prefs, prefs.contains("autoStart=\"false\""));
        assertTrue(prefs, prefs.contains("UPDATE_NOTIFICATION_E"));
        assertFalse(prefs, prefs.contains("INFO_NOTIFICATION_E"));
        // a start at login (-c) now ends at once
        Result r = x.env.run(x.dest, null, List.of(x.dest.resolve("xic/xic").toString(), "-c"));
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("autostart disabled"));
    }
}
