/*
 * Base Swing panel whose background colour is kept in its own field, defaulting to the shared
 * panel colour from the resource manager. Every setBackground call updates both Swing's colour and
 * this field, and getBackground always answers from the field.
 */
package com.ellarel.installer.gui.panel;

import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class ColoredPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Field initializers run after JPanel's constructor, so any background set by the look and
	 * feel during construction is replaced here by the resource colour.
	 */
	private Color myColor = ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);

	public ColoredPanel() {
		super();
	}
	
	public ColoredPanel(LayoutManager layout) {
		super(layout);
		// Only the layout constructor clears the border; the no-argument constructor keeps the
		// default border.
		setBorder(null);
	}
	
	/**
	 * @return the myColor
	 */
	@Override
	public Color getBackground() {
		return myColor;
	}
	
	/**
	 * @param myColor the myColor to set
	 */
	@Override
	public void setBackground(Color myColor) {
		super.setBackground( myColor);
		this.myColor = myColor;
	}
	
}
