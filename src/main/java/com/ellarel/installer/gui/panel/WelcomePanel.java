/*
 * First wizard page: a title and a scrollable welcome text beside the logo column, with no wizard
 * header. The welcome text is chosen per operating system, using an _INFO_LIN or _INFO_WIN key,
 * and filled with two arguments, an optional unsupported-distribution warning and the supported-OS
 * list. It is built while the constructor runs, through createMessagePane. Activating the page
 * enables the wizard's Next button, and the preference button is always offered.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;
import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.slf4j.Logger;

public class WelcomePanel extends BasePanel {
    private static final long serialVersionUID = 1L;
    
    private final JScrollPane scrollPane;
    protected final static Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.gui.panel.WelcomePanel");
    
    public WelcomePanel(String refKey) {
        super(new BorderLayout( ), refKey);
        setBorder(null);
        // createMessagePane calls the getInfoMessage override below, so the OS-specific text is
        // fixed when the page is constructed.
        scrollPane = new JScrollPane(createMessagePane( ));
        final ColoredPanel infoPanel = new ColoredPanel(new BorderLayout( ));
        // Title with 12-pixel horizontal and 10-pixel vertical gaps at font size 20.
        infoPanel.add(new TitleLabelPanel(getTitleKey( ), 12, 10, 20), BorderLayout.PAGE_START);
        infoPanel.add(scrollPane, BorderLayout.CENTER);
        GuiUtils.setPaddingBorder(scrollPane, 10);
        final ColoredPanel northPanel = new ColoredPanel(new BorderLayout( ));
        northPanel.add(infoPanel, BorderLayout.CENTER);
        northPanel.add(getLeftPanel( ), BorderLayout.WEST);
        add(northPanel, BorderLayout.CENTER);
        // Pushes the resource background colour down to all child components after they have been
        // added.
        GuiUtils.setBackgroundRecursive(this, getBackground( ));
    }

    /**
     * Override the getInfoMessage method to display the supported operating systems
     *
     * @see com.ellarel.installer.gui.panel.BasePanel#getInfoMessage()
     */
    @Override
    public String getInfoMessage( ) {
        // Argument 0 is a warning, or empty; argument 1 is the supported-OS message. For example,
        // on an unsupported Linux distribution both are filled, each ending in a newline, while on
        // any other platform argument 0 stays "".
        final Object[ ] LIN_ARGS = new Object[ ] { "", "" };
        if (RuntimeUtilities.IS_LINUX) {
            if (!RuntimeUtilities.isSupportedLinuxDistro()) {
                LIN_ARGS[ 0 ] = LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNSUPPORTED_LINUX_MSG, true) + "\n";
            }
            LIN_ARGS[ 1 ] = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SUPPORTED_OSES_LIN, true,
                            InstallerFactory.getInstance(null).getSupportedOsList( )) + "\n";
        } else {
            // This branch covers every platform other than Linux, not only Windows.
            LIN_ARGS[ 1 ] = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SUPPORTED_OSES_WIN, true,
                            InstallerFactory.getInstance(null).getSupportedOsList( )) + "\n";
        }
        // The info key here is the OS-specific one from getInfoKey, and the literal sequence
        // you"ve in the localized text is replaced by you've before it is returned.
        final String str = LocaleManager.getLocalizedString(getInfoKey( ), true, LIN_ARGS).replace("you\"ve", "you've");
        LOGGER.debug("Welcome panel message is: " + str + "\n Supported OS: " + LIN_ARGS[ 1 ].toString( ));
        return str;

    }

    @Override
    public JComponent getContentComponent( ) {
        return scrollPane;
    }

    @Override
    public void activate( ) {
        super.activate( );
        // The Next button is enabled on each activation, whatever state the previous page left it
        // in.
        InstallerGUI.getInstance().getNextButton( ).setEnabled(true);
    }

    @Override
    public boolean isHeaderShown( ) {
        return false;
    }

    @Override
    public boolean isPreferenceButtonEnabled( ) {
        // Always true, so setPreferenceButtonEnabled has no effect on this page.
        return true;
    }


    @Override
    public Color getBackground( ) {
        return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
    }

    @Override
    public LanguageBundleKey getInfoKey( ) {
        if (RuntimeUtilities.IS_LINUX) {
            // For example, refKey "WELCOME" gives "WELCOME_INFO_LIN" on Linux and
            // "WELCOME_INFO_WIN" on every other platform, replacing the base class's plain "_INFO"
            // suffix.
            return new DynamicLanguageBundleKey(getRefKey2( ) + "_INFO_LIN");
        } else {
            return new DynamicLanguageBundleKey(getRefKey2( ) + "_INFO_WIN");
        }

    }
}
