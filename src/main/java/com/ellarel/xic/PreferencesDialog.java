/*
 * A modal, single-instance dialog that edits notification preferences: the fetch interval, which
 * notification types to show, and whether to start automatically. The constructor builds the
 * widgets and fills them through loadPreferences, which reloads the shared PreferencesManager and
 * copies its Preferences into the controls. OK copies the controls back with applyToPreferences,
 * saves, refreshes the XIC window and hides the dialog. Cancel reloads the stored values, so
 * unsaved edits are thrown away. Both directions of this copying go through the per-type check
 * boxes held in typeCheckBoxes.
 */
package com.ellarel.xic;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.xic.data.Preferences;
import com.ellarel.xic.data.Preferences.NotificationFetchInterval;
import app.resources.GuiUtils;
import app.notify.LocalizedException;
import app.notify.PreferencesManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class PreferencesDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Created when the class is initialised, so the whole dialog is built, and the preferences are
	 * read, before getInstance first returns.
	 */
	private static final PreferencesDialog INSTANCE = new PreferencesDialog();
	private ColoredPanel contentPanel;
	private JComboBox<Preferences.NotificationFetchInterval> intervalCombo;
	private JCheckBox autoStartBox;
	private ColoredPanel typesPanel;
	private ColoredPanel intervalPanel;
	/**
	 * Keyed by notification type; a type whose box the constructor skipped has no entry.
	 */
	private Hashtable<NotificationType, JCheckBox> typeCheckBoxes;
	private ColoredPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private PreferencesManager preferencesManager;
	/**
	 * The font a plain label gets, read once when the class loads.
	 */
	protected static final Font defaultFont = (new JLabel()).getFont();

	private PreferencesDialog() {
		setModal(true);
		this.setTitle(LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_PREFERENCES_MENU, true));
		this.setResizable(false);
		preferencesManager = PreferencesManager.getInstance();
		preferencesManager.reload();
		contentPanel = new ColoredPanel();
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = GuiUtils.createConstraints(0, 0);

		intervalPanel = new ColoredPanel(new BorderLayout());
		intervalPanel
				.setBorder(
						BorderFactory
								.createTitledBorder(LocaleManager
										.getLocalizedString(StaticLanguageBundleKey.XIC_PREF_CHECK_INTERVAL_LABEL, true)));

		this.intervalCombo = new JComboBox<>();
		for (final NotificationFetchInterval nextItem : NotificationFetchInterval.values()) {
			intervalCombo.addItem(nextItem);
		}
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		intervalPanel.add(intervalCombo, BorderLayout.CENTER);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 0, 5, 0);
		// The interval panel fills row 0 and spans every column.
		contentPanel.add(intervalPanel, gbc);

		typesPanel = new ColoredPanel();
		typesPanel
				.setBorder(BorderFactory
						.createTitledBorder(LocaleManager
								.getLocalizedString(StaticLanguageBundleKey.XIC_PREF_SHOW_NOTIFICATION_TYPE, true)));
		typesPanel.setLayout(new GridBagLayout());
		typeCheckBoxes = new Hashtable<>();
		
		// Generate the type check boxes
		{
			int x = 0;
			int y = 0;
			// First show the types we support
			for (final NotificationType nextItem : NotificationType.values()) {
				// The new-software type gets a box only when the local cache answers a ping;
				// otherwise it has no box, and neither loadPreferences nor applyToPreferences ever
				// touches it.
				if ((nextItem == NotificationType.INTERNAL_NEW_SW_NOTIFICATION_E)
						&& !RuntimeUtilities.pingLocalCache()) {
					continue; // Cache not available (!) do not display
				}
				final GridBagConstraints gbc1 = GuiUtils.createConstraints(x, y);
				final JCheckBox nextBox = new JCheckBox(preferencesManager.getTypeLabel(nextItem));
				typesPanel.add(nextBox, gbc1);
				// Boxes fill a two-column grid row by row; with three types the cells are (0,0),
				// (1,0) and (0,1).
				x++;
				if (x > 1) {
					// Adjust
					x = 0;
					y++;
				}
				typeCheckBoxes.put(nextItem, nextBox);
			}
			// Restarts the counters for the outer content grid: the types panel goes in row 1 and
			// the auto-start box in row 2, each two columns wide.
			y = 1;
			x = 0;
			GridBagConstraints gbcNotif = GuiUtils.createConstraints(x, y++, 2);
			gbcNotif.insets = new Insets(0, 0, 5, 0);
			gbcNotif.anchor = GridBagConstraints.WEST;
			contentPanel.add(typesPanel, gbcNotif);
			gbcNotif = GuiUtils.createConstraints(x, y++, 2);
			gbcNotif.insets = new Insets(0, 10, 5, 0);
			this.autoStartBox = new JCheckBox(
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_PREF_AUTO_START, true));
			contentPanel.add(autoStartBox, gbcNotif);
		}
		this.buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
		this.okButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.OK_BUTTON, true));
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Edits are written into the manager's live Preferences object before saving, so
				// after a failed save they stay in memory until loadPreferences reloads them.
				Preferences prefs = PreferencesDialog.this.preferencesManager.getPreferences();
				PreferencesDialog.this.applyToPreferences(prefs);
				try {
					PreferencesDialog.this.preferencesManager.save();
					{
						XIC xic = XIC.getInstance();
						xic.refresh(false);
					}					
					// The dialog hides only after both save and refresh succeed; on a
					// LocalizedException it stays open and shows the error, using a generic
					// message when the exception has none.
					PreferencesDialog.this.setVisible(false);
				} catch (LocalizedException e1) {
					String exceptionMsg = e1.getLocalizedMessage();
					if (exceptionMsg == null) {
						exceptionMsg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_PREF_SAVE_ERROR_MSG, true);
					}
					GuiUtils
							.showInfoMessage(
									LocaleManager.getLocalizedString(StaticLanguageBundleKey.XIC_PREF_SAVE_ERROR_TITLE, true),
									exceptionMsg, XIC.getInstance());
				}
			}

		});
		this.cancelButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANCEL_BUTTON, true));
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloading from the manager resets every control, which discards changes made
				// since the dialog opened.
				PreferencesDialog.this.loadPreferences();
				PreferencesDialog.this.setVisible(false);
			}

		});
		this.buttonPanel.add(okButton);
		this.buttonPanel.add(cancelButton);

		// The buttons go in column 1, row 3, below the auto-start box and aligned to the right.
		gbc = GuiUtils.createConstraints(1, 3);
		gbc.anchor = GridBagConstraints.EAST;
		contentPanel.add(buttonPanel, gbc);

		this.add(contentPanel);
		// The controls must exist before loading, since loadPreferences writes into each of them.
		loadPreferences();
		this.pack();
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b) {
		// Packs again before showing, then sets the interval panel's preferred width to the types
		// panel's width, which is only known after layout, and packs once more. The modal call
		// blocks, so this must happen before showing.
		if(b == true) {
			this.pack();
			this.intervalPanel.setPreferredSize(new Dimension(this.typesPanel.getWidth(), this.intervalPanel.getHeight()));
			this.pack();
		}
		super.setVisible(b);
	}

	/**
	 * Loads preferences into this dialog
	 */
	private void loadPreferences() {
		// Fetches the manager again and rereads its stored values, so the controls show what was
		// last saved rather than what was last applied.
		this.preferencesManager = PreferencesManager.getInstance();
		this.preferencesManager.reload();
		Preferences prefs = preferencesManager.getPreferences();
		NotificationFetchInterval selectedInterval = prefs.getSelectedInterval();
		this.intervalCombo.setSelectedItem(selectedInterval);
		List<NotificationType> notificationTypes = prefs.getSelectedNotificationTypes();
		// Clear out all entries
		for (JCheckBox nextCheckBox : this.typeCheckBoxes.values()) {
			nextCheckBox.setSelected(false);
		}
		// Set entires in the interface to selected
		for (NotificationType nextType : notificationTypes) {
			JCheckBox cBox = this.typeCheckBoxes.get(nextType);
			if (cBox != null) {
				cBox.setSelected(true);
			}
		}

		autoStartBox.setSelected(prefs.isAutoStart());
	}

	private Preferences applyToPreferences(Preferences preferences) {
		preferences.setAutoStart(this.autoStartBox.isSelected());
		preferences.setSelectedInterval((NotificationFetchInterval) intervalCombo.getSelectedItem());
		List<NotificationType> selectedTypes = new ArrayList<>();
		// The selected list follows the Hashtable's own iteration order, not the enum order.
		for (NotificationType nextType : typeCheckBoxes.keySet()) {
			JCheckBox nextBox = typeCheckBoxes.get(nextType);
			if (nextBox.isSelected()) {
				selectedTypes.add(nextType);
			}
		}
		preferences.setSelectedNotificationTypes(selectedTypes);
		return preferences;
	}

	public static PreferencesDialog getInstance() {
		return INSTANCE;
	}

	protected JTextArea createMessageArea(String text) {
		final JTextArea popupMessageLabel = new JTextArea(text);
		popupMessageLabel.setOpaque(false);
		// text must be non-null because its length sets the height: 45 pixels above 50 characters,
		// 20 otherwise, at a fixed width of 300.
		popupMessageLabel.setPreferredSize(new Dimension(300, text.length() > 50 ? 45 : 20));
		popupMessageLabel.setEditable(false);
		popupMessageLabel.setLineWrap(true);
		popupMessageLabel.setWrapStyleWord(true);
		popupMessageLabel.setFont(defaultFont);

		return popupMessageLabel;
	}
}
