package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.Test;

public class EulaDialogTest {

    @Test(timeout = 300000)
    public void licenceLinkOpensTheLicenceText() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");
        find(JLabel.class, l -> "Accept License Agreements".equals(l.getText()));

        String link = "Third Party End User License Agreement";
        JEditorPane pane = find(JEditorPane.class, p -> text(p.getDocument()).contains(link));
        SwingUtilities.invokeLater(() -> {
            try {
                Rectangle r = pane.modelToView2D(text(pane.getDocument()).indexOf(link) + 2).getBounds();
                pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        find(JDialog.class, d -> "Third Party Software End User License Agreement".equals(d.getTitle()));
        String licence = Files.readString(env.image().resolve("data/ThirdPartyEULA.txt"));
        find(JTextArea.class, t -> t.getText().equals(licence));
        click(dialogButton("Close"));
    }

    private static String text(Document d) {
        try {
            return d.getText(0, d.getLength());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
