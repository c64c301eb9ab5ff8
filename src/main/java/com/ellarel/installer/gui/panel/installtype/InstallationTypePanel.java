/*
 * Base for the installer's install-type pages: it lays out a GridBag page from a subclass's rows,
 * owns the login panel and the authorizedUser flag that subclasses update, and supplies shared
 * constraint defaults. Construction creates the login panel, then asks layoutContent for rows,
 * then adds vertical glue below them.
 */
package com.ellarel.installer.gui.panel.installtype;

import app.auth.AuthSessionHolder;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.UserLoginPanel;
import com.ellarel.installer.gui.panel.BasePanel;

import callbacks.CollapseCallback;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public abstract class InstallationTypePanel extends BasePanel implements CollapseCallback {
  private static final long serialVersionUID = 1L;

  protected UserLoginPanel mainLoginPanel;

  /**
   * Login result shared with subclasses; it is also overwritten by onExpandedChanged.
   */
  protected boolean authorizedUser = false;

  public enum DownloadMode {
    DownloadAndInstall, DownloadOnly
  }
  
  public InstallationTypePanel(String panelTitle) {
    this(new GridBagLayout(),panelTitle);
  }

  public InstallationTypePanel(LayoutManager lm, String panelTitle) {
    super(lm, panelTitle);

    initLayout();
  }

  /**
   * Called from the constructor, so a subclass's layoutContent runs before that subclass's own
   * field initializers; the login panel is created first because subclasses use it in
   * layoutContent.
   */
  private void initLayout() {
    createLoginPanel();

    int y = 0;

    y = layoutContent(y);

    GridBagConstraints constraints = createConstraints(y++, 0);
    constraints.fill = GridBagConstraints.BOTH;
    // The glue takes the remaining height, so the rows above stay at the top.
    constraints.weighty = 5.0;
    add(Box.createVerticalGlue(), constraints);
  }

  /**
   * Override this method to layout any additional content in an interface
   * 
   * @param y
   *          the current layout row
   * @return the next layout row that is still available
   */
  protected abstract int layoutContent(int y);

  /**
   * Override this method to layout any extra content in an interface
   * 
   * @param y
   *          the current layout row
   * @return the next layout row that is still available
   */
  protected int layoutExtra(int y) {
    return y;
  }

  protected final JComponent getSession() {
    // The cast needs createMessagePane to return an HtmlTextPane; the pane then gets this panel's
    // background.
    HtmlTextPane noWrapTextPane = (HtmlTextPane) createMessagePane();
    
    noWrapTextPane.setFixedBackground(getBackground());
    return noWrapTextPane;
    }

  protected void createLoginPanel() {

    // Starts disabled, and subclasses enable it during layout; Enter in any of its fields clicks
    // the wizard's Next button.
    mainLoginPanel = new UserLoginPanel(InstallerGUI.getInstance(), this, false, false);
    mainLoginPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_TITLE,true)));
    mainLoginPanel.setEnabled(false);

    KeyAdapter enterListener = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          InstallerGUI.getInstance().getNextButton().doClick();
        }
      }
    };

    mainLoginPanel.addKeyListenerToFields(enterListener);
  }

  @Override
  public final String getInfoMessage() {
    return LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_TYPE_INFO_MSG,true);
  }

  @Override
  public final void getInstance() {
  }

  @Override
  public final void onExpandedChanged(boolean value) {
    authorizedUser = value;
  }

  @Override
  public final JComponent getContentComponent() {
    return this;
  }

  @Override
  public final void deactivate() {
    InstallerGUI.getInstance().resetNoInternetKey();
    super.deactivate();
  }

  @Override
  public final Dimension getMinimumSize() {
    // Width is pinned to 400 while height follows the preferred size.
    return new Dimension(400, (int) getPreferredSize().getHeight());
  }

  final protected boolean isUserMatched() {

    boolean matched = false;

    // The comparison calls equals on the field text, so a null session user name simply counts as
    // no match.
    if (mainLoginPanel.getUsernameField().getText().equals(AuthSessionHolder.getInstance().getSession().getUsername())) {
      matched = true;
    }

    return matched;
  }

  protected static GridBagConstraints createConstraints(int y, int x) {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    // Defaults: fills horizontally, one column wide, anchored west, with 10-pixel top, left and
    // right insets and no bottom inset; callers adjust fields afterwards.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.ipady = 0;
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
    gridBagConstraints.gridx = x;
    gridBagConstraints.gridy = y;
    return gridBagConstraints;
  }

}
