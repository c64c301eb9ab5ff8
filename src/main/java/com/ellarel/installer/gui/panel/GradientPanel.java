package com.ellarel.installer.gui.panel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

/**
 * Panel painted with a vertical gradient from the top color to the bottom color.
 */
public class GradientPanel extends ColoredPanel {

	private static final long serialVersionUID = 1L;

	private Color topColor;
	private Color bottomColor;

	public GradientPanel(LayoutManager layout, Color topColor, Color bottomColor) {
		super(layout);
		this.topColor = topColor;
		this.bottomColor = bottomColor;
	}

	/**
	 * Paints the panel in the one color: both gradient ends and the background become it.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.topColor = backgroundColor;
		this.bottomColor = backgroundColor;
		setBackground(backgroundColor);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(new GradientPaint(0, 0, topColor, 0, getHeight(), bottomColor));
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}
}
