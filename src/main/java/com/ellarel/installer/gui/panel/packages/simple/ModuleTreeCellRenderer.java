/*
 * Paints each ModuleTreeNode with its own component in place of the default label, and uses the
 * default rendering for other values. The same component also serves as the editor, so painted and
 * edited rows match.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ModuleTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		Component renderComponent = super.getTreeCellRendererComponent(
				tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof ModuleTreeNode) {
			ModuleTreeNode node = (ModuleTreeNode)value;
			renderComponent = node.getComponent();
		}

		return renderComponent;
	}
}
