/*
 * A Swing panel that collects a username and password, checks them against the shared auth session
 * on a background SwingWorker, and reports failures in localized dialogs. The login button starts
 * a new thread that runs attemptLogin. attemptLogin rejects empty fields, freezes the inputs and
 * calls testLoginWithNewSetting. That method waits for the connection helper, starts a LoginWorker
 * and blocks on loginLock until the worker's done() notifies it. Flags the worker sets (proxy auth
 * needed, certificate error) can open a proxy dialog or a certificate prompt and retry
 * recursively. Document listeners on both fields keep the session token in step with the typed
 * credentials.
 */
package com.ellarel.installer.gui;

import app.auth.AuthException;
import app.auth.AuthFailureException;
import app.auth.AuthSessionHolder;
import app.dialogs.InternetConnectionHelper;
import app.net.HttpException2;
import app.net.HttpStatus;
import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import callbacks.CollapseCallback;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.internetsettings.ProxySettingsDialog;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.HyperlinkPanel;
import com.ellarel.installer.gui.panel.progress.ProgressDialog;
import com.ellarel.installer.gui.panel.progress.ProgressTask;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;

public class UserLoginPanel extends HyperlinkPanel {
	private static final long serialVersionUID = 1L;
	private JPasswordField passwordField;
	private JTextField usernameField;
	private JButton testButton;
	private final CollapseCallback callback;
	private InstallerFrame parentFrame;
	private HtmlTextPane messageArea;
	private JLabel usernameLabel;
	private JLabel passwordLabel;
	private Color defaultLabelColor;
	/**
	 * Set true only by the worker after a non-null login result, or by cacheCredentials when the
	 * session already holds a token for the typed username; reset at the start of each test and on
	 * every text change.
	 */
	private boolean loginSucceeded = false;
	/**
	 * Together with lastPassword and savedSession, records the credentials and token of the last
	 * successful login so cacheCredentials can restore that token when the same text is typed
	 * again.
	 */
	private String lastUsername;
	private String lastPassword;
	private String savedSession;
	/**
	 * Static, so every instance shares one monitor: the thread in testLoginWithNewSetting waits on
	 * it and LoginWorker.done() notifies it.
	 */
	private final static Object loginLock = new Object();
	private static final Logger logger = LogUtils.getLogger(UserLoginPanel.class.getName());
	/**
	 * Set by the worker on an HttpException2, then read after it finishes to decide whether to
	 * open the proxy dialog and retry.
	 */
	private boolean proxyAuthNeeded = false;
	private boolean noContent = false;
	/**
	 * Set by the worker on an SSLException; causes done() to show nothing and the waiting thread
	 * to show the certificate prompt instead.
	 */
	boolean httpsCertError = false;
	/**
	 * Chooses the Abort or Cancel label for the second button and is passed negated to
	 * InternetConnectionHelper.
	 */
	private final boolean abortOnCancel;
	private ColoredPanel loginFieldsPanel;

