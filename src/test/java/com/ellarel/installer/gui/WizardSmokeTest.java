package com.ellarel.installer.gui;

import static com.ellarel.installer.GuiDriver.*;
import static org.junit.Assert.assertEquals;

import com.ellarel.installer.TestEnv;
import com.ellarel.installer.api.InstallerLauncher;

import javax.swing.JLabel;

import org.junit.Test;

public class WizardSmokeTest {
    @Test
    public void wizardOpensOnWelcome() throws Exception {
        TestEnv env = new TestEnv();
        env.startServer();
        start(env, env.image());
        InstallerLauncher.main(new String[0]);
        find(JLabel.class, l -> "Welcome".equals(l.getText()));
        click("Cancel");
        click(find(javax.swing.JButton.class, b -> "Yes".equals(b.getText())));
        assertEquals(5, exitStatus());
    }
}
