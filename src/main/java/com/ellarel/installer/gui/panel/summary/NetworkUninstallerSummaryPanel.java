/*
 * Summary panel for the network uninstaller that drops the destination section by returning null.
 * In place of the selected-edition section, it builds a bordered panel listing the shortcuts
 * stored in the installation record. A localized heading naming the selected package, with HTML
 * stripped, comes first, followed by one bulleted label per shortcut, indented further than the
 * heading. The summary is always enabled and never previewable.
 */
package com.ellarel.installer.gui.panel.summary;

import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NetworkUninstallerSummaryPanel extends UninstallerSummaryPanel {
	private static final long serialVersionUID = 1L;

	public NetworkUninstallerSummaryPanel(String id) {
		super(id);
	}

	@Override
	protected ColoredPanel buildDestinationPanel(File state) {
		return null;
	}

	@Override
	protected ColoredPanel buildSelectedEditionPanel() {
		// i advances once per added label, so the heading and each shortcut pass their own value
		// to createConstraints.
		int i = 0;
		com.ellarel.installer.data.Package mainpkg = InstallerFactory.getInstance(null).getSelectedPackage2();
		ColoredPanel shortcutsPanel = new ColoredPanel(new GridBagLayout());
		shortcutsPanel.setBorder(BorderFactory.createTitledBorder(""));
		JLabel lbl = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNINSTALL_SHORTCUTS_SUMMARY, true, TextTimeVersionUtils.stripHtml(mainpkg.getName())));
		GridBagConstraints c = createConstraints(i++, 0);
		c.insets = new Insets(0, 5, 0, 0);
		shortcutsPanel.add(lbl, c);
		for (JLabel shortcut : getShortcutLabels()) {
			c = createConstraints(i++, 0);
			// A 15-pixel left inset indents the shortcut bullets past the heading's 5-pixel inset.
			c.insets = new Insets(0, 15, 0, 0);
			shortcutsPanel.add(shortcut, c);
		}
		return shortcutsPanel;
	}

	/**
	 * One label per shortcut in the installation record.
	 */
	private List<JLabel> getShortcutLabels() {
		// Labels follow the record's iteration order, and an empty shortcut list leaves the panel
		// holding only the heading.
		List<JLabel> labels = new ArrayList<JLabel>();
		for (String shortcut : InstallerFactory.getInstance(null).getInstallationRecord().getInstalledShortcuts()) {
			labels.add(new JLabel(shortcut, GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT));
		}
		return labels;
	}

	public boolean isSummaryEnabled() {
		return true;
	}

	public boolean isPreviewable() {
		return false;
	}
}
