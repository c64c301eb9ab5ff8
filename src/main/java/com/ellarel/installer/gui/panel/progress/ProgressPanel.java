/*
 * Shows one installation step as a title label, a detail label and a fixed-size progress bar
 * stacked in a single grid column. A caller sets the maximum with setProgress, then reports each
 * step through setResult. setResult enables the components, splits the localized message into
 * title and detail text and, once the bar is full, picks a check, warning or error icon from the
 * callback status. The failed flag is shared by setResult and complete, and it stops a later OK or
 * complete from replacing a warning or error icon until reset clears it.
 */
package com.ellarel.installer.gui.panel.progress;

import com.ellarel.installer.api.InstallListener.CallbackResult;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class ProgressPanel {
	public static ProgressView createProgressView(final String title) {
		return new ProgressView(title);
	}

	public static class ProgressView extends ColoredPanel {
		private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.gui.panel.progress.ProgressPanel");

		private static final long serialVersionUID = 1L;

		private final JProgressBar progressBar;
		private final JLabel titleLabel;
		private final JLabel detailLabel;
		/**
		 * Set when a full bar is reported with a status other than OK; it is read and written
		 * inside the event-thread runnables.
		 */
		boolean failed = false;

		public ProgressView(String title) {
			super(new GridBagLayout());
			titleLabel = new JLabel(title);
			titleLabel.setEnabled(false);
			detailLabel = new JLabel();
			detailLabel.setEnabled(false);

			// Both label fonts shrink by one point when the Windows DPI setting is Medium or lower
			// in the enum order, that is, when compareTo returns zero or less.
			if (RuntimeUtilities.getWindowsDpiSetting().compareTo(RuntimeUtilities.DpiSetting.Medium) <= 0) {
				titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() - 1f));
				detailLabel.setFont(detailLabel.getFont().deriveFont(titleLabel.getFont().getSize() - 1f));
			}

			// Progress bar with a fixed size, independent of the layout
			progressBar = new JProgressBar() {
				private static final long serialVersionUID = 1L;
				// Returning this same 10x10 size as preferred, minimum and maximum keeps the bar
				// from widening the column, while the BOTH fill from createConstraints still
				// stretches it across its cell.
				private final Dimension size = new Dimension(10, 10);

				@Override
				public Dimension getPreferredSize() {
					return size;
				}

				@Override
				public Dimension getMinimumSize() {
					return size;
				}

				@Override
				public Dimension getMaximumSize() {
					return size;
				}
			};

			progressBar.setEnabled(false);
			progressBar.setIndeterminate(false);
			progressBar.setStringPainted(true);
			progressBar.setString("");
			progressBar.setVisible(true);
			layoutComponents();
		}

		private void layoutComponents() {
			// Each component takes the next row of the single column: title at 0, detail at 1, bar
			// at 2 and horizontal glue at 3.
			int i = 0;
			GridBagConstraints c = createConstraints(i++);
			add(titleLabel, c);
			c = createConstraints(i++);
			add(detailLabel, c);
			c = createConstraints(i++);
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			add(progressBar, c);
			c = createConstraints(i++);
			add(Box.createHorizontalGlue(), c);
		}

		private GridBagConstraints createConstraints(final int gridy) {
			GridBagConstraints c = new GridBagConstraints();
			c.ipady = 0;
			c.weightx = 0.1;
			c.weighty = 0.0;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = gridy;
			c.fill = GridBagConstraints.BOTH;
			// Every row leaves 5 pixels of space below it.
			c.insets = new Insets(0, 0, 5, 0);
			return c;
		}

		public void setProgress(final int total) {
			progressBar.setMaximum(total);
		}

		public void setIndeterminate(final boolean indeterminte) {
			progressBar.setIndeterminate(indeterminte);
		}

		public void reset() {
			this.failed = false;
		}

		// Splits a message at "<br>" or a newline into title and detail text
		private String[] splitMessage(String m) {
			// The "<br>" case is checked first, so a message holding both markers splits only on
			// "<br>". The -1 limit keeps a trailing empty part, so "A<br>" gives ["A", ""] and
			// index 1 always exists. Only parts 0 and 1 are cleaned, and setResult ignores any
			// further parts.
			if (m.contains("<br>")) {
				String[] parts = m.split("<br>", -1);
				parts[0] = TextTimeVersionUtils.stripHtml(parts[0]).replace("&lt;", "<").replace("</html>", "");
				parts[1] = TextTimeVersionUtils.stripHtml(parts[1]).replace("&lt;", "<").replace("</html>", "");
				return parts;
			} else if (m.contains("\n")) {
				String[] parts = m.split("\n", -1);
				parts[0] = TextTimeVersionUtils.stripHtml(parts[0]);
				parts[1] = TextTimeVersionUtils.stripHtml(parts[1]);
				return parts;
			}
			// With no marker the whole message is one element, which setResult shows as the title
			// with an empty detail.
			return new String[] { m };
		}

		/**
		 * Fills the bar; the check icon shows unless a failure was reported.
		 */
		public void complete() {
			// Queued on the event thread, so it runs after any setResult updates that were already
			// queued.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressBar.setValue(progressBar.getMaximum());
					if (!failed) {
						titleLabel.setIcon(GuiUtils.getLocalizedIcon(ResourceKey.CheckIcon));
					}
				}
			});
		}

		/**
		 * Enabling and showing the components happens on the calling thread, while the value, text
		 * and icon updates are queued to the event thread with the captured progress, key and
		 * args.
		 */
		public void setResult(final CallbackResult status, final LanguageBundleKey key, final int progress, final Object... args) {
			progressBar.setString("");
			progressBar.setEnabled(true);
			titleLabel.setEnabled(true);
			detailLabel.setEnabled(true);
			if (!progressBar.isVisible()) {
				progressBar.setVisible(true);
			}

			logger.trace(key + ", Total: " + progressBar.getMaximum() + " done: " + progress);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressBar.setValue(progress);
					String msg = "";
					// A null key gives an empty message, which clears both labels.
					if (key != null) {
						msg = LocaleManager.getLocalizedString(key, true, args);
					}
					String[] msgParts = splitMessage(msg);
					if (msgParts.length > 1) {
						titleLabel.setText(msgParts[0]);
						detailLabel.setText(msgParts[1]);
					} else {
						titleLabel.setText(msg);
						detailLabel.setText("");
					}

					// Icons appear only once the value reaches the maximum. For example, with
					// maximum 10, progress 5 gives 0.5 and clears the icon, while progress 10
					// gives 1.0 and takes the status branch.
					if (progressBar.getPercentComplete() >= 1.0) {
						switch (status) {
							case OK:
								if (!failed) {
									titleLabel.setIcon(GuiUtils.getLocalizedIcon(ResourceKey.CheckIcon));
								}
								break;
							case Warning:
								failed = true;
								titleLabel.setIcon(GuiUtils.getLocalizedIcon(ResourceKey.WarningIcon));
								break;
							// Any status other than OK or Warning is shown as an error.
							default:
								failed = true;
								titleLabel.setIcon(GuiUtils.getLocalizedIcon(ResourceKey.ErrorIcon));
								break;
						}
					} else {
						titleLabel.setIcon(null);
					}
				}
			});

		}
	}
}
