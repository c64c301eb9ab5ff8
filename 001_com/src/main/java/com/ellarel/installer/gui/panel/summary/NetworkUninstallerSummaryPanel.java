package com.ellarel.installer.gui.panel.summary;

import com.ellarel.installer.api.Installer;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.utils.NameUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class NetworkUninstallerSummaryPanel extends UninstallerSummaryPanel {
	private static final long serialVersionUID = 1L;

	public NetworkUninstallerSummaryPanel(String id) {
		super(id);
	}

	/**
	 * This summary has no file panel, and the state file is ignored.
	 */
	@Override
	protected BasePanel createFilePanel(File state) {
		return null;
	}

	/**
	 * The header label names the main package. It is followed by one label per shortcut, indented
	 * 15 pixels against the header's 5.
	 */
	@Override
	protected BasePanel createShortcutsPanel() {
		int i = 0;
		com.ellarel.installer.data.Package mainpkg = Installer.getInstance(null).getPackage();
		BasePanel shortcutsPanel = new BasePanel(new GridBagLayout());
		shortcutsPanel.setBorder(BorderFactory.createTitledBorder(""));
		JLabel lbl = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNINSTALL_SHORTCUTS_SUMMARY, true, NameUtils.normalize(mainpkg.getName())));
		GridBagConstraints c = createConstraints(i++, 0);
		c.insets = new Insets(0, 5, 0, 0);
		shortcutsPanel.add(lbl, c);
		for (JLabel shortcut : getShortcutLabels()) {
			c = createConstraints(i++, 0);
			c.insets = new Insets(0, 15, 0, 0);
			shortcutsPanel.add(shortcut, c);
		}
		return shortcutsPanel;
	}

	@Override
	public boolean isSummaryEnabled() {
		return true;
	}

	/**
	 * This summary is never offered as a preview.
	 */
	@Override
	public boolean isPreviewable() {
		return false;
	}
}
