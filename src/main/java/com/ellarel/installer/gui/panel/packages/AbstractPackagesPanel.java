package com.ellarel.installer.gui.panel.packages;

import com.ellarel.installer.data.Package;
import com.ellarel.installer.gui.panel.BasePanel;

import java.util.List;

/**
 * Base for the package (edition) selection pages that PanelFactory builds with the active
 * packages.
 */
public abstract class AbstractPackagesPanel extends BasePanel {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for the {@link AbstractPackagesPanel}.
     * 
     * @param title
     *            title for the panel
     * @param packages
     *            packages to display
     */
    public AbstractPackagesPanel(final String title, final List<Package> packages) {
        super(null, title);
    }

    public abstract void onPackageSelected(Package selectedPackage);
}
