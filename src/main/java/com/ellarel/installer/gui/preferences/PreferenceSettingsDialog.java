/*
 * Modal dialog with three tabs (proxy connection, CPU cores and disk usage optimization) whose
 * controls only record choices in the fields proxySetting, coreSetting and diskOptimization. Those
 * fields start from the current runtime settings, because field initializers run before the
 * constructor body builds the panels. Pressing OK writes the choices out through applySettings to
 * system properties, the proxy checker and the installer's run-on-exit flag, then disposes the
 * dialog. Cancel and the window close button dispose without applying anything.
 */
package com.ellarel.installer.gui.preferences;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;
import collapsible.CollapsibleBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class PreferenceSettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	// tabs holding the settings panels
	private JTabbedPane tabs;
	
	// proxy settings
	private ColoredPanel proxyPanel;
	
	// cores setting
	private ColoredPanel coresPanel;
	
	//disk optimization setting
	private ColoredPanel diskPanel;
	
	/**
	 * Created in createManualProxyPanel and read only when OK applies a manual proxy.
	 */
	private JTextField proxyHostField;
	private JTextField proxyPortField;
	private JPasswordField proxyPasswordField;
	private JTextField proxyUserField;
	
	// track selected settings
	private InstallConsts.ConnectionMode proxySetting = RuntimeUtilities.getProxySetting();
	/**
	 * Starts from the stored resource level; the cores radio listeners overwrite it, and only
	 * applySettings writes it out.
	 */
	private InstallConsts.ResourceLevel coreSetting = RuntimeUtilities.getCoresSetting();
	/**
	 * Mirrors the installer's run-on-exit flag; the checkbox updates it and OK writes it back.
	 */
	private boolean diskOptimization = InstallerFactory.getInstance(null).isRunOnExit();

	public PreferenceSettingsDialog(InstallerFrame parent) {
		// Delegates with a null warning, so no warning row is added.
		this(parent,null);
	}
	/**
	 * Create a new modal dialog
	 * 
	 * @param parent owner frame
	 * @param warningText optional warning shown above the tabs
	 */
	public PreferenceSettingsDialog(InstallerFrame parent, String warningText) {
		// Modal: setVisible(true) blocks the caller until the dialog is disposed.
		super(parent, true);
		setIconImages(InstallerFrame.getDefaultIconImages());
		setTitle(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHANGE_PREF_SETTINGS, true));
		
		// Closing the window disposes without calling applySettings, so it acts like Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setResizable(false);
		
		ColoredPanel content = new ColoredPanel(new BorderLayout(10, 10));

		// add warning text if any
		if (warningText != null) {
			// Icon and text sit left-aligned above the tabs, padded by an empty border.
			ColoredPanel warningPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
			warningPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.WarningIcon)));
			warningPanel.add(new JLabel(warningText));
			
			warningPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 5, 10));
			
			content.add(warningPanel, BorderLayout.PAGE_START);
		}
		
		// add proxy settings pane
		createProxyPanel();
		// These must run before the tabs are built, since addTab takes the panel fields they
		// assign.
		createCoresPanel();
		createDiskPanel();

		setContentPane(content);

		tabs = new JTabbedPane();
		tabs.setFocusable(false);
		tabs.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_TAB, true);
		// The mnemonic string is parsed as a KeyStroke; a null or unparseable string leaves the
		// proxy tab, at index 0 because it is added first, without a mnemonic.
		String mnemonicKey = LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_TAB_MNEMONIC, false);
		tabs.addTab(title,null,proxyPanel);
		if (mnemonicKey != null) {
			KeyStroke stroke = KeyStroke.getKeyStroke(mnemonicKey);
			if (stroke != null) {
				tabs.setMnemonicAt(0, stroke.getKeyCode());
			}
		}
		
		title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CPU_CORE_TAB, true);
		tabs.addTab(title,null,coresPanel);

		title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DISKUSAGE_OPTIMIZATION_TAB, true);
		tabs.addTab(title,null,diskPanel);
		
		content.add(tabs, BorderLayout.CENTER);

		// add buttons
		content.add(createButtonPanel(), BorderLayout.PAGE_END);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Packing on every show sizes the dialog to its content; the dialog is not resizable,
			// so this sets its size.
			pack();
		}
		super.setVisible(visible);
	}

	private ColoredPanel createButtonPanel() {

		// create action button panel
		ColoredPanel buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
		
		// ok button
		JButton okButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.OK_BUTTON, true));
		okButton.setDefaultCapable(true);
		// OK applies first and disposes second, so the settings are written while the fields still
		// hold the user's input.
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// apply settings to environment
				applySettings();
				
				//close dialog
				dispose();
			}
		});

		buttonPanel.add(okButton);
	
		
		// cancel button
		JButton cancelButton = new JButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANCEL_BUTTON, true));
		// Cancel drops the tracked choices; nothing the listeners recorded leaves the dialog.
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				//close dialog
				dispose();
			}
		});

		buttonPanel.add(cancelButton);
		
		return buttonPanel;
	}

	/**
	 * The cores label is always stored as a system property. The proxy mode is stored and
	 * reapplied when it differs from the current mode or when manual mode is chosen.
	 */
	private void applySettings() {
		// save cores setting
		System.setProperty(InstallerSetting.CoresSetting.getKey(), coreSetting.getLabel());		
		// Example: stored mode DirectConnect and chosen BrowserSetting differ, so the property is
		// written and auto-detection runs. Manual mode is reapplied even when unchanged, so edited
		// host, port or credentials still take effect.
		if ( proxySetting != RuntimeUtilities.getProxySetting() || proxySetting == InstallConsts.ConnectionMode.CustomSetting) {
			// update proxy settings
			System.setProperty(InstallerSetting.ProxySetting.getKey(), proxySetting.getLabel());
			applyProxySettings();
		}
		// The run-on-exit flag is written on every OK, changed or not. The parent is then cast to
		// InstallerGUI and finished, so the owner must be an InstallerGUI.
		InstallerFactory.getInstance(null).setRunOnExit(diskOptimization);

		((InstallerGUI)getParent()).finish();
	}

	private void applyProxySettings() {
		// Java matches cases regardless of order: CustomSetting and DirectConnect take their own
		// branches, and every other mode, such as BrowserSetting, falls to auto-detection.
		switch(proxySetting) {
		default:
			// auto detect connection
			InternetConnectionChecker.getInstance().autoDetectConnection();
			
			break;

		case CustomSetting:
			// The password field returns a char array, which is turned into a String for setProxy.
			String password = String.valueOf(proxyPasswordField.getPassword());

			InternetConnectionChecker.getInstance().setProxy(proxyHostField.getText(), proxyPortField.getText(), proxyUserField.getText(), password);			
			break;

		case DirectConnect:
			// A direct connection clears all four proxy values.
			InternetConnectionChecker.getInstance().setProxy(null, null,null,null);
			break;

		}
	}
	
	private void createProxyPanel() {
		proxyPanel = new ColoredPanel(new GridBagLayout());
		
		// read last used proxy setting
		String lastConnection = RuntimeUtilities.getSettingValue(InstallerSetting.ProxySetting);
	
		// nasty way to add a little padding for each component
		int row = 0;
		// An empty 8-pixel left border indents each radio button.
		Border buttonBorder = BorderFactory.createEmptyBorder(0, 8, 0, 0);
		JRadioButton directButton = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECT_CONNECTION, true));
		directButton.setBorder(buttonBorder);
		directButton.setBackground(this.getBackground());
		// Non-opaque, so the radio takes the panel colour behind it.
		directButton.setOpaque(false);
		directButton.setFocusPainted(false);
		directButton.setSelected(lastConnection.equals(InstallConsts.ConnectionMode.DirectConnect.getLabel()));
		proxyPanel.add(directButton, createConstraints(row++));
		
		JRadioButton autodetectConnection = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION, true));
		autodetectConnection.setSelected(lastConnection.equals(InstallConsts.ConnectionMode.BrowserSetting.getLabel()));
		autodetectConnection.setBorder(buttonBorder);
		autodetectConnection.setBackground(this.getBackground());
		autodetectConnection.setOpaque(false);
		autodetectConnection.setFocusPainted(false);

		// add info label indicating location where setting needs to be adjusted
		ColoredPanel autodetectPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		autodetectPanel.add(autodetectConnection);
		JLabel infoLabel = new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.Info16x16));
		// The tooltip names the place to change the system proxy, with one text for Windows and
		// one for other systems.
		if (RuntimeUtilities.IS_WINDOWS) {
			infoLabel.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION_TOOLTIP_WIN, true));
		} else {
			infoLabel.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTO_DETECT_CONNECTION_TOOLTIP_LIN, true));		
		}
		autodetectPanel.add(infoLabel);
		
		GridBagConstraints c = createConstraints(row++);
		// Extra right inset on the auto-detect row; top and left keep the default 10 pixels.
		c.insets = new Insets(10, 0, 0, 10);
		
		proxyPanel.add(autodetectPanel, c);

		// settings panel
		ColoredPanel settings = createManualProxyPanel();

		// The manual radio is the title component of a CollapsibleBorder wrapped around the proxy
		// fields panel, not a row of its own; the border starts expanded only when manual mode was
		// the stored choice.
		final JRadioButton manualConnection = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.MANUAL_CONNECTION, true));
		boolean selected = lastConnection.equals(InstallConsts.ConnectionMode.CustomSetting.getLabel());
		manualConnection.setSelected(selected);
		manualConnection.setBackground(this.getBackground());
		manualConnection.setFocusPainted(false);
		CollapsibleBorder border = new CollapsibleBorder(manualConnection, BorderFactory.createTitledBorder(""));
		border.setExpanded(selected);
		settings.setBorder(border);
		border.setPanel(settings);

		c = createConstraints(row++);

		proxyPanel.add(settings, c);
		
		
		// add buttons to group
		ButtonGroup group = new ButtonGroup();
		group.add(manualConnection);
		group.add(autodetectConnection);
		group.add(directButton);
		
		// add listener
		ActionListener directListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The direct and auto listeners collapse the border and record their mode;
				// updateUI refreshes the settings panel so the change shows. The manual listener
				// only records its mode and refreshes.
				border.setExpanded(false);
				proxySetting = InstallConsts.ConnectionMode.DirectConnect;
				settings.updateUI();
			}
		};

		// add listener
		ActionListener autoListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				border.setExpanded(false);
				proxySetting = InstallConsts.ConnectionMode.BrowserSetting;
				settings.updateUI();
			}
		};
		
		// add listener
		ActionListener manualListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				proxySetting = InstallConsts.ConnectionMode.CustomSetting;
				settings.updateUI();
			}
		};
		
		autodetectConnection.addActionListener(autoListener);
		directButton.addActionListener(directListener);
		manualConnection.addActionListener(manualListener);	
	}
	/**
	 * Two-column grid: labels at gridx 0 and fields at gridx 1, with the row counter restarted so
	 * each field shares its label's row.
	 */
	private ColoredPanel createManualProxyPanel() {
		ColoredPanel panel = new ColoredPanel(new GridBagLayout());
		
		int row = 0;
		GridBagConstraints c = createConstraints(row++);
	
		panel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_HOST, true)),c);
		c = createConstraints(row++);
		panel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_PORT, true)),c);
		
		c = createConstraints(row++);
		panel.add(new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_USER, true)),c);
		
		JLabel label = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_PASS, true));
		c = createConstraints(row++);
		// The password row carries the largest vertical weight in the grid, so extra height goes
		// to that row.
		c.weighty=10;
		panel.add(label,c);

		// fill values from settings
		String host = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyServer);
		String port = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPort);
		String user = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyUser);
		String password = RuntimeUtilities.getSettingValue(InstallerSetting.ProxyPwd);
		
		row = 0;
		// text fields for proxy host, port and credentials
		proxyHostField = new JTextField(host, 20);
		c = createConstraints(row++);
		c.gridx=1;
		panel.add(proxyHostField, c);
		
		proxyPortField = new JTextField(port,20);
		c = createConstraints(row++);
		c.gridx=1;
		panel.add(proxyPortField, c);
		
		proxyUserField = new JTextField(user,20);
		c = createConstraints(row++);
		c.gridx=1;
		panel.add(proxyUserField, c);
		
		proxyPasswordField = new JPasswordField(password,20);
		c = createConstraints(row++);
		c.gridx=1;
		panel.add(proxyPasswordField,c);

		// A 5-pixel strut in row 4 adds space under the password field.
		c = createConstraints(row++);
		panel.add(Box.createVerticalStrut(5), c);
		
		return panel;
	}
	
	/**
	 * Shared defaults for every grid cell: column 0, the given row, horizontal fill, half the
	 * horizontal weight and 10-pixel insets on top, left and right. Callers adjust fields on the
	 * returned object afterwards.
	 */
	private static GridBagConstraints createConstraints(int row) {
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady=0;      //reset to default
		c.weightx = 0.5;   //request any extra horizontal space
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(10,10,0,10);
		c.gridx = 0;
		c.gridy = row;

		return c;
	}

	private void createDiskPanel() {
		diskPanel = new ColoredPanel(new GridBagLayout());
		int row = 0;
		
		//add label with UI info
		JLabel diskUsageMsg = new JLabel();
		// The label exists only to lend its default font to this read-only, word-wrapping text
		// area.
		JTextArea jta = new JTextArea();   
		jta.setFont( diskUsageMsg.getFont() );   
		jta.setEditable( false ) ;   
		jta.setBackground( this.getBackground() );  
		jta.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DISKUSAGE_OPTIMIZATION_PREF_MESSAGE, true)); 
		jta.setLineWrap( true ) ;   
		jta.setWrapStyleWord( true ) ; 
		jta.setMaximumSize(new Dimension(225, 0));
		GridBagConstraints warnMsg = createConstraints(row++);
		// REMAINDER makes the message the last cell in its row.
		warnMsg.gridwidth =  GridBagConstraints.REMAINDER;
		diskPanel.add(jta,warnMsg);

		// nasty way to add a little padding for each component
		Border buttonBorder = BorderFactory.createEmptyBorder(0, 8, 0, 0);
		
		JCheckBox diskCheckBox = new JCheckBox(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DISKUSAGE_OPTIMIZATION_CHECKBOX, true));
		diskCheckBox.setSelected(diskOptimization);
		diskCheckBox.setBackground(this.getBackground());
		diskCheckBox.setBorder(buttonBorder);
		diskCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click copies the checkbox state into diskOptimization; it only reaches the
				// installer when OK is pressed.
				diskOptimization = diskCheckBox.isSelected();
			}
		});		
		GridBagConstraints c = createConstraints(row++);
		diskPanel.add(diskCheckBox, c);
		
		//add stretch component to align child panels to top
		GridBagConstraints cp = createConstraints(row++);
	    // The glue's weight takes the spare height so the rows above stay at the top; with fill
	    // NONE it does not stretch.
	    cp.weighty = 100;
	    cp.fill = GridBagConstraints.NONE;
	    diskPanel.add(Box.createVerticalGlue(), cp);
	}	
	
	private void createCoresPanel() {
		coresPanel = new ColoredPanel(new GridBagLayout());
		
		int row=0;
		
		// The stored cores label decides which radio starts selected; a label matching none leaves
		// all three unselected and coreSetting at its initial value.
		String cores = RuntimeUtilities.getSettingValue(InstallerSetting.CoresSetting);


		//add label with UI info
		JLabel coresMsg = new JLabel();
		JTextArea jta = new JTextArea();   
		jta.setFont( coresMsg.getFont() );   
		jta.setEditable( false ) ;   
		jta.setBackground( this.getBackground() );  
		jta.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CORE_MESSAGE, true)); 
		jta.setLineWrap( true ) ;   
		jta.setWrapStyleWord( true ) ; 
		jta.setMaximumSize(new Dimension(225, 0));
		GridBagConstraints warnMsg = createConstraints(row++);
		warnMsg.gridwidth =  GridBagConstraints.REMAINDER;
		coresPanel.add(jta,warnMsg);

		// nasty way to add a little padding for each component
		Border buttonBorder = BorderFactory.createEmptyBorder(0, 8, 0, 0);
		
		JRadioButton max = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.MAXIMUM_CORE, true));
		max.setSelected(cores.equals(InstallConsts.ResourceLevel.Maximum.getLabel()));
		max.setBorder(buttonBorder);
		max.setBackground(getBackground());
		max.setOpaque(false);
		max.setFocusPainted(false);		
		
		GridBagConstraints c = createConstraints(row++);
		coresPanel.add(max, c);
		
		JRadioButton recommended = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.RECOMMENDED_CORE, true));
		recommended.setSelected(cores.equals(InstallConsts.ResourceLevel.Recommended.getLabel()));
		recommended.setBorder(buttonBorder);
		recommended.setBackground(getBackground());
		recommended.setOpaque(false);
		recommended.setFocusPainted(false);		
		
		c = createConstraints(row++);
		coresPanel.add(recommended, c);

		JRadioButton min = new JRadioButton(LocaleManager.getLocalizedString(StaticLanguageBundleKey.MINIMUM_CORE, true));
		min.setBorder(buttonBorder);
		min.setBackground(getBackground());
		min.setOpaque(false);
		min.setFocusPainted(false);
		min.setSelected(cores.equals(InstallConsts.ResourceLevel.Minimum.getLabel()));

		c = createConstraints(row++);
		coresPanel.add(min, c);

		//add stretch component to align child panels to top
		GridBagConstraints cp = createConstraints(row++);
	    cp.weighty = 100;
	    cp.fill = GridBagConstraints.NONE;
	    coresPanel.add(Box.createVerticalGlue(), cp);	
		
		// Grouping makes the three levels exclusive; each listener below only records its level in
		// coreSetting.
		ButtonGroup btnGrp = new ButtonGroup();
		btnGrp.add(min);
		btnGrp.add(recommended);
		btnGrp.add(max);
		
		// listeners
		ActionListener minListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				coreSetting = InstallConsts.ResourceLevel.Minimum;
			}
		};

		// add listener
		ActionListener recommendedListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				coreSetting = InstallConsts.ResourceLevel.Recommended;	
			}
		};
		
		// add listener
		ActionListener maxListener = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				coreSetting = InstallConsts.ResourceLevel.Maximum;
			}
		};
		
		min.addActionListener(minListener);
		recommended.addActionListener(recommendedListener);
		max.addActionListener(maxListener);	
		
	
	}
	
	/**
	 * Opens the dialog with no owner, packed and centered; being modal, setVisible blocks until it
	 * is closed.
	 */
	public static void main(String ... args) {
		PreferenceSettingsDialog dialog = new PreferenceSettingsDialog(null);
		dialog.pack();
		GuiUtils.centerOnScreen(dialog);
		dialog.setVisible(true);
	}
}
