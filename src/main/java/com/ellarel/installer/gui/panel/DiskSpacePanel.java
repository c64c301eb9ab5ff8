/*
 * Titled box of label pairs for disk-space figures: each row has a localized caption on the left
 * and an empty value label on the right that other code fills through the getters. Two
 * constructors build different row sets, and createLabel formats every caption with an optional
 * bullet icon and a left inset. A getter returns null when its row was not built by the
 * constructor that was used.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.PanelFactory;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DiskSpacePanel extends ColoredPanel {

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Value labels; archiveSizeLabel exists only with the four-argument constructor and
     * includeArchive, finalUsageLabel only with the three-argument constructor, and
     * availableSpaceLabel only when includeAvailable is true.
     */
    private JLabel downloadSizeLabel;

    private JLabel noSizeLabel;

    private JLabel availableSpaceLabel;

    private JLabel archiveSizeLabel;

    private JLabel finalUsageLabel;

    /**
     * Creates the panel without bullets in front of the entries
     *
     * @param includeAvailable whether or not the available disk space shall be displayed
     */
    public DiskSpacePanel(final boolean includeAvailable) {
        // Default inset of 13 pixels and no bullet.
        this(includeAvailable, false, 13);
    }

    /**
     * The constructor to add a bullet in front the entries
     *
     * @param includeAvailable whether or not the available disk space shall be displayed
     * @param addIcon whether or not an icon shall be added in front the entries
     * @param iconGap the left inset of each entry in pixels
     */
    public DiskSpacePanel(final boolean includeAvailable, final boolean addIcon,
                    final int iconGap) {
        super(new GridBagLayout( ));
        setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_NO_SIZE_TITLE, true)));
        // Rows are numbered as they are added, so skipped rows leave no gaps; for example, with
        // includeAvailable true the rows are download 0, no-size 1, final usage 2 and available 3.
        int row = 0;
        final JLabel downloadSizeLabelTitle = createLabel(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_FOR_DOWNLOAD, addIcon,
                        iconGap);
        downloadSizeLabel = new JLabel( );
        GridBagConstraints cst = PanelFactory.createConstraints(row, 0);
        // The caption cell gets no extra width and the value cell gets weightx 1.0, so any spare
        // horizontal space goes to the values.
        cst.weightx = 0.0;
        add(downloadSizeLabelTitle, cst);
        cst = PanelFactory.createConstraints(row, 1);
        cst.weightx = 1.0;
        add(downloadSizeLabel, cst);
        row++;
        final JLabel noSizeLabelTitle = createLabel(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_NO_SIZE, addIcon, iconGap);
        noSizeLabel = new JLabel( );
        cst = PanelFactory.createConstraints(row, 0);
        cst.weightx = 0.0;
        add(noSizeLabelTitle, cst);
        cst = PanelFactory.createConstraints(row, 1);
        cst.weightx = 1.0;
        add(noSizeLabel, cst);
        row++;
        final JLabel finalSizeLabelTitle = createLabel(
                        StaticLanguageBundleKey.FINAL_DISK_SPACE_USAGE, addIcon, iconGap);
        finalUsageLabel = new JLabel( );
        cst = PanelFactory.createConstraints(row, 0);
        cst.weightx = 0.0;
        add(finalSizeLabelTitle, cst);
        cst = PanelFactory.createConstraints(row, 1);
        cst.weightx = 1.0;
        add(finalUsageLabel, cst);
        row++;
        if (includeAvailable) {
            final JLabel availableSpaceLabelTitle = createLabel(
                            StaticLanguageBundleKey.AVAILABLE_DISK_SPACE, addIcon, iconGap);
            availableSpaceLabel = new JLabel( );
            cst = PanelFactory.createConstraints(row, 0);
            cst.weightx = 0.0;
            add(availableSpaceLabelTitle, cst);
            cst = PanelFactory.createConstraints(row, 1);
            cst.weightx = 1.0;
            add(availableSpaceLabel, cst);
            row++;
        }

    }

    /**
     * Row set that can include the archive figure but has no final-usage row; with includeArchive
     * false and includeAvailable true the rows are download 0, no-size 1 and available 2.
     */
    public DiskSpacePanel(final boolean includeAvailable, final boolean includeArchive,
                    final boolean addIcon, final int iconGap) {
        super(new GridBagLayout( ));
        setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_NO_SIZE_TITLE, true)));
        int row = 0;
        final JLabel downloadSizeLabelTitle = createLabel(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_FOR_DOWNLOAD, addIcon,
                        iconGap);
        downloadSizeLabel = new JLabel( );
        GridBagConstraints cst = PanelFactory.createConstraints(row, 0);
        cst.weightx = 0.0;
        add(downloadSizeLabelTitle, cst);
        cst = PanelFactory.createConstraints(row, 1);
        cst.weightx = 1.0;
        add(downloadSizeLabel, cst);
        row++;
        // The archive row goes between download and no-size, so every later row moves down by one
        // when it is present.
        if (includeArchive) {
            final JLabel archiveSizeLabelTitle = createLabel(
                            StaticLanguageBundleKey.REQUIRED_DISK_SPACE_FOR_ARCHIVE, addIcon,
                            iconGap);
            archiveSizeLabel = new JLabel( );
            cst = PanelFactory.createConstraints(row, 0);
            cst.weightx = 0.0;
            add(archiveSizeLabelTitle, cst);
            cst = PanelFactory.createConstraints(row, 1);
            cst.weightx = 1.0;
            add(archiveSizeLabel, cst);
            row++;
        }
        final JLabel noSizeLabelTitle = createLabel(
                        StaticLanguageBundleKey.REQUIRED_DISK_SPACE_NO_SIZE, addIcon, iconGap);
        noSizeLabel = new JLabel( );
        cst = PanelFactory.createConstraints(row, 0);
        cst.weightx = 0.0;
        add(noSizeLabelTitle, cst);
        cst = PanelFactory.createConstraints(row, 1);
        cst.weightx = 1.0;
        add(noSizeLabel, cst);
        row++;
        // The last row does not increment row, because nothing follows it.
        if (includeAvailable) {
            final JLabel availableSpaceLabelTitle = createLabel(
                            StaticLanguageBundleKey.AVAILABLE_DISK_SPACE, addIcon, iconGap);
            availableSpaceLabel = new JLabel( );
            cst = PanelFactory.createConstraints(row, 0);
            cst.weightx = 0.0;
            add(availableSpaceLabelTitle, cst);
            cst = PanelFactory.createConstraints(row, 1);
            cst.weightx = 1.0;
            add(availableSpaceLabel, cst);
        }
    }

    /**
     * Utility method shared between the constructors to create a label
     */
    private JLabel createLabel(final LanguageBundleKey languageKey, final boolean addIcon,
                    final int iconGap) {
        // When addIcon is true the bullet sits to the left of the text; in both cases the empty
        // border indents the caption by iconGap pixels on the left only.
        JLabel title;
        if (addIcon) {
            title = new JLabel(LocaleManager.getLocalizedString(languageKey, true),
                            GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
        } else {
            title = new JLabel(LocaleManager.getLocalizedString(languageKey, true));
        }
        title.setBorder(BorderFactory.createEmptyBorder(0, iconGap, 0, 0));
        return title;
    }

    /**
     * @return the downloadSizeLabel
     */
    public JLabel getDownloadSizeLabel( ) {
        return downloadSizeLabel;
    }

    /**
     * @return the noSizeLabel
     */
    public JLabel getNoSizeLabel( ) {
        return noSizeLabel;
    }

    /**
     * @return the availableSpaceLabel
     */
    public JLabel getAvailableSpaceLabel( ) {
        return availableSpaceLabel;
    }

    /**
     * @return the archiveSizeLabel
     */
    public JLabel getArchiveSizeLabel( ) {
        return archiveSizeLabel;
    }

    /**
     * @return the finalUsageLabel
     */
    public JLabel getFinalUsageLabel( ) {
        return finalUsageLabel;
    }
}
