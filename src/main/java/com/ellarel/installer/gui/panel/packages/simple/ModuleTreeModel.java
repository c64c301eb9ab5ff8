/*
 * Adds nothing to DefaultTreeModel; ModuleSelectionTree casts its model to this type, so its tree
 * must be built with it.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

// tree model used by ModuleSelectionTree
public class ModuleTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 1L;

	public ModuleTreeModel(TreeNode rootNode) {
		super(rootNode);
	}
}
