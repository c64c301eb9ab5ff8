/*
 * Install-type panel that collects login credentials when no SSO token is set and, through
 * isCancelAllowed, returns false until the user is authenticated. isCancelAllowed disables Next,
 * rejects an outdated client version and drops a stored authorization whose user name no longer
 * matches the session. Otherwise it runs an interactive login on a worker thread, which re-enables
 * Next and advances the wizard on success. authenticate and the inherited authorizedUser flag
 * carry the login result between these calls, while activate only does a non-interactive check
 * that never prompts.
 */
package com.ellarel.installer.gui.panel.installtype;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.auth.AuthSessionHolder;
import app.net.InternetConnectionChecker;
import app.resources.GuiUtils;
import app.resources.ResourceManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class DownloadAndInstallTypePanel extends InstallationTypePanel {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogUtils
		      .getLogger("com.ellarel.installer.gui.panel.installtype.DownloadAndInstallTypePanel");

	  public DownloadAndInstallTypePanel(String panelTitle) {
	    super(new GridBagLayout(), panelTitle);
	  }

	  @Override
	  protected int layoutContent(int y) {
	    // The login panel is created disabled in createLoginPanel, which runs before
	    // layoutContent, and is enabled here.
	    mainLoginPanel.setEnabled(true);
	    ColoredPanel authPanel = new ColoredPanel(new GridBagLayout());
	    authPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(
	        StaticLanguageBundleKey.USER_AUTHENTICATION_LABEL, true)));
	    authPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    addLoginControls(authPanel);
	    // The auth panel takes row y; the extra createConstraints call below only advances y, so
	    // for y = 0 the method returns 2 and row 1 stays empty.
	    GridBagConstraints credentialsConstraints = createConstraints(y++, 0);
	    credentialsConstraints.anchor = GridBagConstraints.NORTHWEST;
	    credentialsConstraints.weightx = 0.5;
	    add(authPanel, credentialsConstraints);
	    createConstraints(y++, 0);
	    return y;
	  }

	  private void addLoginControls(ColoredPanel authPanel) {
	    // Controls are added only when the SSOToken setting is null; with a token, the titled auth
	    // panel stays empty.
	    boolean notAuthenticated = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.SSOToken) == null;
	    if (notAuthenticated) {

	      int currentRow = 0;
	      int gridx = 0;
	      // add session text
	      GridBagConstraints sessionConstraints = createConstraints(currentRow++, gridx);
	      sessionConstraints.gridwidth = GridBagConstraints.REMAINDER;
	      sessionConstraints.weightx = 1.0;
	      authPanel.add(getSession(), sessionConstraints);

	      // add user name field
	      GridBagConstraints userConstraints = createConstraints(currentRow, gridx++);
	      authPanel.add(mainLoginPanel.getUsernameLabel(), userConstraints);

	      userConstraints = createConstraints(currentRow, gridx++);
	      userConstraints.gridwidth = GridBagConstraints.RELATIVE;
	      userConstraints.weightx = 0.5;
	      authPanel.add(mainLoginPanel.getUsernameField(), userConstraints);

	      // put glue at end of first row
	      sessionConstraints = createConstraints(currentRow, gridx++);
	      sessionConstraints.gridwidth = GridBagConstraints.REMAINDER;
	      sessionConstraints.weightx = 1.0;
	      authPanel.add(Box.createHorizontalGlue(), sessionConstraints);

	      // add password label
	      gridx = 0;
	      currentRow++;
	      userConstraints = createConstraints(currentRow, gridx++);
	      authPanel.add(mainLoginPanel.getPasswordLabel(), userConstraints);

	      // add password textfield
	      userConstraints = createConstraints(currentRow, gridx);
	      authPanel.add(mainLoginPanel.getPasswordField(), userConstraints);

	      // spacer on the third row
	      currentRow++;
	      userConstraints = createConstraints(currentRow, gridx++);
	      // Only the top inset changes, to 5, keeping the default left and right gaps.
	      userConstraints.insets =
	          new Insets(5, userConstraints.insets.left, 0, userConstraints.insets.right);
	      authPanel.add(new ColoredPanel(), userConstraints);
	    }
	  }

	  @Override
	  public void activate() {
	    // Sets the no-internet message for this page; deactivate in the base class resets it.
	    InstallerGUI.getInstance().setNoInternetKey(
	        StaticLanguageBundleKey.NO_INTERNET_CONNECTION_IGNORE_USE_PREV_DOWNLOADED_PAYLOAD);
	    // Non-interactive, so no login is attempted; it only returns false when there is no
	    // InstallerGUI instance, and that result is not used.
	    authenticate(false);
	    super.activate();
	  }

	  @Override
	  public boolean isCancelAllowed() {

	    // Next stays disabled on the early return for an invalid client version; the worker thread
	    // below re-enables it only on the login path.
	    InstallerGUI.getInstance().getNextButton().setEnabled(false);

	    final InstallerBaseAPI api = InstallerFactory.getInstance(null);
	    String currentVersionToValidate = api.getVersion2();
	    InstallData.ProductLine currentProductLine = api.getInstallData().getProductLine();

	    // The version check only runs when client info is available; without it, the check is
	    // skipped.
	    if (InternetConnectionChecker.getInstance().getInstallClientInfo() != null) {
	      boolean formatVersionIsValid =
	          InternetConnectionChecker.getInstance().getInstallClientInfo()
	          .validateClientVersion(currentProductLine, currentVersionToValidate);

	      if (!formatVersionIsValid) {
	        LOGGER.error("The install web client version " + currentVersionToValidate
	            + " is no longer valid for " + currentProductLine.toString() + " software suite");

	        GuiUtils.showErrorMessage(
	            StaticLanguageBundleKey.WEBCLIENT_NO_LONGER_VALID_TITLE,
	            StaticLanguageBundleKey.WEBCLIENT_NO_LONGER_VALID_MSG,
	            InstallerGUI.getInstance());

	        return false;
	      }

	      LOGGER.debug("The install web client version " + currentVersionToValidate + " is valid.");
	    }

	    // A stored authorization is dropped when the typed user name differs from the session's,
	    // forcing a fresh login.
	    if (authorizedUser && !isUserMatched()) {
	      authorizedUser = false;
	    }

	    if (!authorizedUser) {
	      (new Thread() {
	        @Override
	        public void run() {
	          // authenticate may call mainLoginPanel.attemptLogin, so it runs on this worker
	          // thread rather than on the event thread.
	          final boolean localAuthorizedUser = authenticate(true);
	          // Buttons and wizard navigation are Swing calls, so they run on the event thread.
	          SwingUtilities.invokeLater(new Runnable() {
	            @Override
	            public void run() {
	              InstallerGUI.getInstance().getNextButton().setEnabled(true);
	              if (localAuthorizedUser) {
	                InstallerGUI.getInstance().next();
	              }
	            }
	          });
	        }
	      }).start();

	    }
	    // While the background login is pending this returns false, so the wizard stays put;
	    // advancing then happens through InstallerGUI.next() in the queued task.
	    return authorizedUser;
	  }

	  /**
	   * Prompts only when interactive is true and the session has no token; otherwise it reports
	   * success without touching authorizedUser. During the attempt Back and Next are disabled,
	   * and on success the login panel is disabled so the fields can no longer be edited.
	   */
	  private boolean authenticate(boolean interactive) {

	    if (InstallerGUI.getInstance() == null) {
	      return false;
	    }

	    boolean isAuthenticated = true;

	    boolean loginRequired =
	        AuthSessionHolder.getInstance().getSession().getToken() == null && interactive;
	    if (loginRequired) {
	      InstallerGUI.getInstance().getNextButton().setEnabled(false);
	      InstallerGUI.getInstance().getBackButton().setEnabled(false);
	      authorizedUser = mainLoginPanel.attemptLogin();
	      isAuthenticated = authorizedUser;
	      mainLoginPanel.setEnabled(!isAuthenticated);
	      InstallerGUI.getInstance().getNextButton().setEnabled(true);
	      InstallerGUI.getInstance().getBackButton().setEnabled(true);
	    }
	    return isAuthenticated;
	  }

	  @Override
	  protected int layoutExtra(int y) {
	    // Adds the download-and-install note with an info icon only for the Install type; for
	    // other types the row index is consumed but nothing is placed.
	    GridBagConstraints downloadInstallNoteConstraints = createConstraints(y++, 0);
	    downloadInstallNoteConstraints.fill = GridBagConstraints.BOTH;
	    downloadInstallNoteConstraints.anchor = GridBagConstraints.WEST;
	    downloadInstallNoteConstraints.weightx = 5.0;
	    downloadInstallNoteConstraints.weighty = 1.0;
	    if (InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.Install) {
	      // The cast requires createTextComponent to return an HtmlTextPane here.
	      HtmlTextPane note = (HtmlTextPane) createTextComponent(LocaleManager.getLocalizedString(
	          StaticLanguageBundleKey.DOWNLOAD_AND_INSTALL_NOTE, true));
	      note.setFixedBackground(getBackground());
	      ColoredPanel pointPanel = new ColoredPanel(new FlowLayout(FlowLayout.LEFT));
	      pointPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
	      pointPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.Info16x16)));
	      pointPanel.add(note);
	      add(pointPanel, downloadInstallNoteConstraints);
	    }
	    return y;
	  }

}
