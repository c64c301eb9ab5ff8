/*
 * Panel holding one localized label whose font size is set at construction, with its text colour
 * and background colour adjustable afterwards. Font calls are forwarded to the label once it
 * exists, and getBackground reports a separately stored colour that setBackgroundColor changes
 * without going through setBackground.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;

import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;

public class TitleLabelPanel extends ColoredPanel {
    private static final long serialVersionUID = 1L;
    private JLabel label;
    private Color backgroundColor = ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);

    public static final int DEFAULT_SIZE = 20;

    public TitleLabelPanel(final LanguageBundleKey textKey, final int fontSize) {
        // Default gaps are 0 horizontally and 5 vertically.
        this(textKey, 0, 5, fontSize);
    }

    public TitleLabelPanel(final LanguageBundleKey textKey, final int hgap, final int vgap,
                    final int fontSize) {
        super(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
        initLabel(textKey, fontSize);
    }

    private void initLabel(final LanguageBundleKey textKey, final int fontSize) {
        // The key's own arguments are passed to the lookup, so parameterised titles are formatted
        // here.
        label = new JLabel(LocaleManager.getLocalizedString(textKey, true, textKey.getArgs( )));
        final Font f = label.getFont( );
        // Keeps the platform font family and style and changes only the size; the float cast
        // selects the size overload of deriveFont rather than the style one.
        label.setFont(f.deriveFont((float) fontSize));
        add(label);
    }

    public void setTextColor(final Color textColor) {
        this.label.setForeground(textColor);
    }

    public void setBackgroundColor(final Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setFont(final Font font) {
        // Swing can call setFont and getFont while the superclass constructor runs, before label
        // is assigned, so both methods check it for null.
        if (null != this.label) {
            label.setFont(font);
        }
        super.setFont(font);
    }

    @Override
    public Font getFont( ) {
        if (null != this.label) {
            return label.getFont( );
        }
        return super.getFont( );
    }

    @Override
    public Color getBackground( ) {
        // Returns the field set by setBackgroundColor, not the colour stored by
        // ColoredPanel.setBackground.
        return backgroundColor;
    }

}
