/*
 * Shows the selected package's description, a tree of its modules, and a disk-space line with a
 * reset button, stacked in three GridBag rows. Each update reads the selected package from the
 * installer API again. One ModuleSelectionTree per package reference key is cached in
 * pckgToModuleTreeMap, so module choices survive switching to another package and back. The panel
 * is also the ModuleSelectionController handed to each tree, which can call refreshSize to redraw
 * the space line. activate rebuilds all three parts while the panel is showing, and validateInput
 * blocks navigation with an error dialog when the module selection fails a check.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.resources.GuiUtils;

import callbacks.ModuleSelectionController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ModulesPanel extends BasePanel implements ModuleSelectionController {
	private static final long serialVersionUID = 1L;

	protected HtmlTextPane packageDescription;
	protected ColoredPanel packageDescriptionPanel;
	private ColoredPanel modulePanel;
	// used for the panel alignment
	private int gridY = 0;
	/**
	 * Keyed by Package.getRefKey(). Entries are never removed, so a tree built for a package is
	 * reused every later time that package is selected.
	 */
	private Map<String, ModuleSelectionTree> pckgToModuleTreeMap;
	private JLabel packageReqSize;

	// fixed size for the modue panel, on panel changing, keep the same panel
	// size
	private Dimension largest = null;

	/**
	 * Constructor for panel which lets users select which modules to install
	 * 
	 * @param title
	 *            title for the panel
	 */
	public ModulesPanel(final String title) {
		// The update calls below read packageDescription, modulePanel and packageReqSize, so
		// layoutComponents has to create them first.
		super(new GridBagLayout(), title);

		pckgToModuleTreeMap = new HashMap<>();
		layoutComponents();
		updateDescription();
		updateModulePanel();
		updateRequiredSpace();
	}

	private void layoutComponents() {
		createDescriptionPanel();
		createModulePanel();
		// Each createRowConstraints call takes the next gridY, so adding description, modules and
		// then the bottom panel gives rows 0, 1 and 2. Only the module row has a nonzero weighty,
		// so it receives all extra vertical height.
		GridBagConstraints c = createRowConstraints();
		c.weighty = 0.0;
		add(packageDescriptionPanel, c);
		c = createRowConstraints();
		c.weighty = 2.0;
		add(modulePanel, c);

		createBottomPanel();
	}

	/**
	 * Adds the product name and version to the title.
	 */
	@Override
	public LanguageBundleKey getTitleKey() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		LanguageBundleKey key = super.getTitleKey();
		// Fills the placeholders of the key returned by the superclass with the package name (HTML
		// stripped) and the version before returning it.
		key.setArgs(TextTimeVersionUtils.stripHtml(api.getSelectedPackage2().getName()), api.getVersion2());
		return key;
	}

	private void createDescriptionPanel() {
        packageDescriptionPanel = new ColoredPanel(new BorderLayout());
        
        packageDescription = new HtmlTextPane("text/html;charset=UTF-8", "");
        packageDescription.setEditable(false);
        packageDescription.setBackground(this.getBackground());
        packageDescription.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        final JScrollPane scp = new JScrollPane(packageDescription);
        scp.setBorder(null);
        packageDescriptionPanel.add(scp, BorderLayout.CENTER);
	}

	/**
	 * Read out the description of the selected package
	 * 
	 * @return package description
	 */
	@SuppressWarnings("nls")
	protected String getProductDescription() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		return api.getSelectedPackage2().getDescription();
	}

	private void createModulePanel() {
		modulePanel = new ColoredPanel(new BorderLayout());
		modulePanel.setBorder(BorderFactory.createTitledBorder(""));
	}

	private void createBottomPanel() {
		packageReqSize = new JLabel();
		final JButton resetBtn = GuiUtils.createButton(StaticLanguageBundleKey.RESET_TO_DEFAULTS, StaticLanguageBundleKey.RESET_TO_DEFAULTS_MNEMONIC);
		final ColoredPanel p = new ColoredPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		p.add(packageReqSize, BorderLayout.WEST);
		final ColoredPanel pnl1 = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
		pnl1.add(resetBtn);
		p.add(pnl1, BorderLayout.EAST);
		final GridBagConstraints c = createRowConstraints();
		c.weighty = 0.0;
		add(p, c);

		resetBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final InstallerBaseAPI api = InstallerFactory.getInstance(null);
				final com.ellarel.installer.data.Package pckg = api.getSelectedPackage2();
				// Only a tree already built for the current package is reset; if none exists yet,
				// the click does nothing.
				final ModuleSelectionTree tree = pckgToModuleTreeMap.get(pckg.getRefKey());
				if (tree != null) {
					tree.refresh();
					// refresh can change which modules are selected, so the required-space label
					// is recomputed afterwards.
					refreshSize();
				}
			}
		});
	}

	@Override
	public void activate() {
		super.activate();
		// While hidden, nothing is rebuilt; the refresh waits for an activate that happens while
		// the panel is showing.
		if (this.isShowing()) {
			updateDescription();
			updateModulePanel();
			updateRequiredSpace();
			this.updateUI();

		}
	}

	@Override
	public boolean validateInput() {
		// Short-circuits, so the module checks and their error dialogs run only when the base
		// validation passes.
		return (super.validateInput() && isSelectionValid());
	}

	/**
	 * Updates the description component
	 */
	protected void updateDescription() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		com.ellarel.installer.data.Package selectedPackage = api.getSelectedPackage2();
		if (selectedPackage == null) {
			// Falls back to the selection stored in the install data and pushes it into the API,
			// so the getSelectedPackage2 call that follows sees that package.
			api.setSelectedPackage(api.getInstallData().getSelectedPackage());
			selectedPackage = api.getSelectedPackage2();
		}
		// Once the HTML is set, the preferred size reflects it. The minimum size below pads it by
		// 50 px in width and 3 px in height, so 400x120 becomes 450x123.
		packageDescription.setText(selectedPackage.getDescription());
		// Set the minimum package description size
		packageDescriptionPanel.setMinimumSize(
				new Dimension(packageDescription.getPreferredSize().width + 50, packageDescription.getPreferredSize().height + 3));
	}

	/**
	 * Updates the module panel when selection of a package changes
	 */
	private void updateModulePanel() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		com.ellarel.installer.data.Package pckg = api.getSelectedPackage2();

		// Reusing a cached tree keeps the module choices the user made earlier for this package.
		ModuleSelectionTree tree = pckgToModuleTreeMap.get(pckg.getRefKey());
		if (tree == null) {
			tree = new ModuleSelectionTree(pckg, this);
			pckgToModuleTreeMap.put(pckg.getRefKey(), tree);
		}

		// A new scroll pane wraps the tree on each call; removeAll below drops the previous one so
		// only one is ever shown.
		final JScrollPane scp = new JScrollPane(tree);
		scp.setBorder(null);
		GuiUtils.setBackgroundRecursive(scp, this.getBackground());
		GuiUtils.setBackgroundRecursive(tree, this.getBackground());
		modulePanel.removeAll();// remove possible Panel

		modulePanel.add(scp, BorderLayout.CENTER);
		// On the first call, a preferred size of 300x200 gives 305x355. Later the value is
		// replaced only when preferred height + 5 exceeds the stored height. A 300x400 tree gives
		// 405 > 355, so 305x555. A 300x300 tree gives 305 ≤ 355, so the size is kept. The minimum
		// size therefore does not shrink when a smaller package is selected.
		if (largest == null) {
			largest = new Dimension(scp.getPreferredSize().width + 5, scp.getPreferredSize().height + 155);
		} else {
			if ((scp.getPreferredSize().height + 5) > largest.height) {
				largest = new Dimension(scp.getPreferredSize().width + 5, scp.getPreferredSize().height + 155);
			}
		}
		modulePanel.setMinimumSize(largest);
		modulePanel.updateUI();
	}

	private void updateRequiredSpace() {
		this.packageReqSize.setText(getRequiredSpaceText());
	}

	protected String getRequiredSpaceText() {
		final InstallerBaseAPI api = InstallerFactory.getInstance(null);
		String instDir = api.getSelectedInstallDir();
		// With no directory chosen yet, the space needed is measured against the default install
		// directory.
		if (instDir == null) {
			instDir = api.getDefaultInstallDir();
		}
		final long reqBytes = api.getRequiredSpace(instDir);
		final boolean payloadMissing = api.isPayloadMissing();
		boolean selectValid = !payloadMissing;
		Object[] arguments;

		// When the payload is missing, the second message argument is the total archive size;
		// otherwise it is the localized not-available text.
		if (selectValid == false) {
			final long instBytes = api.getTotalArchiveSize();
			arguments = new Object[] { FileUtilities.SizeUnit.formatSize(reqBytes), FileUtilities.SizeUnit.formatSize(instBytes) };
		} else {
			arguments = new Object[] { FileUtilities.SizeUnit.formatSize(reqBytes), LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true) };
		}

		return LocaleManager.getLocalizedString(StaticLanguageBundleKey.REQUIRED_DISK_SPACE, true, arguments);
	}

	@Override
	public void deactivate() {
		super.deactivate();
	}

	/**
	 * Returns row constraints. It containg basic support for aligning and
	 * resizing.
	 *
	 * @return row constraints
	 */
	private GridBagConstraints createRowConstraints() {
		final GridBagConstraints con = new GridBagConstraints();
		con.fill = GridBagConstraints.BOTH;
		con.ipady = 5;
		con.ipadx = 10;
		con.weightx = 0.5;
		con.gridwidth = 1;
		con.insets = new Insets(0, 10, 0, 10);
		con.gridx = 0;
		// Post-increment returns the current row and advances gridY, so rows are numbered in call
		// order.
		con.gridy = gridY++;
		return con;
	}

	@Override
	public JComponent getContentComponent() {
		return this;
	}

	@Override
	public void refreshSize() {
		updateRequiredSpace();
	}

	@Override
	public int getSortOrder() {
		return 20000;
	}

	protected boolean isSelectionValid() {
		// Only when the panel is active and the main window exists; otherwise this returns true
		// without showing any dialog.
		if (this.isActive() && InstallerGUI.getInstance() != null) {

			final InstallerBaseAPI api = InstallerFactory.getInstance(null);

			// make sure checkboxes are not in an invalid state
			if (!api.hasModulesToInstall()) {
				// The checks run in order: no modules to install, payload unavailable, then the
				// two conflicting modules both selected. The first failure shows its own error
				// dialog and returns false.
				GuiUtils.showErrorMessage(StaticLanguageBundleKey.INVALID_SW_MODULE_SELECTION_TITLE, StaticLanguageBundleKey.INVALID_SW_MODULE_SELECTION_MSG,
						InstallerGUI.getInstance());
				return false;
			}

			// validate payload availability for selected modules
			if (!api.isAvailable()) {
				GuiUtils.showErrorMessage(StaticLanguageBundleKey.INVALID_DEVICE_MODULE_SELECTION_TITLE, StaticLanguageBundleKey.INVALID_DEVICE_MODULE_SELECTION_MSG,
						InstallerGUI.getInstance());
				return false;
			}

			// conflicting sysgen modules can not be installed together
			if (api.hasVitisSysgen() && api.hasVivadoSysgen()) {
				GuiUtils.showErrorMessage(StaticLanguageBundleKey.INVALID_SW_MODULE_SYSGEN_TITLE, StaticLanguageBundleKey.INVALID_SW_MODULE_SYSGEN_MSG,
						InstallerGUI.getInstance());
				return false;
			}
		}
		return true;
	}
}
