/*
 * Paints a fixed banner image as the panel's background and places a logo label in its lower-right
 * corner. The logo is loaded once in the constructor, while the banner is looked up again on each
 * repaint.
 */
package com.ellarel.installer.gui.panel;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SpringLayout;

public class BannerPanel extends ColoredPanel {

	/**
	 * The serial version ID
	 */
	private static final long serialVersionUID = 1L;

	public BannerPanel() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		ImageIcon img = GuiUtils.getLocalizedIcon(ResourceKey.TransparentEllarelLogo);

		JComponent comp = new JLabel(img);
		Dimension d = new Dimension(790, 100);
		setPreferredSize(d);

		// SpringLayout offsets are measured from the panel's own south and east edges, so -10
		// keeps the logo 10 pixels inside the bottom and right borders of the 790x100 area.
		layout.putConstraint(SpringLayout.SOUTH, comp, -10, SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.EAST, comp, -10, SpringLayout.EAST, this);
		add(comp);
	}

	@Override
	public void paintComponent(Graphics g) {
		// Only the banner is drawn at the top-left corner, with no image observer, in place of the
		// usual background fill; child components such as the logo are painted afterwards by
		// Swing.
		ImageIcon img = GuiUtils.getLocalizedIcon(ResourceKey.TopWelcomeBanner);
		g.drawImage(img.getImage(), 0, 0, null);
	}

}
