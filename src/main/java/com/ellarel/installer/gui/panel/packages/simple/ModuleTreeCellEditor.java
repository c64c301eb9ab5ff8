/*
 * Lets rows be edited through their own widgets: a mouse event over a ModuleTreeNode is editable
 * exactly when that node is selectable, and the editor component for such a node is the node's own
 * component, so clicks reach the live widget.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class ModuleTreeCellEditor extends DefaultTreeCellEditor {

	public ModuleTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
	}

	@Override
	public boolean isCellEditable(EventObject event) {
		Object value = null;
		// Only mouse events are mapped to a node; other events leave value null and get the
		// default rule.
		if  (event instanceof MouseEvent) {
			TreePath path = tree.getPathForLocation(
					((MouseEvent)event).getX(), ((MouseEvent)event).getY());
			if (path != null) {
				value = path.getLastPathComponent();
			}
		}

		if (value != null && value instanceof ModuleTreeNode) {
			return ((ModuleTreeNode)value).isSelectable();
		}

		// default to super's behavior
		boolean editable = super.isCellEditable(event);
		// For rows that are not ModuleTreeNodes, the default rule is narrowed to leaf nodes.
		if (editable && value != null && value instanceof TreeNode) {
			editable = ((TreeNode)value).isLeaf();
		}
		return editable;
	}

	@Override
	public Component getTreeCellEditorComponent(
			JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

		if (value instanceof ModuleTreeNode) {
			return ((ModuleTreeNode)value).getComponent();
		}

		return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
	}
}
