/*
 * A border that draws a wrapped border shifted down so its top edge runs through the middle of a
 * toggle button painted at its upper left. Mouse presses and releases on that button are forwarded
 * to it. After each forwarded event the expanded state follows the button's selection. That state
 * enables or disables the components of the panel given to setPanel, and when collapsible it also
 * shows or hides them.
 */
package collapsible;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class CollapsibleBorder implements MouseListener, SwingConstants, Border {
	/**
	 * Horizontal offset in pixels of the painted button; handleMouseEvent subtracts it to map
	 * panel coordinates to button coordinates.
	 */
	int indent = 5;
	private JToggleButton toggleButton;
	private final boolean collapsible;
	private JPanel panel;
	/**
	 * Set on each paint and null until the first one, so mouse events before then are ignored.
	 */
	private Rectangle bounds;
	private Border border;
	private boolean expanded = false;

	public CollapsibleBorder(JToggleButton btn, Border b) {
		this(btn, b, false);
	}

	public CollapsibleBorder(JToggleButton btn, Border b, boolean collapsible) {
		toggleButton = btn;
		border = b;
		this.collapsible = collapsible;
	}

	public void setPanel(JPanel panel) {
		this.panel = panel;
		if (this.panel != null) {
			this.panel.addMouseListener(this);
		}

		// Reapplies the current state so the new panel's children match it at once.
		setExpanded(expanded);
	}

	private void setTreeEnabled(JComponent c, boolean enabled) {
		if (c != null) {
			c.setEnabled(enabled);
			// A component with any value for the client property NOT_COLLAPSIBLE stays visible and
			// is only enabled or disabled.
			if (collapsible && (c.getClientProperty("NOT_COLLAPSIBLE") == null)) {
				c.setVisible(enabled);
			}
			Component[] comps = c.getComponents();

			for (int i = 0; i < comps.length; i++) {
				// Skipping the toggle button keeps it usable for expanding again.
				if (comps[i] != toggleButton) {
					if (comps[i] instanceof JScrollPane) {
						// A scroll pane is replaced by its view, so the view rather than the pane
						// is enabled or disabled.
						comps[i] = ((JScrollPane) comps[i]).getViewport().getView();
					} else if (comps[i] instanceof JPanel) {
						setTreeEnabled((JPanel) comps[i], enabled);
					}
					comps[i].setEnabled(enabled);
					if (comps[i] instanceof JTextComponent) {
					}
				}
			}
		}
	}

	public void setExpanded(boolean expand) {
		expanded = expand;
		if (panel != null) {
			Component[] comps = panel.getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof JComponent) {
					setTreeEnabled((JComponent) comps[i], expanded);
				}
			}
		}
		if (panel != null) {
			panel.updateUI();
		}
	}

	public JToggleButton getToggleButton() {
		return toggleButton;
	}

	public void setToggleButton(JToggleButton b) {
		toggleButton = b;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		Dimension ps = toggleButton.getPreferredSize();
		Insets insets = border.getBorderInsets(c);
		// The top inset grows to the button height so content starts below the button.
		insets.top = Math.max(insets.top, ps.height);
		return insets;
	}

	public boolean isCollapsible() {
		return collapsible;
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Insets borderInsets = border.getBorderInsets(c);
		Insets insets = getBorderInsets(c);
		// This is half the extra top space. For example, a button height of 20 and a wrapped top
		// inset of 2 give a top inset of 20 and an offset of 9, so the wrapped border is drawn
		// from y+9 with height h-9.
		int temp = (insets.top - borderInsets.top) / 2;
		border.paintBorder(c, g, x, y + temp, w, h - temp);
		Dimension size = toggleButton.getPreferredSize();
		bounds = new Rectangle(indent, 0, size.width, size.height);
		// The button is stamped into the panel's graphics here rather than laid out by this
		// border, so clicks reach it only through handleMouseEvent.
		SwingUtilities.paintComponent(g, toggleButton, (Container) c, bounds);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
		handleMouseEvent(me);
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		handleMouseEvent(me);
	}

	private void handleMouseEvent(MouseEvent me) {
		if ((bounds != null) && bounds.contains(me.getX(), me.getY())) {
			// mouse is on the collapsed button
			// so delegate the event to the button
			Point p = me.getPoint();
			// Subtracting the indent makes x relative to the button; y needs no shift because
			// bounds start at 0.
			p.translate(-indent, 0);
			toggleButton.setBounds(bounds);
			toggleButton.dispatchEvent(
					new MouseEvent(toggleButton, me.getID(), me.getWhen(), me.getModifiers(), p.x, p.y, me.getClickCount(),
							me.isPopupTrigger(), me.getButton()));
			// Forwarding both press and release gives the toggle button the pair it needs to
			// change selection, and its selection is read only after that.
			setExpanded(toggleButton.isSelected());
			if (!toggleButton.isValid()) {
				panel.updateUI();
			}
		}
	}
}
