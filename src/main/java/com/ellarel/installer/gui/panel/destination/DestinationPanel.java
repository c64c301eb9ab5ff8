/*
 * Builds the destination step as one scrollable grid holding a destination picker, a shortcut
 * options panel, a row of four hidden message labels and a vertical glue filler. The panel is the
 * listener for its child containers, which call showError and clearError as their checks run. The
 * set errs records which blocking error types are currently shown, and the wizard's Next button is
 * enabled only while that set is empty. The StandaloneProductAlreadyInstalled type only shows an
 * orange notice and never blocks. activate and deactivate forward the active flag to both child
 * containers, and isCancelAllowed asks both of them to validate.
 */
package com.ellarel.installer.gui.panel.destination;

import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.PanelFactory;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The panel used to select a destination path.
 * <p>
 * This panel includes a DestinationPanelContainer component, a shortcut
 * container and the labels used to report errors.
 */
public class DestinationPanel extends BasePanel implements DestinationPanelListener {
  private static final long serialVersionUID = 1L;
  /**
   * Static switch read by DestinationPanelContainer as well: when true, borders are swapped for
   * colored line outlines so the layout cells can be seen.
   */
  static boolean SHOW_OUTLINE = false;

  private DestinationPanelContainer destinationPanelContainer;
  private ShortcutOptionsPanel shortcutPanelContainer;
  private ColoredPanel errorPanel;
  private JLabel programFolderErrorLabel;
  private JLabel desinationErrorLabel;
  private JLabel standaloneProductAlreadyInstalled;
  private JLabel downloadErrorLabel;

  /**
   * Error types that currently block progress; clearError enables Next only when this set becomes
   * empty.
   */
  private Set<ErrorType> errs = new HashSet<ErrorType>();

  public DestinationPanel(String name) {
    this(name, null);
  }

