/*
 * Starts XIC with -t and -h, capturing standard output, and checks that the help text lists
 * -t,--tray. It then opens the second tab and expects exactly one row, for the Standard edition.
 * That row must show the version, the install path and today's date each in a text area, and the
 * window must be showing.
 */
package com.ellarel.xic;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** XIC starts and its Manage-installs tab lists the installed edition. */
public class XicStartTest {

    @Test(timeout = 300000)
    public void startsWithHelpAndListsTheInstalledEdition() throws Exception {
        XicEnv x = new XicEnv();
        // System.out is swapped only around the start and is put back in finally, so later output
        // is not captured and a throw leaves the stream restored.
        PrintStream out = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        System.setOut(new PrintStream(help, true));
        try {
            x.startXic("-t", "-h");
        } finally {
            System.setOut(out);
        }
        assertTrue(help.toString(), help.toString().contains("-t,--tray"));
        // Xvfb offers no tray: -t leaves the window showing.
        XIC xic = find(XIC.class, f -> true);
        JTabbedPane tabs = find(JTabbedPane.class, t -> true);
        tabs.setSelectedIndex(1);
        // one row: the edition, not the XIC module of the same install
        InstalledItemPanel row = find(InstalledItemPanel.class, p -> "Ellarel Tools Standard".equals(p.getTitle()));
        assertEquals(1, ((InstalledListPanel) tabs.getComponentAt(1)).items.size());
        // The date is formatted as yyyy-MM-dd from the clock when the check runs, so it must equal
        // the install date the row shows.
        for (String text : new String[] { "2026.1", x.dest.toString(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) }) {
            find(JTextArea.class, a -> text.equals(a.getText()) && SwingUtilities.isDescendingFrom(a, row));
        }
        assertTrue(xic.isShowing());
    }
}
