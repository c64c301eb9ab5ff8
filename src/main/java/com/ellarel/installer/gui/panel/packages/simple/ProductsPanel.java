/*
 * Lists the visible products as radio buttons with HTML descriptions, one ProductEntryPanel each,
 * all in one ButtonGroup. A static flag, separate from the one in PackagesPanel, records that a
 * product was chosen by a click or by preselection when a download record exists. validateInput
 * returns that flag and, when it is true, stores the chosen product and that product's selected
 * package in the installer API. Clicking an entry sets the product in the API and asks the main
 * window to initialise the products again. Entries are built once, in the constructor; activate
 * only refreshes the navigation buttons.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.packages.AbstractProductsPanel;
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

public class ProductsPanel extends AbstractProductsPanel {
    private static final long serialVersionUID  = 1L;

    /**
     * Filled once by buildProductPanels during construction, in display order.
     */
    protected List<ProductEntryPanel>  myProductPanels;
    /**
     * Static, so it is shared by every ProductsPanel and every entry. It is set by a click or by
     * download-record preselection.
     */
    private static boolean             isRadioButtonSelected = false;

    private static final boolean SHOW_OUTLINE = false;

    private static final Logger LOGGER        = LogUtils.getLogger(
                    "com.ellarel.installer.gui.panel.packages.simple.ProductsPanel");  //$NON-NLS-1$

    public ProductsPanel(final String str, final List<Product> prods) {
        super(str, prods);

        setLayout(new BorderLayout());

        myProductPanels = new ArrayList<ProductEntryPanel>();

        buildProductPanels(prods);
    }

    /**
     * In the shown code this is called only from the constructor, so no earlier scroll pane has to
     * be removed.
     */
    protected void buildProductPanels(final List<Product> prods) {
        final ButtonGroup aGroup = new ButtonGroup();

        final ColoredPanel productPanel = new ColoredPanel(new GridBagLayout());
        int gridy = 0;

        // Restyles all entries on any click. ProductEntryPanel.updateUI also writes each radio
        // button's state into its Product, so after a click only the clicked product stays
        // selected.
        final ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                for (final ProductEntryPanel prodPanel : myProductPanels) {
                    prodPanel.updateUI();
                }
            }
        };
        boolean first = true;
        for (final Product prod : prods) {
            // Hidden products get no entry and no grid row.
            if (!prod.isVisible()) {
                continue;
            }
            final ProductEntryPanel prodEntryP = new ProductEntryPanel(prod, prod.getDescription());
            myProductPanels.add(prodEntryP);

            aGroup.add(prodEntryP.getRadioButton());

            final GridBagConstraints gbc = createConstraints(gridy++);
            // Only the first visible entry gets a 5 px top inset.
            if (first) {
                // Top Border for first product entry panel to align properly
                gbc.insets = new Insets(5, 0, 0, 10);
            }
            first = false;
            productPanel.add(prodEntryP, gbc);
            prodEntryP.getRadioButton().addActionListener(al);
        }

        // The glue row with weighty 1 takes the spare height and keeps the entries at the top.
        final GridBagConstraints gbc = createConstraints(gridy++);
        gbc.weighty = 1;
        productPanel.add(Box.createVerticalGlue(), gbc);

        // There is no horizontal scrollbar because descriptions are sized to the dialog width
        // minus 80.
        final JScrollPane prodScroll = new JScrollPane(productPanel,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        prodScroll.setBorder(null);
        this.add(prodScroll, BorderLayout.CENTER);
    }

    @Override
    public JComponent getContentComponent() {
        return this;
    }

    /**
     * Static so ProductEntryPanel can use it for its radio button row 0 and description row 1.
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
    public void productSelected(final Product prod) {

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

    public boolean isAnyRadioSelected() {
        return isRadioButtonSelected;
    }

    /**
     * Updates the navigation when the panel is activated.
     */
    @Override
    public void activate() {
        // Nothing is rebuilt here; only the button states and the Next enablement are refreshed.
        updateNavigation();
    }

    /**
     * Method called when panel or caller requests that navigation be updated
     */
    private void updateNavigation() {
        InstallerGUI.getInstance().updateButtons();
        // validateInput saves the selected product and package as a side effect, so each activate
        // commits the current choice.
        InstallerGUI.getInstance().getNextButton().setEnabled(validateInput());
    }

    @Override
    public boolean validateInput() {
        boolean isValid = isAnyRadioSelected();
        if (isValid) {
            // Within the ButtonGroup at most one radio button is selected, so at most one entry
            // writes to the API.
            for (final ProductEntryPanel prodPanel : myProductPanels) {
                prodPanel.saveSelection();
            }
        }

        return isValid;
    }

    /**
     * Internal class for displaying the product radio button and description.
     */
    protected static class ProductEntryPanel extends ColoredPanel {
        private static final long serialVersionUID = 1L;

        private Product    product;
        private JRadioButton radioButton;
        private HtmlTextPane descriptionPane;

        /**
         * Captured once from the first radio button built and shared by every later entry.
         */
        private static Font plainFont;
        private static Font boldFont;

        /**
         * Constructor for the <code>ProductEntryPanel</code>.
         * 
         * @param prod
         *            the product to be added to products tree
         * @param description
         *            the product description
         */
        public ProductEntryPanel(final Product prod, final String description) {
            super(new GridBagLayout());
            this.product = prod;
            initComponents(description);
        }

        private void initComponents(final String description) {
            descriptionPane = new HtmlTextPane("text/html;charset=UTF-8", description);
            if (RuntimeUtilities.IS_LINUX) {
                descriptionPane.setDisabledTextColor(descriptionPane.getForeground().brighter());
            }
            radioButton = new JRadioButton(product.getName());
            LOGGER.trace("product: name=" + product.getName());
            final String mnemonic = product.getMnemonic();
            if ((mnemonic != null) && (mnemonic.trim().length() > 0)) {
                LOGGER.trace("product: mnemonic=" + mnemonic);
                if (mnemonic != null) {
                    final char val[] = mnemonic.toCharArray();
                    final char mnem = val[0];
                    try {
                        LOGGER.trace("product: KeyStroke.getKeyStroke(mnemonic).getKeyCode()="
                                        + KeyStroke.getKeyStroke(mnemonic).getKeyCode());
                        // When getKeyStroke cannot parse the mnemonic it returns null, so
                        // getKeyCode throws and the catch uses the first character instead.
                        radioButton.setMnemonic(KeyStroke.getKeyStroke(mnemonic).getKeyCode());
                    } catch (Throwable e) {
                        radioButton.setMnemonic(mnem);
                    }
                }
            }
            if (plainFont == null) {
                plainFont = radioButton.getFont();
                boldFont = radioButton.getFont().deriveFont(Font.BOLD);
            }
            // The first entry built while the flag is false is preselected when a download record
            // exists. No action event fires, so the API is updated only later, by saveSelection.
            if (InstallerFactory.getInstance(null).hasDownloadRecord() && !isRadioButtonSelected){
                radioButton.setSelected(true);
                isRadioButtonSelected = true;
            }
            radioButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    // A click enables Next directly, without going through validateInput.
                    isRadioButtonSelected = true;
                    InstallerGUI.getInstance().getNextButton().setEnabled(true);
                    product.setSelected(radioButton.isSelected());
                    if (radioButton.isSelected()) {
                        // The product is set in the API before initProducts runs, so the main
                        // window works from the newly chosen product.
                        InstallerFactory.getInstance(null).setProduct(product);
                        InstallerGUI.getInstance().initProducts();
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
            descriptionPane
                            .setPreferredSize(new Dimension(GuiUtils.getDialogSize().width - 80,
                                            descriptionPane.getPreferredSize().height));
            add(descriptionPane, gbc);

            // doClick fires the listener above, which sets the product in the API. The shared
            // restyling listener is not attached yet at this point, so updateUI is called here
            // directly.
            if (product.isSelected() && !radioButton.isSelected()) {
                radioButton.doClick();
                updateUI();
            }
            descriptionPane.revalidate();
        }

        private void saveSelection() {
            if (radioButton.isSelected()) {
                final InstallerBaseAPI api = InstallerFactory.getInstance(null);
                api.setProduct(product);
                // Besides the product, the package that the product has marked as selected is
                // pushed to the API.
                api.setSelectedPackage(product.getSelectedPackage());
            }
        }

        @Override
        public void updateUI() {
            if (descriptionPane != null) {
                // Unlike PackageEntryPanel, restyling here also writes the radio button's state
                // back into the Product's selected flag.
                product.setSelected(radioButton.isSelected());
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
