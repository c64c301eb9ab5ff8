/*
 * Installs the Standard and Enterprise editions into separate folders from the command line, then
 * runs the wizard on the update image. The update page offers one installation per radio button.
 * The test picks the one not preselected and identifies it by whether its description names the
 * standard folder's tools path. It updates that edition, then checks that only the chosen
 * install's tool script and registry entry show 2026.1.1, while the other stays at 2026.1.
 * xinstall maps a folder and edition to its record folder. description reads the editor pane
 * beside a radio button.
 */
package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.TestEnv.Result;
import com.ellarel.installer.api.InstallerLauncher;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JEditorPane;

import org.junit.Test;

/** The wizard on the update image, with two editions installed. */
public class UpdateWizardTest {

    @Test(timeout = 300000)
    public void updateOfTheChosenEditionRaisesItsVersion() throws Exception {
        TestEnv env = new TestEnv();
        Path standard = env.dir.resolve("standard");
        Path enterprise = env.dir.resolve("enterprise");
        Result r = env.install(standard, "Edition=Ellarel Tools Standard");
        assertEquals(r.toString(), 0, r.exit);
        r = env.install(enterprise, "Edition=Ellarel Tools Enterprise", "ProgramGroupFolder=Ellarel Tools Enterprise");
        assertEquals(r.toString(), 0, r.exit);

        env.startServer();
        start(env, env.updateImage());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Next >");
        // the edition not preselected: its description names its folder
        JRadioButton choice = find(JRadioButton.class, b -> b.getText().startsWith("Installation ") && !b.isSelected());
        // For example, if the description contains "<dir>/standard/tools", the standard install is
        // chosen and the enterprise one must stay untouched. Any other text picks enterprise.
        boolean isStandard = description(choice).contains(standard + "/tools");
        Path chosen = isStandard ? standard : enterprise;
        Path other = isStandard ? enterprise : standard;
        String edition = isStandard ? "Ellarel Tools Standard" : "Ellarel Tools Enterprise";
        click(choice);
        click("Next >");

        // The summary heading names the chosen edition with the update's version.
        find(JLabel.class, l -> ("Update Summary of " + edition + " 2026.1.1").equals(l.getText()));
        // The installed version, 2026.1, also appears on the summary.
        find(JLabel.class, l -> "2026.1".equals(l.getText()));
        click("Install");
        click(dialogButton("Continue"));
        find(JLabel.class, l -> "The update is complete.".equals(l.getText()));
        click("OK");
        assertEquals(0, exitStatus());

        assertTrue(Files.readString(chosen.resolve("tools/bin/tool.sh")).contains("2026.1.1"));
        // The chosen install's entry must carry the new version, and the other install's entry the
        // old one.
        assertTrue(env.registryEntry(xinstall(chosen, isStandard)).contains("<displayVersion>2026.1.1</displayVersion>"));
        assertTrue(env.registryEntry(xinstall(other, !isStandard)).contains("<displayVersion>2026.1</displayVersion>"));
    }

    private static Path xinstall(Path dest, boolean standard) {
        // The record folder name depends on the edition: Standard_2026.1 or Enterprise_2026.1
        // under the install folder.
        return dest.resolve(standard ? ".xinstall/Standard_2026.1" : ".xinstall/Enterprise_2026.1");
    }

    private static String description(JRadioButton edition) {
        // Searches the radio button's siblings and returns the text of the first editor pane.
        for (Component c : edition.getParent().getComponents()) {
            if (c instanceof JEditorPane) {
                return ((JEditorPane) c).getText();
            }
        }
        // With no editor pane it returns an empty string, which names no folder, so the caller
        // then treats the choice as enterprise.
        return "";
    }
}
