/*
 * Checks how the installer compares its own version with the latest version named in the
 * client-info file it downloads. The first test edits that file in the test images so it names a
 * newer version, starts the server and the wizard in this JVM, and steps through the dialog that
 * offers the newer release or lets the install go on. The second test reads the shipped file with
 * JAXB. It confirms that the file names the image's own version, so the check reports that version
 * as the latest.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;
import com.ellarel.installer.data.InstallClientInfo;
import com.ellarel.installer.data.InstallData.ProductLine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class CheckForLatestSWVersionTest {

    @Test(timeout = 300000)
    public void newerVersionOffersTheLatestOrToContinue() throws Exception {
        TestEnv env = new TestEnv();
        Path info = env.images.resolve("installClientInfo.dat");
        // The file is rewritten before the server and the wizard start, so the version check reads
        // 2027.1. Ending the search text with "<" means only an element holding exactly 2026.1
        // matches.
        Files.writeString(info, Files.readString(info).replace("<latestVersion>2026.1<", "<latestVersion>2027.1<"));
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);

        find(JDialog.class, d -> "Newer Version Available".equals(d.getTitle()));
        find(JTextComponent.class, t -> t.getText().contains("Version 2027.1 is available. This installer is version 2026.1."));
        // The button is only looked up, not clicked, so the test shows the dialog offers both
        // choices.
        dialogButton("Get Latest");
        // Continue dismisses the offer and the wizard goes on normally: one Next from the welcome
        // page reaches the licences.
        click(dialogButton("Continue"));
        click("Next >");
        find(JLabel.class, l -> "Accept License Agreements".equals(l.getText()));
    }

    /** The served file names the image's version: the check stays silent. */
    @Test
    public void sameVersionIsTheLatest() throws Exception {
        InstallClientInfo info = (InstallClientInfo) JAXBContext.newInstance(InstallClientInfo.class).createUnmarshaller()
                .unmarshal(new File("stubs/image/installClientInfo.dat"));
        assertEquals("2026.1", info.getProductLineInfo().get(ProductLine.SDx).getLatestVersion());
        assertTrue(info.isInstallVersionLatest(ProductLine.SDx, "2026.1"));
    }
}
