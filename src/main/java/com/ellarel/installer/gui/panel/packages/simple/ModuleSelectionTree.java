/*
 * Shows a package's software modules, device modules and scripts as a tree of checkable widgets,
 * and keeps script widgets in step with the checked state of their modules. The constructor calls
 * buildTree, which creates one PackageNode widget per visible element, wraps each in a
 * ModuleTreeNode and groups them under headings. restoreExpansion then opens rows from the
 * decorators' recorded state using decoratorByNode, and empties that map afterwards. Module
 * widgets call updateSelection when toggled, which disables or restores the scripts registered
 * under their ref keys in nodesByRefKey; refresh reapplies selection to every widget kept in
 * nodes.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataElement;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import callbacks.ModuleSelectionController;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

public class ModuleSelectionTree extends JTree implements TreeSelectionListener {

	private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.gui.panel.packages.simple");

	private static final long serialVersionUID = 1L;
	private ModuleTreeModel treeModel;
	private DefaultMutableTreeNode rootNode;
	private final ModuleSelectionController handler;
	/**
	 * Static, so it is shared by all instances; it is set on the first build from a fresh JLabel's
	 * font and used for every heading label.
	 */
	private static Font labelFont = null;
	private static Font defaultFont = null;
	/**
	 * Every PackageNode made by createWidget, module and script widgets alike, so refresh can
	 * reapply selection to all of them.
	 */
	private List<PackageNode> nodes;
	/**
	 * Script widgets keyed by their module's ref key; modules with the same ref key share one
	 * list, and package-level scripts are never entered.
	 */
	private Map<String, List<PackageNode>> nodesByRefKey = new HashMap<String, List<PackageNode>>();
	/**
	 * Filled while building and read only by restoreExpansion, which clears it, so later lookups
	 * find nothing.
	 */
	private Map<ModuleTreeNode, IDataEltDecorator<? extends Module<?>>> decoratorByNode = new HashMap<ModuleTreeNode, IDataEltDecorator<? extends Module<?>>>();
	/**
	 * Tree nodes of all visible scripts in collection order; buildTree attaches them under one
	 * scripts heading rather than under their modules.
	 */
	private List<ModuleTreeNode> scriptNodes = new LinkedList<ModuleTreeNode>();
	private final Package dataPackage;

	public ModuleSelectionTree(
			Package dataPackage,
			ModuleSelectionController handler) {
		// The model starts around a placeholder root; buildTree renames it to the package name and
		// replaces its children.
		super(new ModuleTreeModel(new DefaultMutableTreeNode("Hidden")));
		this.dataPackage = dataPackage;

		this.putClientProperty("JTree.lineStyle", "None");

		this.nodes = new LinkedList<PackageNode>();
		addTreeSelectionListener(this);

		this.handler = handler;

		this.setName("moduleSelectionTree");

		// let each row take the height of its rendered component
		this.setRowHeight(0);

		treeModel = (ModuleTreeModel)getModel();
		rootNode = (DefaultMutableTreeNode)treeModel.getRoot();

		// Editing must be on for ModuleTreeCellEditor to pass mouse clicks to each row's own
		// widget; otherwise the widgets would only be painted.
		this.setEditable(true);

		ModuleTreeCellRenderer renderer = new ModuleTreeCellRenderer();
		setCellRenderer(renderer);

		setCellEditor(new ModuleTreeCellEditor(this, renderer));

		// Over a row holding a ModuleTreeNode, shows a hand cursor and gives that row's widget
		// focus; a point outside every row leaves the cursor unchanged.
		addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Point pos = e.getPoint();
				int rowSelected = getRowForLocation(pos.x, pos.y);
				if (rowSelected != -1) {
					TreePath treePath = getPathForRow(rowSelected);
					if (treePath != null && treePath.getLastPathComponent() instanceof ModuleTreeNode) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						((ModuleTreeNode)treePath.getLastPathComponent()).getComponent().grabFocus();
					} else {
						setCursor(Cursor.getDefaultCursor());
					}
				}
			}
		});

		// Registration is needed for the tree to show the tool tips set on each row's widget.
		ToolTipManager.sharedInstance().registerComponent(this);
		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Must run before the root is hidden and rows are expanded, since those steps act on the
		// nodes it adds.
		buildTree();

		this.setRootVisible(false); // hide the root
		this.setShowsRootHandles(true); // show handles
		this.expandRow(0); // expand the (hidden) root

		// Needs the nodes and the decoratorByNode entries that buildTree has just created.
		restoreExpansion();

		updateUI();
	}

	private void restoreExpansion() {
		// expand the top-level headings (SW, Dev, Scripts) and, one level
		// below them, the modules whose decorator is marked as expanded
		Enumeration<?> kids = rootNode.children();
		while (kids.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)kids.nextElement();
			// With maxLevel 0 this only expands the heading itself.
			setExpandedRecursive(0, 0, new TreePath(node.getPath()), true);

			// set descendants
			if (!node.isLeaf()) {
				int childCount = node.getChildCount();
				for (int i = 0; i < childCount; i++) {
					if (node.getChildAt(i) instanceof ModuleTreeNode) {
						IDataEltDecorator<?> decorator = decoratorByNode.get(node.getChildAt(i));
						if (decorator != null && decorator.isExpanded()) {
							// maxLevel 1 visits only the module's direct children, each expanded
							// or collapsed by its own decorator, and then expands the module.
							setExpandedRecursive(0, 1, new TreePath(((DefaultMutableTreeNode)node.getChildAt(i)).getPath()), true);
						}
					}
				}
			}
		}
		decoratorByNode.clear();
	}

	// set expansion of a TreePath node and any descendants
	private void setExpandedRecursive(int startLevel, int maxLevel, TreePath path, boolean fallbackToPath) {
		TreeNode current = (TreeNode)path.getLastPathComponent();
		// Descends only while startLevel is below maxLevel. Example with (0, 1) and children C1
		// marked expanded and C2 not: C1's path is expanded, C2's is collapsed, and the given path
		// is expanded last.
		if (startLevel < maxLevel && current.getChildCount() >= 0) {
			Enumeration<?> kids = current.children();
			while (kids.hasMoreElements()) {
				DefaultMutableTreeNode kid = (DefaultMutableTreeNode)kids.nextElement();
				TreePath treePath = path.pathByAddingChild(kid);
				// Stays false for headings, scripts and any node without a decorator, which are
				// therefore collapsed.
				boolean expanded = false;

				// children follow the expansion state recorded on their decorator
				if (kid instanceof ModuleTreeNode) {
					IDataEltDecorator<?> decorator = decoratorByNode.get(kid);
					if (decorator != null) {
						expanded = decorator.isExpanded();
						LOG.debug("expand for module" + decorator.toString());
					}
				}

				// startLevel rises once per child, not once per depth, so with maxLevel 1 no
				// child's own children are ever visited.
				startLevel++;
				setExpandedRecursive(startLevel, maxLevel, treePath, expanded);
			}
		}
		if (fallbackToPath) {
			expandPath(path);
		} else {
			collapsePath(path);
		}
	}

	/**
	 * Looks up an icon name under refKey + "_ICON", then under refKey + "_IMG" if that gives null,
	 * and returns {normal, gray}. Either entry is null when no name is found, and the gray icon is
	 * loaded only after the normal one loads.
	 */
	private ImageIcon[] loadIcons(String refKey) {
		ImageIcon[] iconMap = {null, null};
		String key = refKey + "_ICON";
		String iconName = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(key), false);

		if (iconName == null) {
			key = refKey + "_IMG";
			iconName = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(key), false);
		}

		if (iconName != null) {
			iconMap[0] = GuiUtils.getIcon(iconName);
			if (iconMap[0] != null) {
				iconMap[1] = GuiUtils.loadGrayIcon(iconName);
			}
		}

		return iconMap;
	}


	/**
	 * Reapplies selection on every widget built for this tree, then updates the UI.
	 */
	public void refresh() {
		for (PackageNode node : this.nodes) {
			node.applySelection();
		}

		updateUI();
	}

	/**
	 * Selection events are ignored; toggling happens through the widgets' own action listeners.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
	}

	/**
	 * Adds a software heading in every case, a device heading only when the package has device
	 * modules, and a scripts heading only when some visible script was collected.
	 */
	private void buildTree() {

		// Package-level scripts are collected first and without a module, so they lead the scripts
		// heading and are never tied to a module's check state.
		addScriptNodes(dataPackage.getScriptsToView(), null, null);

		rootNode.removeAllChildren();
		this.rootNode.setUserObject(dataPackage.getName());

		if (defaultFont == null) {
			defaultFont = new JLabel().getFont();
			labelFont = defaultFont;
		}

		LanguageBundleKey swKey = StaticLanguageBundleKey.SW_MODULE_TREE_TITLE;
		ImageIcon globeImageIcon = GuiUtils.getLocalizedIcon(ResourceKey.ToolsIcon);
		JLabel treeRootLabel = new JLabel(LocaleManager.getLocalizedString(swKey, true), globeImageIcon, SwingConstants.CENTER);
		treeRootLabel.setFont(labelFont);

		String stripped = TextTimeVersionUtils.stripHtml(LocaleManager.getLocalizedString(swKey, true));
		ModuleTreeNode swNode = new ModuleTreeNode(stripped, globeImageIcon, treeRootLabel);
		swNode.setName(stripped);
		rootNode.add(swNode);
		ModuleTreeNode node = null;

		LOG.trace(dataPackage + " sw size: " + dataPackage.getSWModules().size());
		// Invisible modules are skipped together with their submodules and scripts.
		if (dataPackage.getSWModules().size() > 0) {
			for (IDataEltDecorator<SWModule<?>> moduleDecorator : dataPackage.getSWModules()) {
				if (!moduleDecorator.isVisible())
					continue;

				node = createModuleNode(moduleDecorator, dataPackage, null);
				node.setDescription(moduleDecorator.getElement().getDescription());
				node.setName(moduleDecorator.getElement().getName());
				swNode.add(node);
			}
		}

		if (dataPackage.getDeviceModules().size() > 0) {
			LanguageBundleKey devKey = StaticLanguageBundleKey.DEV_MODULE_TREE_TITLE;
			ImageIcon swImage = GuiUtils.getLocalizedIcon(ResourceKey.DeviceIcon);
			JLabel devLabel = new JLabel(
					LocaleManager.getLocalizedString(devKey, true),
					swImage,
					SwingConstants.CENTER);

			devLabel.setFont(labelFont);

			stripped = TextTimeVersionUtils.stripHtml(LocaleManager.getLocalizedString(devKey, true));
			ModuleTreeNode deviceNode = new ModuleTreeNode(
					stripped,
					swImage,
					devLabel);

			deviceNode.setSelectable(true);
			deviceNode.setName(stripped);
			rootNode.add(deviceNode);

			for (IDataEltDecorator<DeviceModule<?>> moduleDecorator : dataPackage.getDeviceModules()) {
				if (!moduleDecorator.isVisible())
					continue;

				node = createModuleNode(moduleDecorator, dataPackage, null);
				node.setDescription(moduleDecorator.getElement().getDescription());
				node.setName(moduleDecorator.getElement().getName());
				deviceNode.add(node);
			}
		}

		// every script node collected so far, from the package and from
		// the modules, goes under a single scripts heading

		LanguageBundleKey scriptKey = StaticLanguageBundleKey.SCRIPT_TREE_NODE_TEXT;
		ImageIcon swImage = GuiUtils.getLocalizedIcon(ResourceKey.ScriptIcon);
		JLabel scriptLabel = new JLabel(
				LocaleManager.getLocalizedString(scriptKey, true),
				swImage,
				SwingConstants.CENTER);
		scriptLabel.setFont(labelFont);

		if (!scriptNodes.isEmpty()) {
			stripped = TextTimeVersionUtils.stripHtml(LocaleManager.getLocalizedString(scriptKey, true));
			ModuleTreeNode scriptsTreeRoot = new ModuleTreeNode(stripped, swImage, scriptLabel);
			scriptsTreeRoot.setName(stripped);
			rootNode.add(scriptsTreeRoot);

			for (ModuleTreeNode scriptNode : scriptNodes) {
				scriptsTreeRoot.add(scriptNode);
			}
		}
	}

	/**
	 * Builds the widget and tree node for a module, then its visible submodules recursively, then
	 * collects the module's scripts, so a submodule's scripts are collected before its parent's.
	 */
	private ModuleTreeNode createModuleNode(
			final IDataEltDecorator<? extends Module<?>> decorator,
			final Package pkg,
			final PackageNode parent) {

		final PackageNode node = createNodeWidget(decorator, parent);
		node.setName(decorator.getElement().getNameNoHtml());
		// A widget is enabled only when it is not read-only and its parent widget is enabled, so a
		// disabled module disables its whole subtree.
		if (parent != null) {
			parent.addChild(node);
			node.setEnabled(parent.isEnabled() && !decorator.isReadOnly());
		} else {
			node.setEnabled(!decorator.isReadOnly());
		}

		final ModuleTreeNode treeNode = new ModuleTreeNode(
				decorator.getElement(), node.getIcon(), node);

		decoratorByNode.put(treeNode, decorator);

		treeNode.setToolTip(decorator.getElement().getTooltip());

		LOG.trace("Before setting enable: " + node + " pckg: " + pkg.getRefKey() + " readonly: " + decorator.isReadOnly() + " selected: " + decorator.isSelected());

		treeNode.setSelectable(!decorator.isReadOnly());
		LOG.trace("After setting enable: " + node + " enabled: " + treeNode.isSelectable());
		// Disabled widgets get no listener, so clicking them never reaches updateSelection.
		if (node.isEnabled()) {
			node.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					updateSelection(decorator, parent, node, treeNode);
				}
			});
		}

		for (IDataEltDecorator modDecorator : decorator.getModules()) {
			if (!modDecorator.isVisible())
				continue;

			treeNode.add(createModuleNode(modDecorator, pkg, node));
		}

		// Scripts are not placed under this tree node; they go to scriptNodes for the scripts
		// heading.
		addModuleScripts(decorator, node);

		return treeNode;
	}

	private void addModuleScripts(IDataEltDecorator<? extends Module<?>> decorator, PackageNode node) {
		Module<?> module = decorator.getElement();
		addScriptNodes(module.getPreInstScriptsToView(), decorator, node);
		addScriptNodes(module.getPostInstScriptsToView(), decorator, node);
	}

	/**
	 * decorator and node are null for package-level scripts, which then skip every
	 * module-dependent step below.
	 */
	private void addScriptNodes(List<IDataEltDecorator<Script>> scripts, IDataEltDecorator<? extends Module<?>> decorator, PackageNode node) {
		if (decorator != null && !decorator.isVisible())
			return;

		for (final IDataEltDecorator<Script> scriptDecorator : scripts) {
			if (!scriptDecorator.isVisible())
				continue;

			final PackageNode scriptNode = createNodeWidget(scriptDecorator, node);
			scriptNode.setEnabled(!scriptDecorator.isReadOnly());
			if (decorator != null) {
				if (decorator.isReadOnly()) {
					if (!decorator.isSelected()) {
						scriptNode.dispose();
					}
				}
			}
			// Scripts of an unselected module start unchecked and disabled, with their prior state
			// saved so updateSelection can restore it once the module is checked.
			if (decorator != null) {
				if (!decorator.isSelected()) {
					scriptNode.saveState();
					scriptNode.setChecked(false);
					scriptNode.setEnabled(false);
				}
			}

			final ModuleTreeNode scriptTreeNode = new ModuleTreeNode(scriptDecorator.getElement(), scriptNode.getIcon(), scriptNode);

			// register the script node under its module's ref key
			if (decorator != null) {
				List<PackageNode> scriptsList = nodesByRefKey.get(decorator.getElement().getRefKey());
				if (scriptsList == null) {
					scriptsList = new LinkedList<PackageNode>();
					nodesByRefKey.put(decorator.getElement().getRefKey(), scriptsList);
				}
				scriptsList.add(scriptNode);
			}

			scriptTreeNode.setToolTip(scriptDecorator.getElement().getTooltip());
			scriptTreeNode.setSelectable(!scriptDecorator.isReadOnly());
			scriptTreeNode.setName(scriptNode.getName());
			scriptNodes.add(scriptTreeNode);

			// Script widgets bypass updateSelection and write their checked state straight to
			// their decorator.
			scriptNode.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					scriptDecorator.setSelected(scriptNode.isChecked());
				}
			});
		}
	}

	/**
	 * Runs when an enabled module widget fires: it passes the module's checked state on to the
	 * scripts of the module and of its enabled direct children, then has the controller refresh
	 * its size.
	 */
	private void updateSelection(IDataEltDecorator<? extends IDataElement<?>> decorator, PackageNode parent, PackageNode node, ModuleTreeNode treeNode) {
		boolean selected = node.isChecked();

		// a script stays selected only while its parent is checked
		if (parent != null) {
			if (decorator.getElement() instanceof Script) {
				if (!parent.isChecked()) {
					selected = false;
				}
			}
		}

		node.setChecked(selected);

		// A set, so a decorator reached twice is handled once. Only one level of children is
		// gathered: unchecking A, whose child B is enabled and child C disabled, affects the
		// scripts under A's and B's ref keys but not C's.
		Set<IDataEltDecorator<?>> decoratorsToUpdate = new HashSet<IDataEltDecorator<?>>();
		decoratorsToUpdate.add(decorator);
		for (PackageNode kid : node.getChildren()) {
			if (kid.isEnabled() && kid.getDecorator() != null) {
				decoratorsToUpdate.add(kid.getDecorator());
			}
		}

		for (IDataEltDecorator<?> decoratorToUpdate : decoratorsToUpdate) {
			List<PackageNode> scriptsList = nodesByRefKey.get(decoratorToUpdate.getElement().getRefKey());
			if (scriptsList == null) {
				continue;
			}

			// disable or restore the scripts registered under each affected module
			for (PackageNode scriptNode : scriptsList) {
				// Saving before clearing lets restoreState bring back the script's own check and
				// enabled state when the module is checked again.
				if (!selected) {
					scriptNode.saveState();
					scriptNode.setChecked(false);
					scriptNode.setEnabled(false);
				} else {
					scriptNode.restoreState();
				}
				scriptNode.updateUI();
			}
		}

		this.handler.refreshSize();
		updateUI();
	}

	private PackageNode createNodeWidget(
			IDataEltDecorator<? extends IDataElement<?>> decorator,
			PackageNode parent) {

		ImageIcon[] iconMap = loadIcons(decorator.getElement().getRefKey());

		ImageIcon originalIcon = iconMap[0];
		ImageIcon grayIcon = iconMap[1];

		return createWidget(originalIcon, grayIcon, decorator, parent);
	}

	/**
	 * PackageNode receives the gray icon first and the normal icon second.
	 */
	private PackageNode createWidget(ImageIcon icon,
			ImageIcon stateIcon, IDataEltDecorator<? extends IDataElement<?>> decorator, PackageNode parent) {
		PackageNode node = new PackageNode(stateIcon, icon, decorator, parent);
		nodes.add(node);
		node.setFocusPainted(false);
		node.setOpaque(true);
		// Widens the widget by 30 pixels and keeps its height, e.g. a preferred 120x20 becomes
		// 150x20.
		node.setPreferredSize(
				new Dimension(
						(int)(node.getPreferredSize().getWidth() + 30),
						(int)node.getPreferredSize().getHeight()));
		return node;
	}
}
