/*
 * Builds the summary shown before an update: the selected edition's name, with a scripts panel
 * below it when the edition has scripts to run, plus two boxes in the left column with the current
 * and target versions. The class supplies overrides for hooks of SummaryPanel: a 5 px indent and
 * left inset, no download panel, and a row hook that appends the version boxes. Both the edition
 * and the versions are read from the installer instance returned by InstallerFactory.
 */
package com.ellarel.installer.gui.panel.summary;

import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;

import app.resources.GuiUtils;
import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Summary shown before updating. It adds the current and target versions to the left column, and
 * shows the selected edition with its scripts.
 */
public class UpdateSummaryPanel extends SummaryPanel {
	private static final long serialVersionUID = 1L;

	public UpdateSummaryPanel(String description) {
		super(description);
	}

	@Override
	protected ColoredPanel buildSelectedEditionPanel() {
		InstallerBaseAPI installerBaseAPI = InstallerFactory.getInstance(null);
		Package edition = installerBaseAPI.getSelectedPackage2();

		ColoredPanel editionPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};
		if (true) {
			editionPanel.setBorder(BorderFactory.createTitledBorder(
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_SUMMAY_SELECTED_EDITION, true)));
		}
		// The edition name is used as given, without the stripHtml step the uninstall summary
		// applies to its edition name.
		JLabel label = new JLabel(edition.getName(), GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON),
				SwingConstants.LEFT);
		editionPanel.add(label, createConstraints(0, 0));

		// The scripts panel goes in row 1, under the edition name, and only when the edition has
		// scripts to run.
		if (edition.hasScriptsToExecute()) {
			editionPanel.add(buildScriptsPanel(edition), createConstraints(1, 0));
		}
		return editionPanel;
	}

	@Override
	protected Insets getEntryInsets() {
		// Only the left side is inset, by 5 px, which matches the indent that getIndent returns.
		return new Insets(0, 5, 0, 0);
	}

	@Override
	protected int getIndent() {
		return 5;
	}

	/**
	 * Returns null, so no download folder panel is built for updates.
	 */
	@Override
	protected ColoredPanel buildDownloadPanel(File downloadFolder) {
		// No download path shown
		return null;
	}

	/**
	 * Appends the two version boxes to the left column, starting at the given row, and returns the
	 * next free row. For example, given row 3, the current version goes in row 3, the target
	 * version in row 4, and 5 is returned.
	 */
	@Override
	protected int adjustRow(int row, ColoredPanel leftPanel) {
		JLabel label;
		ColoredPanel versionPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};
		versionPanel.setBorder(BorderFactory.createTitledBorder(
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.CURRENT_VERSION, true)));
		InstallerBaseAPI installerApi = InstallerFactory.getInstance(null);
		// The current version is read from the installation record, so it reflects what is
		// installed now and not the package being applied.
		label = new JLabel(installerApi.getInstallationRecord().getVersion(),
				GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
		versionPanel.add(label, createConstraints(0, 0));
		// The post-increment places this box at the incoming row and moves the counter on for the
		// next box.
		leftPanel.add(versionPanel, createConstraints(row++, 0));

		ColoredPanel updateVersionPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};
		updateVersionPanel.setBorder(BorderFactory.createTitledBorder(
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_VERSION, true)));
		// The target version comes from the installer itself, through getVersion2, rather than
		// from the installation record.
		label = new JLabel(installerApi.getVersion2(), GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON),
				SwingConstants.LEFT);
		updateVersionPanel.add(label, createConstraints(0, 0));
		leftPanel.add(updateVersionPanel, createConstraints(row++, 0));

		// The returned row has been advanced by exactly two, one for each box added.
		return row;
	}
}
