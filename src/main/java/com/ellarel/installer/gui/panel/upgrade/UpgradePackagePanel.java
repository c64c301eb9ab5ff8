/*
 * Builds the upgrade package selection page. Each package gets an entry panel whose radio button
 * joins one shared group. The preselected package is framed as the installed one at the top, and
 * all other packages go into a titled nested panel below it. A localized license note and a
 * vertical glue follow, and the whole stack sits in a scroll pane in the page centre. A click on
 * any radio button refreshes every entry panel, and the preselected button is clicked once during
 * construction; isAnyRadioSelected reports true regardless of the group.
 */
package com.ellarel.installer.gui.panel.upgrade;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.packages.simple.PackagesPanel;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Package selection panel for upgrades; the installed package is shown apart from the other packages.
 *
 */
public class UpgradePackagePanel extends PackagesPanel {
    private static final long serialVersionUID = 1L;

    public UpgradePackagePanel (String pageTitle, List<Package> packages) {
        super(pageTitle, packages);
    }

    @Override
    protected void buildPackagePanels(List<Package> pkgs) {
        // used to select entry panel for the package
        ButtonGroup btnGrp = new ButtonGroup();

        // Holds the radio button of the last package marked selected; it stays null when none is,
        // and then no button is clicked below.
        JRadioButton selectedBtn = null;

        // Outer grid that stacks, row by row, the installed package entries, the nested panel of
        // other packages, the license note and the glue.
        ColoredPanel physicalPanel = new ColoredPanel(new GridBagLayout());

        // listener to update UI of all package entry panels if a package is selected
        ActionListener selectiveListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // refresh the UI of every package entry panel
                for (Iterator<PackageEntryPanel> iterator = myPackagePanels.iterator(); iterator.hasNext(); ) {
                    PackageEntryPanel entryPanel = iterator.next();
                    entryPanel.updateUI();
                }
            }
        };

        //create software panels for not installed only
        ColoredPanel definedPanel = new ColoredPanel(new GridBagLayout());
        definedPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_PACKAGE_TITLE, true)));
        // Separate row counters keep each grid's rows consecutive: phyCtr for the outer panel,
        // defCtr for the nested panel.
        int phyCtr =0;
        int defCtr =0;
        // Example: packages A (selected), B and C put A at outer row 0, and B and C at nested rows
        // 0 and 1.
        for ( Package p : pkgs ) {
            PackageEntryPanel entryPanel = new PackageEntryPanel(p, p.getDescription());
            myPackagePanels.add(entryPanel);
            // All radio buttons share one group, so choosing one deselects the others.
            btnGrp.add(entryPanel.getRadioButton());

            // remember the preselected package
            if ( p.isSelected() ) {
                selectedBtn = entryPanel.getRadioButton();
            }

            // A selected package gets its own titled border and goes straight into the outer grid;
            // every other package goes into the nested panel.
            if (p.isSelected()) {
                entryPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLED_PACKAGE_TITLE, true)));
                physicalPanel.add(entryPanel, createConstraints(phyCtr++));
            }
            else {
                definedPanel.add(entryPanel, createConstraints(defCtr++));
            }

            entryPanel.getRadioButton().addActionListener(selectiveListener);
        }

        // With one package or none, the nested panel is never placed on the page. In the
        // three-package example it lands at outer row 1 and phyCtr becomes 2.
        if (pkgs.size() > 1) {
            physicalPanel.add(definedPanel, createConstraints(phyCtr++));
        }

        //add license info
        ColoredPanel upgradeModePanel = new ColoredPanel(new GridBagLayout());
        String text = LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPGRADE_LICENSE_INFO, true);

        // Icon in column 0 and text in column 1 of the note's own grid, both with zero insets so
        // the icon sits against the text.
        GridBagConstraints cs = createConstraints(0);
        cs.weightx = 0.0;
        cs.gridwidth = GridBagConstraints.RELATIVE;
        cs.anchor = GridBagConstraints.WEST;
        cs.insets = new Insets(0, 0, 0, 0);
        upgradeModePanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.Info16x16)), cs);
        JLabel textLbl = new JLabel(text);
        cs = createConstraints(0);
        cs.insets = new Insets(0, 0, 0, 0);
        cs.gridx = 1;
        cs.gridwidth = GridBagConstraints.RELATIVE;
        upgradeModePanel.add(textLbl, cs);

        // The note spans the remaining width on the next outer row with a 10-pixel top gap; in the
        // three-package example this is row 2.
        cs = createConstraints(phyCtr++);
        cs.fill = GridBagConstraints.HORIZONTAL;
        cs.gridwidth = GridBagConstraints.REMAINDER;
        cs.insets = new Insets(10, 0, 0, 0);

        physicalPanel.add(upgradeModePanel, cs);

        // The glue row is the only one with vertical weight, so it takes the spare height and
        // keeps the rows above at the top.
        cs = createConstraints(phyCtr++);
        cs.weighty = 1.0;

        if ( selectedBtn != null ) {
            // doClick selects the button and fires its action listeners, so the refresh above runs
            // once for the preselected package.
            selectedBtn.doClick();
        }
        //add stretch component to align child panels to top
        physicalPanel.add(Box.createVerticalGlue(),cs);

        // scroll panel
        final JScrollPane scroll = new JScrollPane(physicalPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Scrollbars appear only when the stacked panels outgrow the page; the scroll pane's own
        // border is removed.
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    public boolean isAnyRadioSelected() {
        // Reports a selection whatever state the radio group is in.
        return true;
    }
}
