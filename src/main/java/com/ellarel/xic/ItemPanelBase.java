/*
 * Base for one list row: a gradient panel with info on the west, buttons on the east and an
 * optional extra panel at the bottom. layoutPanels builds it from three factory methods that
 * subclasses supply. Subclasses must call layoutPanels themselves once their own fields are ready,
 * because the base constructor does not. The class also keeps the parent list's shared button size
 * at the widest width reported and builds fixed-size read-only text areas.
 */
package com.ellarel.xic;

import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.GradientPanel;

import app.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public abstract class ItemPanelBase extends GradientPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fonts taken from a fresh JLabel; these are the only two fonts that info areas accept.
	 */
	public static final Font defaultFont = new JLabel().getFont();
	public static final Font boldFont = defaultFont.deriveFont(Font.BOLD);
	/**
	 * Passed as both gradient colors in the constructor, which gives a flat fill.
	 */
	protected static Color background = ResourceManager.getColor(ResourceManager.ResourceKey.DefaultBackgroundForPanels);
	protected SortableListPanel parent;
	protected static final boolean debug = false;

	public ItemPanelBase(SortableListPanel parent)
	{
		super(new BorderLayout(), background, background);
		this.parent = parent;
	}

	protected void layoutPanels()
	{
		// Removes earlier children so that calling this again rebuilds the row instead of stacking
		// components.
		removeAll();

		ColoredPanel infoPanel = createInfoPanel();
		ColoredPanel buttonPanel = createButtonPanel();
		ColoredPanel extraPanel = createExtraPanel();
		// A null factory result leaves its region empty, and non-opaque panels let the gradient
		// show through.
		if (infoPanel != null)
		{
			infoPanel.setOpaque(false);
			add(infoPanel, BorderLayout.WEST);
		}
		if (buttonPanel != null)
		{
			buttonPanel.setOpaque(false);
			add(buttonPanel, BorderLayout.EAST);
		}
		if (extraPanel != null)
		{
			extraPanel.setOpaque(false);
			add(extraPanel, BorderLayout.PAGE_END);
		}

		// Without a title the row gets a light gray line border; otherwise it gets a titled border
		// in bold.
		if (getTitle() == null)
		{
			setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		}
		else
		{
			TitledBorder border = BorderFactory.createTitledBorder(getTitle());
			border.setTitleFont(border.getTitleFont().deriveFont(Font.BOLD));
			setBorder(border);
		}

		updateUI();
	}

	protected String getTitle()
	{
		return null;
	}

	protected JTextArea createInfoArea(String text)
	{
		JTextArea info = new JTextArea(text)
		{
			private static final long serialVersionUID = 1L;
			private Font font = defaultFont;
			
			@Override
			public Font getFont()
			{
				return font;
			}

			@Override
			public void setFont(Font font)
			{
				// Any font other than the two shared ones is replaced by defaultFont, so the area
				// only ever switches between plain and bold.
				if (font != defaultFont
						&& font != boldFont)
				{
					font = defaultFont;
				}
				super.setFont(font);
				this.font = font;
			}
			
			
		};
		info.setOpaque(false);
		// Fixed 300-pixel width; text longer than 50 characters gets a height of 45 pixels for
		// wrapping (a 60-character path, for example), and shorter text gets 20.
		info.setPreferredSize(new Dimension(300, text.length() > 50 ? 45 : 20));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		
		return info;
	}

	protected abstract void setButtonSizes();
	
	protected void adjustPreferredSize(Dimension size) {
		// Keeps the widest size seen: a narrower size never shrinks it, and on a tie the first
		// size stays.
		if (parent.getListSize() == null)
		{
			parent.setListSize(size);
		}
		else if (size.getWidth() > parent.getListSize().getWidth())
		{
			parent.setListSize(size);
		}
	}
	
	protected abstract ColoredPanel createButtonPanel();

	protected abstract ColoredPanel createInfoPanel();

	protected abstract ColoredPanel createExtraPanel();
}