	/**
	 * When display is false only the fields panel and an empty button panel are built, so
	 * messageArea stays null and testButton stays null unless a caller uses getLoginButton.
	 */
	public UserLoginPanel(InstallerFrame frame, CollapseCallback callback, boolean display,
			boolean abortInsteadCancel) {
		super(new BorderLayout(10, 10));
		parentFrame = frame;
		abortOnCancel = abortInsteadCancel;
		this.callback = callback;

		if (display) {
			messageArea = (HtmlTextPane) createTextComponent(
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_MSG, true));
			messageArea.setFixedBackground(this.getBackground());
			messageArea.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));

			ColoredPanel pane = new ColoredPanel(new BorderLayout());
			pane.setBorder(BorderFactory.createTitledBorder(""));

			messageArea.setPreferredSize(new Dimension(150, 200));
			pane.add(messageArea, BorderLayout.CENTER);
			this.add(pane, BorderLayout.PAGE_START);
		}

		ColoredPanel pane = new ColoredPanel(new BorderLayout());
		pane.setBorder(BorderFactory.createTitledBorder(""));
		// The fields panel is built before the buttons; the Enter key handler reads testButton
		// only when a key is pressed, so it is fine that the button does not exist yet.
		pane.add(buildFieldsPanel(display), BorderLayout.WEST);
		this.add(pane, BorderLayout.CENTER);

		this.add(createButtonPanel(display), BorderLayout.PAGE_END);
	}

	private ColoredPanel createButtonPanel(boolean display) {
		ColoredPanel buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));

		// Cancel/Abort only calls callback.getInstance(); it does not touch the fields or the
		// session.
		if (display) {
			buttonPanel.add(getLoginButton());
			JButton button2 = GuiUtils.createButton(
					abortOnCancel ? StaticLanguageBundleKey.LOGIN_ABORT : StaticLanguageBundleKey.CANCEL_BUTTON,
					abortOnCancel ? StaticLanguageBundleKey.LOGIN_ABORT_MNEMONIC
							: StaticLanguageBundleKey.CANCEL_BUTTON_MNEMONIC);
			button2.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					UserLoginPanel.this.callback.getInstance();
				}
			});
			buttonPanel.add(button2);
			// testButton is non-null here because getLoginButton created it just above.
			testButton.requestFocus();
		}
		return buttonPanel;
	}

	/**
	 * When started from the login button this runs on its own thread, so the blocking waits in
	 * testLoginWithNewSetting stay off the event thread. Example: username "  " with password "x"
	 * colors the username label red, the password label default, shows the empty-fields message
	 * and returns false without contacting the server or the callback.
	 */
	public boolean attemptLogin() {
		if (passwordField.getPassword().length <= 0 || usernameField.getText().trim().length() == 0) {

			if (passwordField.getPassword().length <= 0) {
				passwordLabel.setForeground(GuiUtils.errorColor);
			} else {
				passwordLabel.setForeground(defaultLabelColor);
			}

			if (usernameField.getText().trim().length() == 0) {
				usernameLabel.setForeground(GuiUtils.errorColor);
			} else {
				usernameLabel.setForeground(defaultLabelColor);
			}

			GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(
					StaticLanguageBundleKey.USER_NAME_OR_PASSWD_EMPTY_TITLE, true),
					getFormattedMessage(StaticLanguageBundleKey.USER_NAME_OR_PASSWD_EMPTY_MSG), parentFrame);
			return false;
		}

		// Saves the current cursors so they can be put back after setBusy swaps in the wait
		// cursor.
		Cursor cursor = getCursor();
		Cursor cursorField = usernameField.getCursor();
		setBusy();
		loginSucceeded = testLoginWithNewSetting();
		setCursor(cursor);
		usernameField.setCursor(cursorField);
		passwordField.setCursor(cursorField);
		passwordField.setEnabled(true);
		usernameField.setEnabled(true);
		if (testButton != null) {
			testButton.setEnabled(true);
		}

		// The callback hears the outcome of every attempt that got past the empty-field check.
		callback.onExpandedChanged(loginSucceeded);
		return loginSucceeded;
	}

	/**
	 * Disables the button and both fields and shows the wait cursor until attemptLogin restores
	 * them.
	 */
	private void setBusy() {
		if (testButton != null) {
			testButton.setEnabled(false);
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		passwordField.setEnabled(false);
		usernameField.setEnabled(false);
		passwordField.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		usernameField.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// messageArea is re-enabled for display but always kept read-only.
		super.setEnabled(enabled);
		loginFieldsPanel.setEnabled(enabled);
		if (testButton != null) {
			testButton.setEnabled(enabled);
		}
		usernameField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		usernameLabel.setEnabled(enabled);
		passwordLabel.setEnabled(enabled);
		if (messageArea != null) {
			messageArea.setEnabled(enabled);
			messageArea.setEditable(false);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		loginFieldsPanel.setVisible(visible);
		testButton.setVisible(visible);
		usernameField.setVisible(visible);
		passwordField.setVisible(visible);
		messageArea.setVisible(visible);
		usernameLabel.setVisible(visible);
		passwordLabel.setVisible(visible);
	}

	public ColoredPanel getFieldsPanel() {
		return this.loginFieldsPanel;
	}

	/**
	 * Lays out a two-column grid: labels in column 0, rows 0 and 1; fields in column 1, rows 0 and
	 * 1; a 5-pixel strut in row 2. With display true, Enter in either field clicks the login
	 * button.
	 */
	private ColoredPanel buildFieldsPanel(boolean display) {
		KeyAdapter keyAdapter = null;
		if (display) {
			keyAdapter = new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.VK_ENTER) {
						UserLoginPanel.this.testButton.doClick();
					}
				}
			};
		}

		loginFieldsPanel = new ColoredPanel(new GridBagLayout());

		int gridy = 0;
		GridBagConstraints gridBag = createConstraints(gridy++);
		gridBag.weightx = 0;
		usernameLabel = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.USER_NAME, true));
		// Captured from a freshly made label so error-red labels can be set back to the normal
		// look later.
		defaultLabelColor = usernameLabel.getForeground();
		loginFieldsPanel.add(usernameLabel, gridBag);

		passwordLabel = new JLabel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.USER_PASS, true));
		gridBag = createConstraints(gridy++);
		// The large vertical weight on the password row takes the spare height, keeping both rows
		// near the top.
		gridBag.weighty = 10;
		loginFieldsPanel.add(passwordLabel, gridBag);

		// Reset so the fields start on the same rows as their labels.
		gridy = 0;
		usernameField = new JTextField(20);
		usernameField.setName("username");

		// Prefills the username from the current session, otherwise from the test user in test
		// mode; this happens before the listener is added, so the prefill does not run
		// cacheCredentials.
		if (AuthSessionHolder.getInstance().getSession().getUsername() != null) {
			usernameField.setText(AuthSessionHolder.getInstance().getSession().getUsername());
		} else if (InstallerSetting.RunningInTestMode.getBoolean()) {
			usernameField.setText(InstallerSetting.TestUser.getValue());
		}

		usernameField.getDocument().addDocumentListener(new LabelColorListener(usernameLabel));

		if (display) {
			usernameField.addKeyListener(keyAdapter);
		}
		gridBag = createConstraints(gridy++);
		gridBag.gridx = 1;
		loginFieldsPanel.add(usernameField, gridBag);

		passwordField = new JPasswordField(20);
		passwordField.setName("userPasswd");
		// The test password is set before its listener is added at the next step, so filling it in
		// does not trigger cacheCredentials.
		if (InstallerSetting.RunningInTestMode.getBoolean()) {
			passwordField.setText(InstallerSetting.TestPasswd.getValue());
		}
		passwordField.getDocument().addDocumentListener(new LabelColorListener(passwordLabel));
		gridBag = createConstraints(gridy++);
		gridBag.gridx = 1;
		if (display) {
			passwordField.addKeyListener(keyAdapter);
		}
		loginFieldsPanel.add(passwordField, gridBag);

		// gridy is 2 here, placing the spacer below both field rows.
		gridBag = createConstraints(gridy++);
		loginFieldsPanel.add(Box.createVerticalStrut(5), gridBag);
		return loginFieldsPanel;
	}

	/**
	 * Null checks let callers add listeners safely even if the fields were not built.
	 */
	public void addKeyListenerToFields(KeyAdapter listener) {
		if (usernameField != null) {
			usernameField.addKeyListener(listener);
		}
		if (passwordField != null) {
			passwordField.addKeyListener(listener);
		}
	}

	public JPasswordField getPasswordField() {
		return passwordField;
	}

	public JTextField getUsernameField() {
		return usernameField;
	}

	public JLabel getUsernameLabel() {
		return usernameLabel;
	}

	public JLabel getPasswordLabel() {
		return passwordLabel;
	}

	/**
	 * The button that runs the login, made on first use.
	 */
	public JButton getLoginButton() {
		if (testButton == null) {
			testButton = GuiUtils.createButton(StaticLanguageBundleKey.LOGIN_TEST,
					StaticLanguageBundleKey.LOGIN_TEST_MNEMONIC);
			testButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					// A new thread per click keeps the waits in testLoginWithNewSetting off the
					// event thread, which must stay free to run the worker's done() and show its
					// dialogs; setBusy then disables the button while the attempt runs.
					Thread thread = new Thread() {
						public void run() {
							attemptLogin();
						}
					};
					thread.start();
				}
			});
		}
		return testButton;
	}

	public InstallerFrame getParentFrame() {
		return parentFrame;
	}

	public void setParentFrame(InstallerFrame frame) {
		parentFrame = frame;
	}

	/**
	 * Defaults to column 0, horizontal fill, half horizontal weight and 10-pixel insets except at
	 * the bottom; callers override gridx or weights as needed.
	 */
	private static GridBagConstraints createConstraints(int gridy) {
		GridBagConstraints gridBag = new GridBagConstraints();

		gridBag.fill = GridBagConstraints.HORIZONTAL;
		gridBag.ipady = 0;
		gridBag.weightx = .5;
		gridBag.gridwidth = 1;
		gridBag.anchor = GridBagConstraints.CENTER;
		gridBag.insets = new Insets(10, 10, 0, 10);
		gridBag.gridx = 0;
		gridBag.gridy = gridy;
		return gridBag;
	}

	/**
	 * On each edit, turns the label red when its field becomes empty and back to the default color
	 * otherwise, then runs cacheCredentials. Example: deleting the last character of the password
	 * gives length 0, so the password label turns red.
	 */
	private class LabelColorListener implements DocumentListener {
		private JComponent label;

		LabelColorListener(JComponent label) {
			this.label = label;
		}

		@Override
		public void insertUpdate(DocumentEvent event) {
			if (event.getDocument().getLength() == 0) {
				label.setForeground(GuiUtils.errorColor);
			} else {
				label.setForeground(defaultLabelColor);
			}
			cacheCredentials();
		}

		@Override
		public void removeUpdate(DocumentEvent event) {
			if (event.getDocument().getLength() == 0) {
				label.setForeground(GuiUtils.errorColor);
			} else {
				label.setForeground(defaultLabelColor);
			}
			cacheCredentials();
		}

		@Override
		public void changedUpdate(DocumentEvent event) {
			if (event.getDocument().getLength() == 0) {
				label.setForeground(GuiUtils.errorColor);
			} else {
				label.setForeground(defaultLabelColor);
			}
			cacheCredentials();
		}
	}

	/**
	 * Clears the last successful credentials and the result first, so a failed attempt leaves no
	 * stale record that cacheCredentials could restore.
	 */
	private boolean testLoginWithNewSetting() {
		lastUsername = null;
		lastPassword = null;
		loginSucceeded = false;

		if (testButton != null) {
			testButton.setEnabled(false);
		}

		logger.debug("Start to test user login with new setting");
		long start = System.currentTimeMillis();
		InternetConnectionHelper helper = new InternetConnectionHelper(parentFrame, !abortOnCancel);

		// Waits in one-second slices until the helper reports done; interruptions are ignored and
		// the loop just checks again.
		synchronized (helper.getLock()) {
			while (!helper.isDone()) {
				try {
					helper.getLock().wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		// With no connection the worker is never started and the result stays false.
		if (!InternetConnectionHelper.isConnected()) {
			logger.debug("testUserLoginWithNewSetting cannot connect to internet, returning false for login");
			return false;
		}

		long diff = System.currentTimeMillis() - start;
		logger.debug("testUserLoginWithNewSetting waiting for login results");

		// diff is the time spent waiting on the connection check; whether it reached the progress
		// delay is passed to the progress dialog. The worker starts itself in its constructor.
		final LoginWorker worker = new LoginWorker(diff >= RuntimeUtilities.getProgressDelayMillis());
		// The isDone check ends the loop even if a notify is missed, because each wait times out
		// after one second.
		synchronized (loginLock) {
			while (!worker.isDone()) {
				try {
					loginLock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		logger.debug("testUserLoginWithNewSetting got login results");

		// If the proxy dialog connects, the flag is cleared and the whole test repeats; each retry
		// clears the state again. Otherwise it falls through with a failed result.
		if (!loginSucceeded && proxyAuthNeeded) {
			ProxySettingsDialog dialog = new ProxySettingsDialog(parentFrame,
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.PROXY_AUTHENTICATION_NEEDED_FOR_CONNECTION,
							true));
			dialog.pack();
			GuiUtils.centerOnScreen(dialog);
			dialog.pack();
			dialog.setVisible(true);
			if (dialog.isConnected()) {
				proxyAuthNeeded = false;
				// Try login again with new proxy setting
				return testLoginWithNewSetting();
			}
		}

		// if certificate Error
		if (!loginSucceeded && httpsCertError) {
			// when use ignore certificate, set to true and try login again
			if (GuiUtils.confirmWithLabels(
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.CERTIFICATE_ERROR_TO_HTTPS_TITLE, true),
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.CERTIFICATE_ERROR_TO_HTTPS, true),
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.BYPASS_CERTIFICATE_BUTTON, true),
					LocaleManager.getLocalizedString(StaticLanguageBundleKey.OK_CERTIFICATE_BUTTON, true),
					parentFrame)) {
				// Sets the bypass property as a JVM-wide system property, then clears the flag and
				// retries.
				System.setProperty(InstallerSetting.BypassSSL.getKey(), "true");
				logger.debug("Set ByPass certificate to " + InstallerSetting.BypassSSL.toString());
				httpsCertError = false;
				return testLoginWithNewSetting();

			} else {
				// Declining the bypass ends the whole process with the OK exit code's ordinal.
				System.exit(InstallConsts.ExitCode.OK.ordinal());
			}
		}

		return loginSucceeded;
	}

	/**
	 * A raw SwingWorker: doInBackground runs authenticate on a worker thread, then done() runs on
	 * the event thread. Results reach the outer class through its shared fields and this worker's
	 * own flags.
	 */
	private class LoginWorker extends SwingWorker implements ProgressTask {

		private ProgressDialog progressDialog;
		boolean unknownHost = false;
		boolean connectTimeout = false;
		private String authResult = null;
		/**
		 * Holds the message of the last failure; each catch branch overwrites the default.
		 */
		String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_OK, true);

		LoginWorker(boolean delay) {
			progressDialog = new ProgressDialog(parentFrame, delay, StaticLanguageBundleKey.VALIDATE_LOGIN_CREDENTIALS,
					StaticLanguageBundleKey.WAIT_MSG);
			logger.debug("VALIDATE_LOGIN_CREDENTIALS");
			execute();
		}

		protected Void authenticate() throws Exception {
			Thread.currentThread().setName("LoginInBg");
			final String passwd = String.valueOf(passwordField.getPassword());

			// Each failure kind sets its own flag: unknownHost for unreachable hosts,
			// connectTimeout for timeouts, httpsCertError for SSL, proxyAuthNeeded for
			// HttpException2, and noContent for an AuthException carrying the no-content status.
			// Log text has <br> turned into newlines and HTML stripped.
			try {
				authResult = AuthSessionHolder.getInstance().getSession().login(usernameField.getText(), passwd);
			} catch (AuthFailureException e) {
				msg = MessageFormat.format("Authentication error: {0}", e.getMessage());
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
			} catch (AuthException e) {
				msg = MessageFormat.format("Authentication error: {0}", e.getMessage());
				if (e.getStatusCode() == HttpStatus.NoContent.getCode()) {
					noContent = true;
				}
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
			} catch (NoRouteToHostException | UnknownHostException | HttpHostConnectException e) {
				msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true);
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
				unknownHost = true;
			} catch (ConnectTimeoutException | SocketTimeoutException e) {
				msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true);
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
				connectTimeout = true;
			} catch (SSLException e) {
				msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CERTIFICATE_ERROR_TO_HTTPS, true);
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
				httpsCertError = true;
			} catch (HttpException2 e) {
				msg = e.getStatusText();
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
				proxyAuthNeeded = true;
			} catch (Exception e) {
				msg = MessageFormat.format("Authentication error: {0}", e.getMessage());
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
			} catch (Throwable t) {
				msg = MessageFormat.format("Authentication got Throwable: {0}", t.getMessage());
				logger.error(TextTimeVersionUtils.stripHtml(msg.replace("<br>", "\n")));
			}

			// Success means login returned non-null; the typed credentials and the session's token
			// are then kept for cacheCredentials.
			if (authResult != null) {
				lastUsername = usernameField.getText();
				lastPassword = passwd;
				savedSession = AuthSessionHolder.getInstance().getSession().getToken();
				loginSucceeded = true;
			}

			return null;
		}

		@Override
		protected void done() {
			super.done();
			progressDialog.dispose();

			if (authResult == null && !proxyAuthNeeded) {
				if (unknownHost) {
					InternetConnectionChecker.getInstance().disconnect();
					GuiUtils.showErrorMessage(
							LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST_TITLE, true),
							msg, parentFrame);
				} else {
					if (!httpsCertError) {
						if (connectTimeout) {
							GuiUtils.showErrorMessage(
									LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS_TITLE,
											true),
									msg, parentFrame);
						} else {
							if (noContent) {
								String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_TITLE,
										true),
										body = getFormattedMessage(StaticLanguageBundleKey.LOGIN_FAILED_EXACT_MSG, msg);

								logger.debug(title + " " + TextTimeVersionUtils.stripHtml(body.replace("<br>", "\n")));
								GuiUtils.showErrorMessage(title, body, parentFrame);
							} else {
								String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_TITLE,
										true),
										body = getFormattedMessage(StaticLanguageBundleKey.LOGIN_FAILED_MSG, msg);

								logger.debug(title + " " + TextTimeVersionUtils.stripHtml(body.replace("<br>", "\n")));
								GuiUtils.showErrorMessage(title, body, parentFrame);
							}
						}
					}
				}
			}

			// Notifying comes last, so every flag above is set before the waiting thread reads it.
			synchronized (loginLock) {
				loginLock.notifyAll();
			}
		}

		@Override
		protected Object doInBackground() throws Exception {
			return authenticate();
		}

	}

	private String getFormattedMessage(LanguageBundleKey key, String... arguments) {
		// The String varargs are cast to Object[] so they reach the localizer as its format
		// arguments.
		return LocaleManager.getLocalizedString(key, true, (Object[]) arguments);
	}

	// Keeps the stored session in step with the credentials currently typed in
	private void cacheCredentials() {
		// Starts false so every edit re-derives whether the typed credentials still count as
		// logged in.
		loginSucceeded = false;
		final String passwd = String.valueOf(passwordField.getPassword());
		// Example: after a successful login as a/p, changing the username to b (a different
		// session username) clears the token; typing a/p again matches the last credentials and
		// restores savedSession. Other text keeps the token only if the username equals the
		// session's and a token exists.
		if (!usernameField.getText().equals(lastUsername) || !passwd.equals(lastPassword)) {

			if (usernameField.getText().equals(AuthSessionHolder.getInstance().getSession().getUsername())) {
				loginSucceeded = (AuthSessionHolder.getInstance().getSession().getToken() != null);
			}

			if (!loginSucceeded) {
				AuthSessionHolder.getInstance().getSession().setToken((String) null);
			}
		} else {
			AuthSessionHolder.getInstance().getSession().setToken(savedSession);
		}
	}

}
