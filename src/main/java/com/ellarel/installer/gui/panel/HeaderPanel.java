/*
 * Builds the wizard header: a grey gradient strip with a title row, a message row below it, and a
 * logo at the east edge. The height depends on the Windows DPI setting. setTitles replaces the
 * title and message content on each call, so the header can be reused as pages change.
 * getBackground is fixed to white, and that colour is handed to the title component as its
 * background colour.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class HeaderPanel extends GradientPanel {

    /**
     * The header text color.
     */
    private static final Color textColor = Color.WHITE;

    /**
     * The serial version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The title panel
     */
    private ColoredPanel titlePanel;

    /**
     * The message panel
     */
    private ColoredPanel messagePanel;

    /**
     * Constructs a new instance.
     */
    public HeaderPanel() {
        super(new BorderLayout( ), new Color(105, 105, 105), new Color(127, 127, 127));
        setBorder(null);
        buildCenter( );
        addLogo( );
        setOpaque(true);
        setBackground(Color.WHITE);
        // Medium and Smaller DPI settings get a 60-pixel-high header; any other setting gets 100
        // pixels.
        switch (RuntimeUtilities.getWindowsDpiSetting( )) {
        case Medium:
        case Smaller:
            setPreferredSize(new Dimension(100, 60));
            break;
        default:
            setPreferredSize(new Dimension(100, 100));
            break;
        }
    }

    private void buildCenter( ) {
        // The inner gradient uses the same two greys as the outer panel, so the centre blends with
        // the strip around the logo.
        final GradientPanel panel = new GradientPanel(new GridBagLayout( ), new Color(105, 105,
                        105), new Color(127, 127, 127));

        titlePanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titlePanel.setOpaque(false);
        GridBagConstraints constraints = createConstraints(0, 0);
        // Row 0 holds the title, anchored to the north-east of its cell.
        constraints.anchor = GridBagConstraints.NORTHEAST;
        panel.add(titlePanel, constraints);

        messagePanel = new ColoredPanel(new BorderLayout( ));
        messagePanel.setOpaque(false);
        constraints = createConstraints(1, 0);
        // The message row takes the vertical space through weighty 20 and is inset 10 pixels from
        // the left.
        constraints.weighty = 20;
        constraints.insets = new Insets(0, 10, 0, 0);
        panel.add(messagePanel, constraints);

        add(panel, BorderLayout.CENTER);
    }

    private void addLogo( ) {
        final JLabel label = new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.TransparentEllarelLogo));
        add(label, BorderLayout.EAST);
    }

    /**
     * Sets the title and the message of the panel
     */
    public void setTitles(final LanguageBundleKey title, final LanguageBundleKey message) {
        // Clearing both panels first means a null title or message leaves that area empty instead
        // of showing the previous page's text.
        titlePanel.removeAll( );
        messagePanel.removeAll( );
        if (null != title) {
            int fontSize;
            // The title font is 14 on Medium or Smaller DPI and TitleLabelPanel.DEFAULT_SIZE (20)
            // otherwise, matching the shorter header chosen in the constructor.
            switch (RuntimeUtilities.getWindowsDpiSetting( )) {
            case Medium:
            case Smaller:
                fontSize = 14;
                break;
            default:
                fontSize = TitleLabelPanel.DEFAULT_SIZE;
                break;
            }
            final TitleLabelPanel comp = new TitleLabelPanel(title, fontSize);
            comp.setTextColor(textColor); // text color of the title
            comp.setOpaque(false);
            comp.setBackgroundColor(getBackground( ));
            comp.setFont(comp.getFont( ).deriveFont(Font.BOLD));
            titlePanel.add(comp);
        }
        if (null != message) {
            final String messageStr = LocaleManager.getLocalizedString(message, false);
            // No label is added when the lookup yields null, so the message area stays empty.
            if (null != messageStr) {
                final JLabel comp = new JLabel(messageStr);
                comp.setForeground(textColor); // header panel text color of the subtitle
                messagePanel.add(comp, BorderLayout.CENTER);
                messagePanel.updateUI( );
            }
        }
        // Both panels are refreshed after every call, because their children were removed and
        // possibly replaced.
        titlePanel.updateUI( );
        messagePanel.updateUI( );
    }

    @Override
    public Color getBackground( ) {
        // White regardless of setBackground, so the colour passed to the title component in
        // setTitles is always white.
        return Color.WHITE;
    }

    private GridBagConstraints createConstraints(final int y, final int x) {
        final GridBagConstraints gbc = new GridBagConstraints( );
        // Cells fill in both directions with weightx 0.5, and ipady adds internal vertical padding
        // to each cell; callers adjust anchor, weighty and insets afterwards.
        gbc.fill = GridBagConstraints.BOTH;

        gbc.ipady = 5;

        gbc.gridwidth = 1;
        gbc.weightx = 0.5;
        gbc.gridx = x;
        gbc.gridy = y;
        return gbc;
    }
}
