/*
 * A DefaultMutableTreeNode that also carries an icon, a description, a display name and the Swing
 * component the tree renders and edits for it. Tool tip, cursor and enabled changes are passed on
 * to that component when one is set.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

// tree node that carries the component shown for it in the tree
public class ModuleTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private ImageIcon icon;
	private JComponent component;
	private String description;
	private String name; // also returned by toString
	/**
	 * Starts true; ModuleTreeCellEditor lets a node be edited only while this is true.
	 */
	private boolean selectable = true;

	public ModuleTreeNode(Object userObject, ImageIcon theIcon, JComponent theComponent) {
		super(userObject);

		this.icon = theIcon;
		this.component = theComponent;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	public JComponent getComponent() {
		return component;
	}

	public void setComponent(PackageNode node) {
		this.component = node;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null until setName is called.
	 */
	@Override
	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToolTip(String tooltip) {
		if (component != null) {
			component.setToolTipText(tooltip);
		}
	}

	public void setComponentCursor(Cursor cursor) {
		if (component != null) {
			component.setCursor(cursor);
		}
	}

	public void setComponentEnabled(boolean enabled) {
		if (component != null) {
			component.setEnabled(enabled);
		}
	}

	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Clearing the flag also disables the component; setting it back to true leaves the
	 * component's enabled state unchanged.
	 */
	public void setSelectable(boolean proposed) {
		selectable = proposed;

		if (!selectable) {
			setComponentEnabled(selectable);
			if (component != null) {
				component.setEnabled(false);
			}
		}
	}
}
