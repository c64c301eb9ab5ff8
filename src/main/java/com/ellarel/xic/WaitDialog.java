/*
 * A modal wait dialog holding a single indeterminate progress view with a localized wait message.
 * The no-argument constructor makes the XIC window its owner, and setMessage replaces the shown
 * text with the given key, passed to the view as an OK result.
 */
package com.ellarel.xic;

import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.progress.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

public class WaitDialog extends JDialog {
	private static final long serialVersionUID = 6967549814168397338L;
	private ProgressPanel.ProgressView progressPanel;

	public WaitDialog() {
		this(XIC.getInstance(), true);
	}

	public WaitDialog(Frame aFrame, boolean b) {
		super(aFrame, b);
		initLayout();
		// Packing after the layout is built sizes the dialog to the progress view.
		this.pack();
	}

	private void initLayout() {
		ColoredPanel mainPane = new ColoredPanel(new BorderLayout());
		progressPanel = ProgressPanel.createProgressView(LocaleManager.getLocalizedString(StaticLanguageBundleKey.WAIT_MSG, true));
		progressPanel.setIndeterminate(true);
		mainPane.add(progressPanel, BorderLayout.CENTER);
		setContentPane(mainPane);
	}

	public void setMessage(LanguageBundleKey messageKey) {
		progressPanel.setResult(InstallListener.CallbackResult.OK, messageKey, 0);
	}
}
