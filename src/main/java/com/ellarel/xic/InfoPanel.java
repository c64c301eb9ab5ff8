/*
 * Shows a notification's details as a two-column GridBag grid, with localized labels for date,
 * version and description in column 0 and their values in column 1. The description goes into a
 * read-only HtmlTextPane. It is rendered as HTML when its trimmed text starts with "<html" and as
 * plain text otherwise. Only the HTML form listens for hyperlinks, which open through
 * GuiUtils.openUrl. setText replaces the pane's content later, and getTextPane exposes the pane
 * itself.
 */
package com.ellarel.xic;

import app.resources.GuiUtils;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;

public class InfoPanel extends ColoredPanel implements HyperlinkListener {

	private static final Logger LOGGER = LogUtils.getLogger(InfoPanel.class.getName());

	private static final long serialVersionUID = 1L;

	private HtmlTextPane textPane;

	public InfoPanel() {
		// Passes null for every value, so the value labels start empty and the description pane is
		// plain text until setText fills it.
		this(null, null, null, null);
	}

	public InfoPanel(String date, String description, String version, Color backgroundColor) {
		super(new GridBagLayout());
		buildLayout(date, version, description);
	}

	private void buildLayout(String date, String version, String description) {
		textPane = null;
		GridBagConstraints innerConstraints;
		// Trimming first lets HTML with leading whitespace or newlines still pass the "<html"
		// prefix test below.
		if (description != null) {
			description = description.trim();
		}
		if (description != null && description.startsWith("<html")) {
			textPane = new HtmlTextPane("text/html;charset=UTF-8", description);
			textPane.addHyperlinkListener(this);
		} else {
			textPane = new HtmlTextPane("text/plain;charset=UTF-8", description);
		}
		textPane.setEditable(false);
		textPane.setOpaque(false);

		// Build the layout.
		add(createValueCell(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DATE, true)),
				createConstraints(0, 0));
		innerConstraints = createConstraints(1, 0);
		// A weightx of 10 on the date value gives column 1 nearly all spare width, which keeps the
		// label column as narrow as its text.
		innerConstraints.weightx = 10.0;
		add(createValueCell(date), innerConstraints);
		add(createValueCell(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NOTIFICATION_VERSION, true)),
				createConstraints(0, 1));
		add(createValueCell(version), createConstraints(1, 1));

		innerConstraints = createConstraints(0, 2);
		innerConstraints.weighty = 0.0;
		innerConstraints.gridheight = GridBagConstraints.RELATIVE;
		// NORTH pins the description label to the top of its row, so it lines up with the first
		// line of a tall text pane instead of centring beside it.
		innerConstraints.anchor = GridBagConstraints.NORTH;
		add(createValueCell(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DESCRIPTION, true)),
				innerConstraints);

		innerConstraints = createConstraints(1, 2);
		innerConstraints.weightx = 0.0;
		add(textPane, innerConstraints);

		// Glue in row 3 with weighty 1 takes all leftover height in both columns, so rows 0 to 2
		// stay packed at the top of the panel.
		innerConstraints = createConstraints(0, 3);
		innerConstraints.weighty = 1.0;
		add(Box.createVerticalGlue(), innerConstraints);

		innerConstraints = createConstraints(1, 3);
		innerConstraints.weighty = 1.0;
		add(Box.createVerticalGlue(), innerConstraints);

	}

	private ColoredPanel createValueCell(String text) {
		JLabel label = new JLabel(text);
		label.setOpaque(false);
		label.setAlignmentY(0);

		// The left-aligned FlowLayout has no horizontal gap and a 4-pixel vertical gap, so each
		// label gets 4 pixels of space above and below it.
		ColoredPanel innerPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
		innerPanel.add(label);
		innerPanel.setOpaque(false);
		return innerPanel;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only ACTIVATED, a click, opens the link's URL. Any other event, such as entering or
		// leaving a link, sets the panel's cursor to a hand.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			GuiUtils.openUrl(event.getURL().toString());
		} else {
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
	}

	public void setText(String text) {
		textPane.setText(text);
	}

	public JComponent getTextPane() {
		return textPane;
	}

	/**
	 * These are the shared defaults for every cell: fill in both directions, ipadx 10 to widen the
	 * cell, top-left anchor and zero insets. Callers then override the weights, anchor or height
	 * for individual cells.
	 */
	protected static GridBagConstraints createConstraints(int x, int y) {
		final GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.ipadx = 10;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridx = x;
		constraints.gridy = y;
		return constraints;
	}
}
