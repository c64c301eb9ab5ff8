package com.ellarel.installer.gui.panel.packages;

import com.ellarel.installer.data.Product;
import com.ellarel.installer.gui.panel.BasePanel;

import java.util.List;

public abstract class AbstractProductsPanel extends BasePanel {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for the {@link AbstractProductsPanel}.
     * 
     * @param title
     *            title for the panel
     * @param products
     *            products to display
     */
    public AbstractProductsPanel(final String title, final List<Product> products) {
        // Passes a null layout and does not keep the products list; subclasses set their own
        // layout and build their own rows.
        super(null, title);
    }

    public abstract void productSelected(Product product);
}
