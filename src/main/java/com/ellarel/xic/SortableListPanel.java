package com.ellarel.xic;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import app.resources.GuiUtils;
import app.notify.NotificationListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A component that contains a sort by drop down and a list of ItemPanelBase objects sorted accordingly.
 *
 */
public abstract class SortableListPanel extends ColoredPanel implements NotificationListener {
	private static final long serialVersionUID = 1L;
	protected List<ItemPanelBase> items;
	protected ColoredPanel listPanel;
	protected ColoredPanel sortPanel;
	protected JComboBox<SortOption> sortCombo;
	protected ColoredPanel extraHeader;
	protected Dimension listSize;
	protected LanguageBundleKey emptyKey;
	
	/**
	 * buildUI runs from this constructor, so the subclass overrides it calls run before subclass
	 * fields are initialised and must not rely on them.
	 */
	public SortableListPanel() {
		super(new BorderLayout());
		buildUI();
	}

	public Dimension getListSize() {
		return listSize;
	}

	public void setListSize(Dimension listSize) {
		this.listSize = listSize;
	}

	public abstract List<ItemPanelBase> loadItems();

	/**
	 * Creates an extra header to place to the right of the combo-box
	 * 
	 * @return The panel as described That will lie to the right of the sort-box horizontally
	 */
	public abstract ColoredPanel createExtraHeader();

	/**
	 * A list of Sort Options this object has. Be sure to update onSortChanged method to reflect the options!
	 * 
	 * @return The list of possible sort options.
	 */
	public abstract List<SortOption> getSortOptions();

	/**
	 * Should call setItems(newItems) with the new sorted list when sorted
	 * 
	 * @param newOption
	 *            The new sort option.
	 */
	public abstract void onSortChanged(SortOption newOption);

	/**
	 * Creates the panel to use for showing for when there is no items to show.
	 * 
	 * @return The panel when there is no items matching the criteria.
	 */
	public abstract ColoredPanel createEmptyPanel();

	/**
	 * Gets the key used for emptyMessage in Message panel
	 * 
	 * @return The key for the No results to show message
	 */
	public abstract LanguageBundleKey getEmptyKey();

	private void buildUI() {
		{
			ColoredPanel contentPanel = this;
			// loadItems must not return null; setItems and the size check below dereference the
			// list.
			items = loadItems();
			listPanel = new ColoredPanel(new GridBagLayout());
			setItems(items);
			JScrollPane scrollPane = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Five or more items keep the vertical scroll bar always visible; fewer show it only
			// when needed. The scroll pane created above is replaced in both cases.
			if(items.size() >= 5) {
				scrollPane = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);				
			} else {
				scrollPane = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);				
			}
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
			contentPanel.add(scrollPane, BorderLayout.CENTER);
			listPanel.updateUI();

			sortPanel = new ColoredPanel(new BorderLayout());
			sortCombo = new JComboBox<SortOption>();
			for (SortOption next : getSortOptions()) {
				sortCombo.addItem(next);
			}
			// The listener is added after the options are filled in, so filling the combo never
			// calls onSortChanged.
			sortCombo.addActionListener(new ActionListener() {

				/* (non-Javadoc)
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				@Override
				public void actionPerformed(ActionEvent arg0) {
					SortOption selectedOption = (SortOption) sortCombo.getSelectedItem();
					onSortChanged(selectedOption);
				}

			});
			ColoredPanel sortPanel1 = new ColoredPanel(new FlowLayout());

			sortPanel1.add(
					new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_SORT_BY_LABEL, true)));
			sortPanel1.add(sortCombo);
			sortPanel.add(sortPanel1, BorderLayout.WEST);
			extraHeader = createExtraHeader();
			// A null extra header leaves the EAST slot empty.
			if (extraHeader != null) {
				sortPanel.add(extraHeader, BorderLayout.EAST);
			}
			contentPanel.add(this.sortPanel, BorderLayout.PAGE_START);
		}
		this.updateUI();
	}

	public void setItems(List<ItemPanelBase> items) {
		// items must not be null. This list also becomes the one refreshItemViews walks.
		this.listPanel.removeAll();
		this.items = items;
		// An empty list shows the subclass's empty panel on row 0, with glue below it to keep the
		// panel at the top.
		if (this.items.isEmpty()) {
			// Just show message
			GridBagConstraints gbc = GuiUtils.createConstraints(0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			this.listPanel.add(createEmptyPanel(), gbc);
			GridBagConstraints gbc2 = GuiUtils.createConstraints(1);
			gbc2.weighty = 20;
			gbc2.fill = GridBagConstraints.BOTH;
			this.listPanel.add(Box.createVerticalGlue(), gbc2);
		} else {
			GridBagConstraints gbc = GuiUtils.createConstraints(0);
			int gridy = 0;
			gbc.insets = new Insets(5,5,5,5);
			// Items are stacked one per row from 0 in list order, so the list order is the
			// displayed sort order. The trailing glue takes the spare height.
			for(ItemPanelBase panel: this.items) {
				gbc.gridy = gridy++;
				listPanel.add(panel, gbc);
			}
			GridBagConstraints gbcGlue = GuiUtils.createConstraints(gridy);
			gbcGlue.weighty = 10;
			listPanel.add(Box.createVerticalGlue(), gbcGlue);
		}
		refreshItemViews();
		this.listPanel.updateUI();
	}

	public void reloadItems() {
		setItems(loadItems());
	}

	/**
	 * Discards all children and rebuilds, calling loadItems and getSortOptions again. The sort
	 * combo is recreated, so the previous selection is not kept.
	 */
	public void rebuildUI() {
		this.removeAll();
		this.setLayout(new BorderLayout());
		buildUI();
	}

	/**
	 * Iterates through all items and calls setButtonSizes() and then update ui
	 */
	public void refreshItemViews() {
		for(ItemPanelBase nextItem: this.items) {
			nextItem.setButtonSizes();
		}
		this.updateUI();
	}

	/**
	 * toString returns the label, so combo boxes show "Install Date" rather than the constant
	 * name.
	 */
	public static enum SortOption {
		Date("Date"), Version("Version"), Type("Type"), InstallDate("Install Date"),;

		// This is for JComboBox and JList
		@Override
		public String toString() {
			return label;
		}

		final String label;

		SortOption(String label) {
			this.label = label;
		}
	}
}
