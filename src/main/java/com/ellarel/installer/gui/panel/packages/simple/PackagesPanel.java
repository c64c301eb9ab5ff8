/*
 * Lists the visible packages of the current product as radio buttons with HTML descriptions, one
 * PackageEntryPanel each, all in one ButtonGroup so only one can be chosen. A static flag, shared
 * by the panel and every entry, records that a choice was made, either by a click or by
 * preselection when a download record exists. validateInput returns that flag and, when it is
 * true, writes the chosen package into the installer API. Clicking an entry selects its package in
 * the API and asks the main window to update the modules panel. activate compares the install
 * mode's product with the one last seen; when they differ it rebuilds every entry from the active
 * packages, then it enables Next according to validateInput.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.packages.AbstractPackagesPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

public class PackagesPanel extends AbstractPackagesPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by buildPackagePanels in display order. That method only appends, so a caller must
	 * clear the list before a rebuild, as activate does.
	 */
	protected List<PackageEntryPanel> myPackagePanels;
	/**
	 * Static and shared with every PackageEntryPanel. It is set by a click or a download-record
	 * preselect, and cleared when activate rebuilds the panels for a new product.
	 */
	private static boolean isRadioButtonSelected = false;
	private JScrollPane packageScrollPane = null;
	private static final boolean SHOW_OUTLINE = false;
    /**
     * Compared by reference with the install mode's product to detect a product change.
     */
    private Product myProduct = null;

	private static final Logger LOGGER = LogUtils.getLogger(
					"com.ellarel.installer.gui.panel.packages.simple.PackagesPanel");  //$NON-NLS-1$
	/**
	 * Constructor for the {@link PackagesPanel}.
	 *
	 * @param title
	 *            title for the panel
	 * @param packages
	 *            all packages to display
     *
     */
	public PackagesPanel(final String title, final List<com.ellarel.installer.data.Package> packages) {
        super(title, packages);

		setLayout(new BorderLayout());

		myPackagePanels = new ArrayList<>();

        final InstallerBaseAPI api = InstallerFactory.getInstance(null);
        // The field initializer runs after super(), so myProduct is null here. When products
        // exist, this records the current product, and activate later rebuilds only once the
        // product changes.
        if ((!api.getInstallData().getProducts().isEmpty())
                && (myProduct != api.getInstallMode().getProduct())) {
            myProduct = api.getInstallMode().getProduct();
        }

		buildPackagePanels(packages);

	}

	/**
	 * Create the <code>PackageEntryPanel</code>s for each of the packages.
	 * @param packages
	 *            packages to display
	 */
	protected void buildPackagePanels(final List<com.ellarel.installer.data.Package> packages) {
		// Removes the scroll pane from any earlier build so that a rebuild does not leave two
		// panes in CENTER.
		if (packageScrollPane != null) {
			remove(packageScrollPane);
		}

		final ButtonGroup aGroup = new ButtonGroup();

		final ColoredPanel packagePanel = new ColoredPanel(new GridBagLayout());
		int gridy = 0;

		// Shared by every radio button. Any click restyles all entries, so the entry that lost its
		// selection returns to a plain font and a disabled description.
		final ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				for (final PackageEntryPanel packagePanel : myPackagePanels) {
					packagePanel.updateUI();
				}
			}
		};
        boolean first = true;
		for (final com.ellarel.installer.data.Package pckg : packages) {
			// Hidden packages get no entry, no radio button and no grid row.
			if (!pckg.isVisible()) {
				continue;
			}
			final PackageEntryPanel pckgEntryP = new PackageEntryPanel(pckg, pckg.getDescription());
			myPackagePanels.add(pckgEntryP);
			aGroup.add(pckgEntryP.getRadioButton());

			final GridBagConstraints gridBagConstraints = createConstraints(gridy++);
			// Only the first visible entry gets a 5 px top inset; the rest keep the default insets
			// from createConstraints.
			if (first) {
                // Top Border for first package entry panel to align properly
                gridBagConstraints.insets = new Insets(5, 0, 0, 10);
            }
            first = false;
			packagePanel.add(pckgEntryP, gridBagConstraints);
			pckgEntryP.getRadioButton().addActionListener(al);
		}

		// The glue row after the last entry has weighty 1 and takes all spare height, so the
		// entries stay packed at the top.
		final GridBagConstraints gbc = createConstraints(gridy++);
		gbc.weighty = 1.0;
		packagePanel.add(Box.createVerticalGlue(), gbc);

		// There is no horizontal scrollbar because each description is given a preferred width of
		// the dialog width minus 80.
		packageScrollPane = new JScrollPane(packagePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		packageScrollPane.setBorder(null);
		add(packageScrollPane, BorderLayout.CENTER);
	}

	@Override
	public JComponent getContentComponent() {
		return this;
	}

	/**
	 * Static so the nested PackageEntryPanel can reuse it for its own rows 0 and 1.
	 */
	protected static GridBagConstraints createConstraints(final int gridy) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 10);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = gridy;
		return gridBagConstraints;
	}

	@Override
	public void onPackageSelected(com.ellarel.installer.data.Package selectedPackage) {

	}

	/**
	 * Returns the sort order of this panel within the composite panel.
	 *
	 * @return sort order
	 */
	@Override
	public int getSortOrder() {
		return 20000;
	}

    /**
     * Returns the static flag, so a click in any entry since the last reset counts.
     */
    public boolean isAnyRadioSelected() {
        return isRadioButtonSelected;
    }

	/**
	 * The content of this panel depends on the selection from a previous
	 * panel, so when that changes, it must be refreshed.
	 */
	@Override
	public void activate() {

        // product change, refresh package panel
        final InstallerBaseAPI api = InstallerFactory.getInstance(null);
        if ((!api.getInstallData().getProducts().isEmpty())
                && (myProduct != api.getInstallMode().getProduct())) {
            // Clearing the list and the flag before rebuilding keeps stale entries out of
            // validateInput. Next then stays disabled until the new list has a selection, unless a
            // download record preselects one.
            myProduct = api.getInstallMode().getProduct();
            // it will force build package panel if product changing
            myPackagePanels.clear();
            isRadioButtonSelected = false;
            buildPackagePanels(api.getInstallData().getActivePackages());
            this.updateUI();
        }

        // Runs on every activate, whether or not the panels were rebuilt.
        updateNavigation();
	}

	/**
	 * Method called when panel or caller requests that navigation be updated
	 */
	private void updateNavigation() {
		InstallerGUI.getInstance().updateButtons();
        // validateInput also saves the selection as a side effect, so activating the panel commits
        // the current choice to the API.
        InstallerGUI.getInstance().getNextButton().setEnabled(validateInput());
	}

    /**
     * Validate this panel's input.
     *
     * @return <code>true</code> if the input is valid and <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean validateInput() {
        boolean isValid = isAnyRadioSelected();
        if (isValid) {
            // Within the ButtonGroup at most one radio button is selected, so at most one entry
            // calls setSelectedPackage.
            for (final PackageEntryPanel packagePanel : myPackagePanels) {
                packagePanel.saveSelection();
            }
        }

        return isValid;
    }

	/**
	 * Internal class for displaying package entrie's radio button and description.
	 */
	protected static class PackageEntryPanel extends ColoredPanel {
		private static final long serialVersionUID = 1L;

        private com.ellarel.installer.data.Package pkg;
		private JRadioButton radioButton;
		private HtmlTextPane descriptionPane;

		/**
		 * Static and shared by every entry. They are captured once from the first radio button
		 * built, and later entries reuse them.
		 */
		private static Font plainFont;
		private static Font boldFont;

		/**
		 * Constructor for the <code>PackageEntryPanel</code>.
		 * 
		 * @param pckg
		 *            the package to be added to package settings hierarchy
		 * @param description
		 *            the package description
		 */
		
		public PackageEntryPanel(final com.ellarel.installer.data.Package pckg, final String description) {
			super(new GridBagLayout());
			this.pkg = pckg;
			initComponents(description);
		}

		private void initComponents(final String description) {
			this.descriptionPane = new HtmlTextPane("text/html;charset=UTF-8", description);
			// Descriptions of unselected entries are shown disabled; on Linux their disabled text
			// colour is a brighter shade of the foreground.
			if (RuntimeUtilities.IS_LINUX) {
				descriptionPane.setDisabledTextColor(descriptionPane.getForeground().brighter());
			}
			radioButton = new JRadioButton(this.pkg.getName());
			LOGGER.trace("pckg: name=" + this.pkg.getName());
			final String mnemonic = this.pkg.getMnemonic();
			if ((mnemonic != null) && (mnemonic.trim().length() > 0)) {
				LOGGER.trace("pckg: mnemonic=" + mnemonic);
				if (mnemonic != null) {
					final char val[] = mnemonic.toCharArray();
					final char mnem = val[0];
					try {
						// KeyStroke.getKeyStroke(String) returns null for a string it cannot
						// parse. getKeyCode then throws, and the catch falls back to the
						// mnemonic's first character.
						LOGGER.trace("pckg: KeyStroke.getKeyStroke(mnemonic).getKeyCode()=" + KeyStroke.getKeyStroke(mnemonic).getKeyCode());
						radioButton.setMnemonic(KeyStroke.getKeyStroke(mnemonic).getKeyCode());
					} catch (Throwable e) {
						radioButton.setMnemonic(mnem);
					}
				}
			}
			final InstallerBaseAPI api = InstallerFactory.getInstance(null);
			if (plainFont == null) {
				plainFont = radioButton.getFont();
				boldFont = radioButton.getFont().deriveFont(Font.BOLD);
			}
			// While the shared flag is false, the first entry built is preselected and the flag is
			// set, so with a download record the first visible package is checked. setSelected
			// fires no action event, so the API learns of this choice only later, through
			// saveSelection.
			if (api.hasDownloadRecord() && !isRadioButtonSelected){
                radioButton.setSelected(true);
                isRadioButtonSelected = true;
			}
			radioButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent event) {
                    // Any click marks a choice as made and enables Next at once, without calling
                    // validateInput.
                    isRadioButtonSelected = true;
                    InstallerGUI.getInstance().getNextButton().setEnabled(true);
                    PackageEntryPanel.this.pkg.setSelected(radioButton.isSelected());
                    if (radioButton.isSelected()) {
                        // Only the entry that ends up selected updates the API and triggers the
                        // modules panel refresh.
                        api.setSelectedPackage(PackageEntryPanel.this.pkg);
                        InstallerGUI.getInstance().updateModulesPanel();
                    }
                    
				}

			});
			radioButton.setFocusPainted(false);

			GridBagConstraints gbc = createConstraints(0);
			gbc.insets = new Insets(0, 10, 0, 0);
			add(radioButton, gbc);

			descriptionPane.setEditable(false);
			descriptionPane.setBackground(ResourceManager.panelBackground);
			gbc = createConstraints(1);
			gbc.insets = new Insets(0, 28, 5, 5);
			// The width is the dialog width minus 80 (800 gives 720), and the current preferred
			// height is kept.
			descriptionPane
							.setPreferredSize(new Dimension(GuiUtils.getDialogSize().width - 80, descriptionPane.getPreferredSize().height));
			add(descriptionPane, gbc);

			// doClick fires the listener above, so the API selection and the modules panel follow
			// the package's stored selected state. The shared restyling listener is attached only
			// after this constructor returns, so updateUI is called here directly.
			if (pkg.isSelected() && !radioButton.isSelected()) {
				this.radioButton.doClick();
				this.updateUI();
			}
			descriptionPane.revalidate();
		}


		private void saveSelection() {
			// Only the selected entry writes to the API; the others leave it unchanged.
			if (radioButton.isSelected()) {
				InstallerFactory.getInstance(null).setSelectedPackage(this.pkg);
			}
		}

		@Override
		public void updateUI() {
			// updateUI can run before initComponents has created the pane. In that case only the
			// superclass update runs.
			if (descriptionPane != null) {
				descriptionPane.setEnabled(radioButton.isSelected());
				if (radioButton.isSelected()) {
					radioButton.setFont(boldFont);
				} else {
					radioButton.setFont(plainFont);
				}
			}
			super.updateUI();
		}

		public JRadioButton getRadioButton() {
			return radioButton;
		}
	}
}
