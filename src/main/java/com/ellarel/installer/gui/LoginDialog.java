/*
 * A modal dialog that hosts UserLoginPanel and acts as that panel's CollapseCallback. The
 * constructor builds, packs, centres and shows the dialog, so it blocks until the dialog is
 * hidden. Closing the window only triggers a confirmation through getInstance: in install mode a
 * confirmed cancel ends the process, and otherwise it disposes the dialog.
 */
package com.ellarel.installer.gui;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;

import app.resources.GuiUtils;
import callbacks.CollapseCallback;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Modal dialog that shows the user login panel.
 *
 */
public class LoginDialog extends JDialog implements CollapseCallback {
  private static final long serialVersionUID = -8727419964083881535L;
  private final boolean installMode;
  private final JFrame parentFrame;

  public LoginDialog(final InstallerFrame parentFrame, final boolean installMode) {
    super(parentFrame, true);
    this.installMode = installMode;
    this.parentFrame = parentFrame;
    setIconImages(InstallerFrame.getDefaultIconImages());
    setTitle(LocaleManager.getLocalizedString(
            StaticLanguageBundleKey.LOGIN_TITLE, true));
    // The window listener decides whether to close, and only after asking the user.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent winEvt) {
        LoginDialog.this.getInstance();
      }
    });

    setResizable(false);

    final JPanel panel = new UserLoginPanel(parentFrame, this, true, installMode);
    setContentPane(panel);
    // The dialog is shown last, after the content is set, because a modal setVisible blocks until
    // the dialog closes.
    showDialog();
  }

  private void showDialog() {
    pack();
    GuiUtils.centerOnScreen(this);
    setVisible(true);
  }

  @Override
  public void onExpandedChanged(final boolean expanded) {
    // Only an expand event closes the dialog; false is ignored.
    if (expanded)
      dispose();
  }

  @Override
  public void getInstance() {
    final LanguageBundleKey title = installMode ?
        StaticLanguageBundleKey.CANCEL_INSTALL_TITLE
        : StaticLanguageBundleKey.CANCEL_LOGIN_TITLE;

    final LanguageBundleKey message = installMode ?
        StaticLanguageBundleKey.CANCEL_INSTALL_MSG
        : StaticLanguageBundleKey.CANCEL_LOGIN_MSG;

    // ensure user is fully aware of escaping from Login dialog
    if (GuiUtils.confirmYesNo(parentFrame, title, message))
    {
      if (installMode) {
        // The exit status is the position of UserAbort in the ExitCode enum.
        System.exit(InstallConsts.ExitCode.UserAbort.ordinal());
      }
      else {
        dispose();
      }
    }
  }
}