  public DestinationPanel(String name, Component parent) {
    super(new BorderLayout(), name);

    ColoredPanel containerPanel = new ColoredPanel(new GridBagLayout());

    // All four message labels start hidden with an icon and no text; showError fills in the text
    // and shows them.
    programFolderErrorLabel = new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.InfoRed16x16));
    programFolderErrorLabel.setName("programFolderErrorLabel");
    programFolderErrorLabel.setVisible(false);
    programFolderErrorLabel.setHorizontalAlignment(SwingConstants.LEFT);
    programFolderErrorLabel.setVerticalAlignment(SwingConstants.NORTH);
    programFolderErrorLabel.setMaximumSize(programFolderErrorLabel.getPreferredSize());

    desinationErrorLabel = new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.InfoRed16x16));
    desinationErrorLabel.setName("desinationErrorLabel");
    desinationErrorLabel.setVisible(false);
    desinationErrorLabel.setHorizontalAlignment(SwingConstants.LEFT);
    desinationErrorLabel.setVerticalAlignment(SwingConstants.NORTH);

    downloadErrorLabel = new JLabel(GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.InfoRed16x16));
    downloadErrorLabel.setName("desinationErrorLabel");
    downloadErrorLabel.setVisible(false);
    downloadErrorLabel.setHorizontalAlignment(SwingConstants.LEFT);
    downloadErrorLabel.setVerticalAlignment(SwingConstants.NORTH);

    standaloneProductAlreadyInstalled = new JLabel(
        GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.InfoOrange16x16));
    standaloneProductAlreadyInstalled.setName("standaloneProductAlreadyInstalled");
    standaloneProductAlreadyInstalled.setVisible(false);
    standaloneProductAlreadyInstalled.setHorizontalAlignment(SwingConstants.LEFT);
    standaloneProductAlreadyInstalled.setVerticalAlignment(SwingConstants.NORTH);

    // Create primary destination path controls.
    destinationPanelContainer = createDestinationContainer(parent);

    // Add the primary destination picker at the very top of the panel.
    GridBagConstraints gbc = PanelFactory.createConstraints(0, 0);
    // A subclass factory may return null; the picker is then left out and the shortcut panel keeps
    // the first constraints instead of the second.
    if (destinationPanelContainer != null) {
      gbc.insets = new Insets(5, 10, 0, 5);
      containerPanel.add(destinationPanelContainer, gbc);
      gbc = PanelFactory.createConstraints(0, 1);
    }

    gbc.insets = new Insets(5, 0, 0, 20);
    shortcutPanelContainer = new ShortcutOptionsPanel(this);

    gbc.weightx = 2;
    containerPanel.add(shortcutPanelContainer, gbc);

    // The error panel spans the remaining columns so the message row can stretch across the full
    // width.
    gbc = PanelFactory.createConstraints(1, 0);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    errorPanel = new ColoredPanel(new GridBagLayout());
    gbc.weighty = 0;
    containerPanel.add(errorPanel, gbc);
    addErrorLabels();

    // This glue takes up the slack in the vertical direction, pushing
    // everything else to the top.
    gbc = PanelFactory.createConstraints(2, 0);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 1;
    gbc.weightx = 2;
    gbc.weighty = 2;
    containerPanel.add(Box.createVerticalGlue(), gbc);

    // Horizontal scrolling is disabled, so content narrower than its minimum is clipped rather
    // than scrolled sideways.
    JScrollPane scrollPane = new JScrollPane(containerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);

    this.add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Subclass hook for the primary picker; this panel passes itself as the listener, so the
   * container's checks drive the error labels here.
   */
  protected DestinationPanelContainer createDestinationContainer(Component parent) {
    return new DestinationPanelContainer(null, parent, this);
  }

  /**
   * Places the four labels in their own grid, each with 25 px of left indent and anchored to the
   * top, so labels of different heights line up.
   */
  private void addErrorLabels() {
    GridBagConstraints gbc = PanelFactory.createConstraints(0, 0);
    gbc.weightx = 0.1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(5, 25, 0, 0);
    errorPanel.add(desinationErrorLabel, gbc);

    gbc = PanelFactory.createConstraints(1, 0);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(5, 25, 0, 0);
    errorPanel.add(programFolderErrorLabel, gbc);

    gbc = PanelFactory.createConstraints(2, 0);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(5, 25, 0, 0);
    errorPanel.add(standaloneProductAlreadyInstalled, gbc);

    gbc = PanelFactory.createConstraints(3, 0);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(5, 25, 0, 0);

    errorPanel.add(downloadErrorLabel, gbc);
  }

  @Override
  public JComponent getContentComponent() {
    return this;
  }

  @Override
  public boolean isCancelAllowed() {
    // Short-circuits: the shortcut panel is validated only after the destination passes, and
    // destination validation may show dialogs and create the directory.
    return destinationPanelContainer.validateDestination() && shortcutPanelContainer.validatePanel();
  }

  @Override
  public void activate() {
    super.activate();
    // Activation lets the container refill its path and run a fresh status check.
    destinationPanelContainer.setActive(true);
    shortcutPanelContainer.setActive(true);
  }

  @Override
  public void deactivate() {
    super.deactivate();
    destinationPanelContainer.setActive(false);
    shortcutPanelContainer.setActive(false);
  }

  /** Callback method for {@link DestinationPanelListener}. */
  @Override
  public void clearError(ErrorType type) {
    // Removing a type that was never added leaves the set unchanged; the switch's default branch
    // handles StandaloneProductAlreadyInstalled and any other type.
    errs.remove(type);

    switch (type) {
      case ProgramFolder:
        programFolderErrorLabel.setVisible(false);
        break;
      case DesintaionDir:
        desinationErrorLabel.setVisible(false);
        break;
      case DownloadDir:
        downloadErrorLabel.setVisible(false);
        break;
      default:
        standaloneProductAlreadyInstalled.setVisible(false);
        break;
    }

    // Unlike showError, this runs even when RUNNING_INSTALLER_TEST is set.
    if (InstallerGUI.getInstance() != null) {
      // The user may only continue while no error remains.
      InstallerGUI.getInstance().getNextButton().setEnabled(errs.isEmpty());
    }
  }

  /** Callback method for {@link DestinationPanelListener}. */
  @Override
  public void showError(String text, ErrorType type) {
    // The already-installed notice is informational, so it is neither recorded in errs nor allowed
    // to disable Next.
    if (type != ErrorType.StandaloneProductAlreadyInstalled) {
      errs.add(type);

      // When the RUNNING_INSTALLER_TEST system property is set, the button is left untouched.
      if (System.getProperty("RUNNING_INSTALLER_TEST") == null && InstallerGUI.getInstance() != null) {
        InstallerGUI.getInstance().getNextButton().setEnabled(false);
      }
    }
    switch (type) {
      case ProgramFolder:
        programFolderErrorLabel.setVisible(true);
        programFolderErrorLabel.setText(text);
        break;
      case DesintaionDir:
        desinationErrorLabel.setVisible(true);
        desinationErrorLabel.setText(text);
        break;
      case DownloadDir:
        downloadErrorLabel.setVisible(true);
        downloadErrorLabel.setText(text);
        break;
      default:
        standaloneProductAlreadyInstalled.setVisible(true);
        standaloneProductAlreadyInstalled.setText(text);
        break;
    }
    // The labels change visibility and text, so the panel is refreshed for the new sizes to take
    // effect.
    updateUI();
  }
}
