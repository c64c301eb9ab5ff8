/*
 * Shows a scrollable, single-choice list of installed editions offered for update, with one
 * radio-button panel and HTML description for each entry of UpdaterAPI.getEditions(). Panels are
 * built in the map's iteration order, and the first one is clicked by code once all listeners are
 * attached, so an edition is selected when the panel opens. Selecting a button marks the matching
 * package selected in the install data, clears the previously selected one, and passes the edition
 * info to onInstalledEditionFound. Each selection then restyles every panel: the chosen one gets a
 * bold label and an enabled description, while the others get plain and disabled ones.
 */
package com.ellarel.installer.gui.panel.update;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpdaterAPI;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.slf4j.Logger;

/**
 * Metacontainer for a panel containing a list of edition options which can be updated
 */
public class UpdatePackagePanel extends BasePanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by populateEditions in grid-row order; the shared action listener walks it to restyle
	 * every panel on each selection.
	 */
	protected List<UpdatePackagePanel.EditionRadioPanel> myUpdatePanels;

	private static final boolean SHOW_OUTLINE = false;

	private static final Logger LOGGER = LogUtils.getLogger(UpdatePackagePanel.class.getName());

	public UpdatePackagePanel(String description) {
		super(null, description);

		setLayout(new BorderLayout(0, 10));

		myUpdatePanels = new ArrayList<>();

		populateEditions();
	}

	protected void populateEditions() {

		ButtonGroup editionButtonGroup = new ButtonGroup();

		ColoredPanel editionsPanel = new ColoredPanel(new GridBagLayout());
		JRadioButton initiallyDefaultButton = null;
		// One listener instance serves all buttons, because a change of selection alters the look
		// of both the newly selected panel and the previously selected one.
		ActionListener selectListener = new ActionListener() {
			/**
			 * Called when one of the radio buttons is selected This method causes all of
			 * the radio button panels to update their UI, causing them to restyle their
			 * contained descriptions depending on which button is selected.
			 */
			@Override
			public void actionPerformed(ActionEvent ae) {
				for (UpdatePackagePanel.EditionRadioPanel p : myUpdatePanels) {
					p.updateUI();
				}
			}
		};

		// the first edition is marked as default and will be selected
		boolean isDefaultSet = true;
		int gridy = 0;
		// The installer instance is cast to UpdaterAPI, so a factory result of another type makes
		// this line throw ClassCastException.
		UpdaterAPI updaterAPI = (UpdaterAPI) InstallerFactory.getInstance(null);
		for (Map.Entry<String, InstalledEditionInfo> update2iei : updaterAPI.getEditions().entrySet()) {
			String name = update2iei.getKey();
			InstalledEditionInfo info = update2iei.getValue();

			UpdatePackagePanel.EditionRadioPanel p = new UpdatePackagePanel.EditionRadioPanel(name, info);
			myUpdatePanels.add(p);
			// The group keeps at most one edition selected. Selecting one deselects the previous
			// button, which fires that button's item listener with a deselected state.
			editionButtonGroup.add(p.getRadioButton());
			// Only the first entry is kept, and which edition that is depends on the iteration
			// order of the map returned by getEditions.
			if (isDefaultSet) {
				initiallyDefaultButton = p.getRadioButton();
				isDefaultSet = false;
			}

			// add to the panel
			editionsPanel.add(p, createConstraints(gridy++));

			p.getRadioButton().addActionListener(selectListener);
		}

		// glue at the bottom so the edition panels don't stretch
		GridBagConstraints c = createConstraints(gridy++);
		c.weighty = 1.0d;
		editionsPanel.add(Box.createVerticalGlue(), c);
		JScrollPane pane = new JScrollPane(editionsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setBorder(null);
		add(pane, BorderLayout.CENTER);

		// With no editions the button stays null and nothing is selected. doClick fires the item
		// listener, which marks the package and reports the edition, and then the shared action
		// listener, which restyles the panels.
		if (initiallyDefaultButton != null) {
			initiallyDefaultButton.doClick();
		}
	}

	@Override
	public JComponent getContentComponent() {
		return this;
	}

	/**
	 * Builds single-column constraints: the component fills its cell, takes all extra width, gets
	 * 10 px of internal width and 5 px of internal height padding, and sits 10 px from each side.
	 * Only the row changes between calls.
	 */
	protected static GridBagConstraints createConstraints(int row) {
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.ipady = 5;
		c.ipadx = 10;
		c.weightx = 1.0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 10, 0, 10);
		c.gridx = 0;
		c.gridy = row;
		return c;
	}

	@Override
	public int getDefaultWidth() {
		return 20000;
	}

	/**
	 * Stores info for a single radio button list which can be updated
	 */
	protected static class EditionRadioPanel extends ColoredPanel {

		private static final long serialVersionUID = 1L;

		private String editionName;
		private InstalledEditionInfo editionInfo;
		private String description;
		private JRadioButton radioButton;
		private HtmlTextPane editionInfoPane;
		/**
		 * Shared by all instances and taken lazily from the first radio button built, on the
		 * assumption that every button uses the same base font.
		 */
		private static Font plain;
		private static Font bold;

		public EditionRadioPanel(String editionName, InstalledEditionInfo iei) {

			super(new GridBagLayout());
			this.editionName = editionName;
			editionInfo = iei;
			UpdaterAPI updaterAPI = (UpdaterAPI) InstallerFactory.getInstance(null);
			description = updaterAPI.getInstalledDescription(iei);
			buildPanel(description);
		}

		private void buildPanel(String desc) {

			editionInfoPane = new HtmlTextPane("text/html;charset=UTF-8", desc);
			// On Linux, disabled text in the description uses a brighter shade of the pane's
			// foreground, which affects every edition that is not selected.
			if (RuntimeUtilities.IS_LINUX) {
				editionInfoPane.setDisabledTextColor(editionInfoPane.getForeground().brighter());
			}
			radioButton = new JRadioButton(editionName);
			if (plain == null) {
				plain = radioButton.getFont();
				bold = radioButton.getFont().deriveFont(Font.BOLD);
			}
			final InstallerBaseAPI installer = InstallerFactory.getInstance(null);
			// Fires on both selection and deselection. The package found by this edition's ref key
			// gets its selected flag set to match, and onInstalledEditionFound runs only when the
			// button becomes selected.
			radioButton.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ae) {
					installer.getInstallData().getPkgByRef(editionInfo.getRefKey()).setSelected(radioButton.isSelected());
					if (radioButton.isSelected()) {
						installer.onInstalledEditionFound(editionInfo);
					}
				}
			});
			radioButton.setFocusPainted(false);

			add(radioButton, createConstraints(0));

			editionInfoPane.setEditable(false);
			editionInfoPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 5));
			editionInfoPane.setBackground(ResourceManager.panelBackground);
			add(editionInfoPane, createConstraints(1));

		}

		/**
		 * The null check covers calls made before buildPanel has created the pane, when
		 * radioButton is also still null. super.updateUI runs in either case.
		 */
		@Override
		public void updateUI() {
			if (editionInfoPane != null) {
				editionInfoPane.setEnabled(radioButton.isSelected());
				if (radioButton.isSelected()) {
					radioButton.setFont(bold);
				} else {
					radioButton.setFont(plain);
				}
			}
			super.updateUI();
		}

		public JRadioButton getRadioButton() {
			return radioButton;
		}
	}
}
