/*
 * Checks the Notifications tab against the served list plus two extra entries that apply to no
 * installed edition. Exactly three rows must show. Ticking a row's checkbox must write read="true"
 * into notifications.xml. Dismiss must hide a row and write dismissed="true". With dismissed rows
 * shown, Restore must clear that flag. A notification served later must appear after View >
 * Refresh.
 */
package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.click;
import static com.ellarel.installer.GuiDriver.find;
import static com.ellarel.installer.GuiDriver.waitFor;
import static com.ellarel.xic.XicEnv.button;
import static com.ellarel.xic.XicEnv.menu;
import static com.ellarel.xic.XicEnv.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Notifications tab, its filters, read and dismissed state and View > Refresh. */
public class NotificationsTest {

    /**
     * These are the names of the three notifications the default served list yields for this
     * install.
     */
    private static final String UPDATE = "Ellarel Tools 2026.1.1 Update";
    private static final String NEW_SW = "Ellarel Tools Enterprise 2026.1";
    private static final String INFO = "Ellarel Tools 2026.1 release notes";

    @Test(timeout = 300000)
    public void listsApplicableNotificationsKeepsTheirStateAndRefreshes() throws Exception {
        XicEnv x = new XicEnv();
        // neither applies: Standard 2026.1 is installed
        x.serve(notification("Std", "NEW_SW_NOTIFICATION_E", "Standard_PCKG", "2026.1"),
                notification("Old", "UPDATE_NOTIFICATION_E", "Standard_PCKG", "2025.2"));
        x.startXic();
        NotificationListPanel list = (NotificationListPanel) find(JTabbedPane.class, t -> true).getComponentAt(0);
        row(UPDATE);
        row(NEW_SW);
        row(INFO);
        // A count of exactly 3 shows that neither extra entry added a row.
        assertEquals(3, list.items.size());

        NotificationPanel newSw = row(NEW_SW);
        // The flag starts false, so the later wait proves the click wrote it.
        assertFalse(flag(x.registry("notifications.xml"), "EllarelTools_Enterprise_2026.1", "read"));
        click(find(JCheckBox.class, c -> SwingUtilities.isDescendingFrom(c, newSw)));
        waitFor("read flag saved", () -> flag(x.registry("notifications.xml"), "EllarelTools_Enterprise_2026.1", "read"));

        click(button(row(INFO), "Dismiss"));
        // The count drops from 3 to 2 once the release-notes row is hidden.
        waitFor("dismissed row hidden", () -> list.items.size() == 2);
        assertTrue(flag(x.registry("notifications.xml"), "EllarelTools_Notice_2026.1", "dismissed"));
        // Showing dismissed notifications brings the row back, so its Restore button can be found.
        menu("Show Dismissed Notifications");
        click(button(row(INFO), "Restore"));
        waitFor("restored", () -> !flag(x.registry("notifications.xml"), "EllarelTools_Notice_2026.1", "dismissed"));

        x.serve(notification("Tips", "INFO_NOTIFICATION_E", "Standard_PCKG", "2026.1"));
        menu("Refresh");
        row("Tips");
    }

    /**
     * The id doubles as name and description, and the version doubles as appliesToVersion. No XML
     * escaping is done, so arguments must not contain quotes or angle brackets.
     */
    private static String notification(String id, String type, String edition, String version) {
        return "<notification id=\"" + id + "\" type=\"" + type + "\"><name>" + id + "</name><desc>" + id + "</desc><version>"
                + version + "</version><buildVersion>1</buildVersion><date>2026-12-02T10:00:00Z</date><appliesToEdition>"
                + edition + "</appliesToEdition><appliesToVersion>" + version + "</appliesToVersion></notification>";
    }

    /** The read or dismissed attribute of a notification in the history file (written after id). */
    private static boolean flag(String history, String id, String attribute) {
        // Pattern.quote makes the dots in the id literal, and [^>]* keeps the match inside one
        // tag. So for id "A.1" the text id="A.1" x="1" read="true"> matches, while id="AB1"
        // read="true" does not.
        return Pattern.compile("id=\"" + Pattern.quote(id) + "\"[^>]*" + attribute + "=\"true\"").matcher(history).find();
    }
}
