/*
 * Lets the user choose the install directory and reports, as the text changes, whether it can be
 * used. Every document edit and every activation runs updateStatus. It asks the installer API for
 * a disk-space result, fills the DiskSpacePanel labels, rebuilds the install-location and download
 * panels, and reports errors or clears them through the owner listener. The result is kept in
 * pathStatus, which validateDestination and createDirectory later read and update. So validation
 * depends on updateStatus having run at least once. When the payload must be downloaded,
 * updateStatus also stores the versioned download directory in installPath, and
 * validateDestination passes it on to the API.
 */
package com.ellarel.installer.gui.panel.destination;

import com.ellarel.installer.api.ArchiveInfo;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.PanelFactory;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.DiskSpacePanel;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import validators.DirectoryValidator;
import validators.DiskSpaceResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Transient;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

public class DestinationPanelContainer extends ColoredPanel {
  private static final long serialVersionUID = 1L;
  private DiskSpacePanel detailsPanel;
  protected JTextField destinationField;
  protected JButton browseButton;

  /**
   * Used as the parent of the directory chooser opened by the browse button.
   */
  private final Component parentComponent;
  /**
   * Set by setActive; updateStatus changes the Next button only while this is true.
   */
  protected boolean active;
  /**
   * Versioned download directory derived from the destination; set only while the payload is
   * missing.
   */
  private String installPath;

  private ColoredPanel installLocationPanel;
  private ColoredPanel downloadPanel;
  private final DestinationPanelListener owner;
  private static final Logger logger = LogUtils
      .getLogger("com.ellarel.installer.gui.panel.destination.DestinationPanelContainer");

  /**
   * Latest disk-space result for the field's text; null until updateStatus first runs, which makes
   * validateDestination return false.
   */
  private DiskSpaceResult pathStatus;

  public DestinationPanelContainer(final LayoutManager aLayout, final Component aParentComponent,
      final DestinationPanelListener aOwner) {
    super(new GridBagLayout());

    parentComponent = aParentComponent;
    owner = aOwner;

    // The plain titled border is replaced by an outlined one when SHOW_OUTLINE is on.
    setBorder(BorderFactory.createTitledBorder(
        LocaleManager.getLocalizedString(StaticLanguageBundleKey.SELECT_DESTINATION_PANEL_TITLE, true)));

    if (DestinationPanel.SHOW_OUTLINE) {
      setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createLineBorder(Color.GREEN),
          LocaleManager.getLocalizedString(StaticLanguageBundleKey.SELECT_DESTINATION_PANEL_TITLE, true)));
    }
    installLocationPanel = new ColoredPanel(new GridBagLayout());
    if (DestinationPanel.SHOW_OUTLINE) {
      installLocationPanel.setBorder(BorderFactory
          .createLineBorder(Color.YELLOW));

    }

    int currentRow = 0;
    // The field is built first, and its listener is attached only after the default text is set,
    // so updateStatus does not run before the panels below exist.
    currentRow = addDestinationField(currentRow, true);
    currentRow++;

    // Add additional information about the current directory / install path
    // setup.
    GridBagConstraints iconSizeConstraint = createConstraints(currentRow);

    // Install location panel
    installLocationPanel.setBorder(BorderFactory.createTitledBorder(
        LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_LOCATION, true)));

    add(installLocationPanel, createConstraints(++currentRow));

    downloadPanel = new ColoredPanel(new GridBagLayout());
    if (DestinationPanel.SHOW_OUTLINE) {
      downloadPanel.setBorder(BorderFactory.createLineBorder(Color.YELLOW));
    }
    downloadPanel.setBorder(BorderFactory.createTitledBorder(
        LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR, true)));
    add(downloadPanel, createConstraints(++currentRow));
    // The download panel is shown only when the payload is missing; updateStatus also shows it
    // again in that case.
    if (!InstallerFactory.getInstance(null).isPayloadMissing()) {
      downloadPanel.setVisible(false);
    }
    // Show the disk space usage details.
    iconSizeConstraint = createConstraints(++currentRow);

    detailsPanel = new DiskSpacePanel(true);
    iconSizeConstraint = createConstraints(++currentRow);
    add(detailsPanel, iconSizeConstraint);

    GridBagConstraints extraConstraint = createConstraints(++currentRow);
    extraConstraint.fill = GridBagConstraints.BOTH;
    extraConstraint.weightx = 2.0;
    extraConstraint.weighty = 2.0;

    add(Box.createHorizontalGlue(), extraConstraint);

    // The look-and-feel's focus-accelerator modifier combined with 'i' moves focus to the path
    // field.
    destinationField.setFocusAccelerator('i');
  }

  /**
   * Only a valid status goes through the directory checks: a missing directory needs the user's
   * consent and a successful mkdirs, and the directory must then be writable. Declining, a failed
   * creation or an unwritable path returns false after the matching dialog. The final return
   * repeats the validity check, so an invalid or never-computed status yields false without any
   * dialog.
   */
  boolean validateDestination() {
    if (pathStatus != null && pathStatus.isValid()) {
      // The selected directory does not exists, ask if it should be created
      if (!pathStatus.isExists()) {
        // Ask if it should be created
        boolean createDir = GuiUtils.confirmYesNoText(
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_DOES_NOT_EXISTS, false,
                destinationField.getText()),
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_DESTINATION_DIRECTORY, false,
                destinationField.getText()),
            InstallerGUI
                .getInstance());

        // The directory should not be created
        if (!createDir) {
          return false;
        }

        // The directory could not be created
        if (!createDirectory(destinationField.getText())) {
          // The second text comes from pathStatus, where createDirectory has just stored the
          // failure reason.
          GuiUtils
              .showErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY,
                  false, destinationField.getText()),
                  pathStatus.getMessage(), InstallerGUI.getInstance());
          return false;
        }
      }

      if (!DirectoryValidator.isWritable(destinationField.getText())) {
        GuiUtils.showErrorMessage(
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_DIRECTORY_TITLE, true),
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR, false,
                destinationField.getText()),
            InstallerGUI.getInstance());
        return false;

      }
      // With a missing payload, the API is told to use the versioned download directory computed
      // by updateStatus.
      InstallerBaseAPI api = InstallerFactory.getInstance(null);
      if (api.isPayloadMissing()) {
        api.setInstallDir(installPath);
      }
    }

    return pathStatus != null && pathStatus.isValid();
  }

  /**
   * Succeeds when the path already exists or mkdirs creates it, and records the outcome in
   * pathStatus.setExists. On failure it stores a localized reason as the status message, and any
   * Throwable is turned into a message that includes the exception text. It requires a non-null
   * pathStatus, which the caller guarantees.
   */
  protected boolean createDirectory(final String aPath) {
    File lInstallDirectory = new File(aPath);
    try {
      boolean success = lInstallDirectory.exists()
          || lInstallDirectory.mkdirs();
      pathStatus.setExists(success);
      if (!success) {
        pathStatus
            .setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY_FOR_UNKNOW_REASON,
                true, aPath));
      }
      return success;
    } catch (Throwable lT) {
      pathStatus
          .setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY,
              true, aPath,
              lT.getMessage()));
      return false;
    }
  }

  /**
   * Add the destination field and the required text labels to the panel.
   *
   * @param aY The initial y-coordinate of these components.
   * @return The next y-coordinate to be used when adding a component.
   */
  protected int addDestinationField(final int aY, final boolean aMutable) {
    // Installation path field and the browse button.
    destinationField = new JTextField("", 30);
    // aMutable controls whether both the field and the browse button can be used.
    destinationField.setEnabled(aMutable);
    destinationField.setName("destinationFolder");
    // The default path is set before the document listener is attached, so this first text does
    // not trigger updateStatus.
    setDefaultDestination(destinationField);
    destinationField.getDocument().addDocumentListener(
        new DestinationDocumentListener());

    ColoredPanel destinationFieldPanel = new ColoredPanel(new GridBagLayout());
    destinationFieldPanel.setBorder(BorderFactory
        .createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SELECT_DESTINATION_DIR,
            true)));
    GridBagConstraints txtConstraint = PanelFactory.createConstraints(0, 0);
    txtConstraint.fill = GridBagConstraints.HORIZONTAL;

    // Adds 2 px on top and 5 px on each side to whatever insets the factory's constraints start
    // with.
    txtConstraint.insets = new Insets(txtConstraint.insets.top + 2,
        txtConstraint.insets.left + 5, txtConstraint.insets.bottom,
        txtConstraint.insets.right + 5);
    destinationFieldPanel.add(destinationField, txtConstraint);

    // Browse button
    browseButton = new JButton("...");
    browseButton.setEnabled(aMutable);
    // The preferred width of 10 is a minimum hint; the height is kept 5 px shorter than the text
    // field.
    browseButton.setPreferredSize(new Dimension(
        10,
        destinationField.getPreferredSize().height - 5));
    browseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String lInitialDirectory = null;
        File lCurrentFolder = null;

        if (destinationField.getText() != null
            && !destinationField.getText().trim().isEmpty()) {
          // The chooser opens at the nearest existing ancestor. For example, with
          // "/opt/app/new/sub" where only "/opt" exists, the loop climbs to "/opt". A relative
          // name with no existing ancestor ends at null and falls back to "/", as a blank field
          // does.
          lCurrentFolder = new File(destinationField.getText());
          // Retrieve last valid existing directory.
          while (lCurrentFolder != null && !lCurrentFolder.exists()) {
            lCurrentFolder = lCurrentFolder.getParentFile();
          }

          if (lCurrentFolder != null) {
            lInitialDirectory = lCurrentFolder.getAbsolutePath();
          }
        }
        if (lInitialDirectory == null) {
          lInitialDirectory = "/";
        }
        String lSelectedPath = GuiUtils.chooseDirectory(
            StaticLanguageBundleKey.SELECT_DESTINATION_DIR_TITLE, parentComponent, lCurrentFolder,
            lInitialDirectory);
        // A cancelled chooser returns null and leaves the field unchanged; a new path fires the
        // document listener and so rechecks the status.
        if (lSelectedPath != null) {
          destinationField.setText(lSelectedPath);
        }
      }
    });

    GridBagConstraints buttonConstraint = PanelFactory.createConstraints(0, 1);

    buttonConstraint.fill = GridBagConstraints.HORIZONTAL;
    buttonConstraint.weighty = 0.1;
    buttonConstraint.gridheight = GridBagConstraints.RELATIVE;
    buttonConstraint.weightx = 0.1;
    destinationFieldPanel.add(browseButton, buttonConstraint);

    GridBagConstraints extraConstraint = PanelFactory.createConstraints(0, 2);

    destinationFieldPanel.add(Box.createVerticalGlue(), extraConstraint);
    // The whole field group occupies one row, so the caller's next free row is aY + 1.
    add(destinationFieldPanel, createConstraints(aY));
    return aY + 1;
  }

  /**
   * Set the default destination path in the given text field.
   *
   * @param aTextField
   *          The text field whose content is to be set.
   */
  protected void setDefaultDestination(final JTextField aTextField) {
    InstallerBaseAPI api = InstallerFactory.getInstance(null);
    String path = api.getDefaultInstallDir();
    // In test mode the configured test destination replaces the API default.
    if (RuntimeUtilities.InstallerSetting.RunningInTestMode.getBoolean()) {
      path = RuntimeUtilities.InstallerSetting.TestDestDir.getValue();
    }

    // Normalization removes "." and ".." segments before the path is made absolute, so
    // "/opt/x/../app" becomes "/opt/app".
    aTextField.setText(normalizeFile(new File(path)).getAbsolutePath());
  }

  /**
   * Every section of this container goes in its own row with weightx 1, so each one stretches to
   * the full width.
   */
  private GridBagConstraints createConstraints(final int aY) {
    GridBagConstraints toReturn = PanelFactory.createConstraints(aY, 0);
    toReturn.weightx = 1.0;
    return toReturn;
  }

  private File normalizeFile(final File aFile) {
    return aFile.toPath().normalize().toFile();
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Deactivating only clears the flag; activating refills the field and rechecks the status.
   */
  public void setActive(final boolean aActive) {
    active = aActive;

    if (active) {
      if (destinationField != null) {
        destinationField.requestFocusInWindow();

        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        boolean singleSwModule = api.isSingleSwModule();
        // With a single SW module the field is always overwritten with the found runtime path, or
        // the default when none is found. Otherwise only a blank field is filled from
        // getRuntimeOrDefaultPath.
        if (singleSwModule) {
          String installPath = api.findRuntimeInstallPath();
          destinationField.setText(
              installPath != null ? installPath : api.getDefaultInstallDir());
        } else if (destinationField.getText() == null || destinationField.getText().trim().isEmpty()) {
          destinationField.setText(api.getRuntimeOrDefaultPath());
        }
        boolean modifyPathEnabled = false;
        // The path stays editable unless there is a single SW module and a standalone module is
        // already installed.
        if (singleSwModule) {
          modifyPathEnabled = !api.hasInstalledStandaloneModule();
        } else {
          modifyPathEnabled = true;
        }
        destinationField.setEnabled(!singleSwModule || modifyPathEnabled);
        browseButton.setEnabled(!singleSwModule || modifyPathEnabled);
      }
      // Runs even when the field is missing, so the Next button and labels reflect the current
      // path on every activation.
      updateStatus();
    }
  }

  /** Looks up the disk space status of the given path; subclasses may override this. */
  protected DiskSpaceResult lookupPathStatus(final String aPath) {
    return InstallerFactory.getInstance(null).checkDiskSpace(aPath);
  }

  protected String formatFreeSpace() {
    return FileUtilities.SizeUnit.formatSize(pathStatus.getRequiredSpace());
  }

  protected String formatRequiredSpace() {
    // Formats the API's required space for its selected install directory; updateStatus shows it
    // as the download size only when the payload is missing.
    return FileUtilities.SizeUnit
        .formatSize(InstallerFactory.getInstance(null).getRequiredSpace(InstallerFactory.getInstance(null).getSelectedInstallDir()));
  }

  protected String formatTotalSpace() {
    return FileUtilities.SizeUnit.formatSize(pathStatus.getMaxSpace());
  }

  private void updateStatus() {
    InstallerBaseAPI api = InstallerFactory.getInstance(null);
    // Without a field the API's default directory is checked instead.
    final String currentPath = destinationField != null ? destinationField.getText() : api.getDefaultInstallDir();
    File currentDirectory = new File(currentPath);

    // Both panels are emptied first because every call rebuilds their contents from the new
    // status.
    installLocationPanel.removeAll();
    downloadPanel.removeAll();

    // The status is replaced on every call, and the labels are first filled from this raw result
    // before the checks below adjust them.
    pathStatus = lookupPathStatus(currentPath);
    detailsPanel.getAvailableSpaceLabel().setText(formatFreeSpace());

    detailsPanel.getNoSizeLabel().setText(formatTotalSpace());

    if (api.isPayloadMissing()) {
      detailsPanel.getDownloadSizeLabel().setText(formatRequiredSpace());
    } else {
      detailsPanel.getDownloadSizeLabel().setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true));
    }
    // Next tracks the raw validity only while this container is active and outside tests; the
    // owner's clearError and showError calls below adjust it further.
    if (System.getProperty("RUNNING_INSTALLER_TEST") == null && InstallerGUI.getInstance() != null
        && InstallerGUI.getInstance().getNextButton() != null && active) {
      InstallerGUI.getInstance().getNextButton().setEnabled(pathStatus.isValid());
    }

    // Records whether the failure came from the download directory, which decides the error type
    // reported at the end.
    boolean downloadDirError = false;
    if (pathStatus.isValid()) {
      String destinationPath = destinationField.getText();
      detailsPanel.getFinalUsageLabel()
          .setText(FileUtilities.SizeUnit.formatSize(api.getNetRequiredSpace(destinationPath)));
      if (api.getSelectedPackage2() != null) {
        api.getSelectedPackage2().setRuntimeInstallPath(destinationPath);
      }
      owner.clearError(DestinationPanelListener.ErrorType.DesintaionDir);
      owner.clearError(DestinationPanelListener.ErrorType.StandaloneProductAlreadyInstalled);

      // Check the download dir when the payload has to be downloaded
      DiskSpaceResult downloadCheck = new DiskSpaceResult(true);
      if (api.isPayloadMissing()) {
        // The versioned download directory is first checked for being in use, and only then for
        // being empty. That second result's free space replaces the status's free space, and the
        // label is refreshed.
        installPath = api.buildVersionedDownloadDir(destinationPath);
        downloadCheck = api.checkDownloadDirInUse(installPath);
        if (downloadCheck.isValid()) {
          downloadCheck = api.validateDownloadDirEmpty(installPath);
          pathStatus.setFreeSpace(downloadCheck.getFreeSpace());
          detailsPanel.getAvailableSpaceLabel().setText(formatFreeSpace());
        }
      }
      if (downloadCheck.isValid()) {
        owner.clearError(DestinationPanelListener.ErrorType.DownloadDir);
        installLocationPanel.setVisible(true);
        detailsPanel.setVisible(true);
        installLocationPanel.removeAll();

        JComponent installLocationComp;
        destinationField.setForeground(GuiUtils.defaultForeground);
        detailsPanel.getAvailableSpaceLabel().setForeground(GuiUtils.defaultForeground);
        int column = 0;
        // Without a selected package the method returns here, so neither the product list nor the
        // download panel is built and the directory is not stamped on the status.
        if (api.getSelectedPackage2() == null) {
          return;
        }
        // When this is true, every entry takes the warning branch, even entries inside the install
        // folder.
        boolean singleModuleAlreadyInStallDir = api
            .isSingleSwModule() && api.hasInstalledStandaloneModule();
        File installFolder = new File(destinationField.getText());
        // The trailing separator keeps a sibling such as "/opt/app2" from counting as inside
        // "/opt/app".
        String installFolderAbsolutePath = installFolder
            .getAbsolutePath() + File.separatorChar;
        boolean standaloneWarningShown = false;
        for (ArchiveInfo productInfo : api
            .getDestinationEntries(installFolder.getAbsolutePath(), 35)) {
          if (!singleModuleAlreadyInStallDir && productInfo.getDestinationDir()
              .getAbsolutePath().startsWith(installFolderAbsolutePath)) {
            // Plugin is already installed
            if (!standaloneWarningShown) {
              owner.clearError(DestinationPanelListener.ErrorType.StandaloneProductAlreadyInstalled);
            }
            JLabel pluginComponentLabel = new JLabel(
                productInfo.getDisplayText());
            // When the display text does not start with the typed path, the full destination path
            // is offered as a tooltip.
            if (!productInfo.getDisplayText()
                .startsWith(destinationField.getText())) {
              pluginComponentLabel.setToolTipText(
                  productInfo.getDestinationDir().getAbsolutePath());
            }
            pluginComponentLabel
                .setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
            if (DestinationPanel.SHOW_OUTLINE) {
              pluginComponentLabel
                  .setBorder(BorderFactory.createLineBorder(Color.BLUE));
            }
            pluginComponentLabel.setForeground(GuiUtils.defaultForeground);
            installLocationComp = pluginComponentLabel;
          } else {
            // Entries outside the folder are shown with an orange info icon and raise the
            // non-blocking already-installed notice.
            ColoredPanel pluginComp = new ColoredPanel(new FlowLayout(
                FlowLayout.LEFT, 7, 0));
            JLabel displayNameComp = new JLabel(
                productInfo.getDisplayText());
            displayNameComp.setMaximumSize(new Dimension(10, 10));
            pluginComp.add(displayNameComp);
            JLabel infoLabel = new JLabel(
                GuiUtils.getLocalizedIcon(
                    ResourceManager.ResourceKey.InfoOrange16x16));
            infoLabel.setToolTipText(LocaleManager
                .getLocalizedString(StaticLanguageBundleKey.INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD_TOOLTIP,
                    true));
            pluginComp.add(infoLabel);
            standaloneWarningShown = true;
            owner.showError(
                LocaleManager.getLocalizedString(StaticLanguageBundleKey.INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD,
                    true),
                DestinationPanelListener.ErrorType.StandaloneProductAlreadyInstalled);
            installLocationComp = pluginComp;
          }
          // Each entry goes in the next column of a single row.
          GridBagConstraints iconSizeConstraint = PanelFactory
              .createConstraints(column++, 0);

          iconSizeConstraint.weightx = 1.0;
          installLocationPanel.add(installLocationComp, iconSizeConstraint);
        }
        installLocationPanel.updateUI();

        if (api.isPayloadMissing()) {
          downloadPanel.setVisible(true);
          // Show where the download will be persisted
          downloadPanel.removeAll();
          // The label shows the download directory built from a truncated install path; if that
          // differs from the full installPath, the full path is given as a tooltip.
          String downloadPath = api.buildVersionedDownloadDir(
              DirectoryValidator.truncate(installFolder.getAbsolutePath(), 16));
          JLabel downloadPathField = new JLabel(downloadPath);
          if (!downloadPath.startsWith(installPath)) {
            downloadPathField.setToolTipText(installPath);
          }
          JComponent downloadComp = downloadPathField;
          downloadPathField
              .setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
          if (DestinationPanel.SHOW_OUTLINE) {
            downloadPathField
                .setBorder(BorderFactory.createLineBorder(Color.BLUE));
          }
          downloadPathField

              .setForeground(GuiUtils.defaultForeground);
          // The column counter carries on from the product list, although this cell is placed in
          // the separate download panel grid.
          GridBagConstraints iconSizeConstraint = PanelFactory
              .createConstraints(column++, 0);

          iconSizeConstraint.weightx = 1.0;
          downloadPanel.add(downloadComp, iconSizeConstraint);
          downloadPanel.updateUI();
        }
      } else {
        // A failed download check replaces the status with an invalid result that carries the
        // check's message, so the block below handles it as invalid.
        downloadDirError = true;
        pathStatus = new DiskSpaceResult(false);
        pathStatus.setMessage(downloadCheck.getMessage());
      }
    }
    if (!pathStatus.isValid()) {
      detailsPanel.getFinalUsageLabel()
          .setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true));
      // A download-directory error is kept when it is the cause and cleared otherwise.
      if (!downloadDirError) {
        owner.clearError(DestinationPanelListener.ErrorType.DownloadDir);
      }
      String errorComp = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true);
      owner.clearError(DestinationPanelListener.ErrorType.StandaloneProductAlreadyInstalled);

      // Only set the default text for maximum space when it's un-available (Long
      // MAX_VALUE)
      if (pathStatus.getMaxSpace() == Long.MAX_VALUE) {
        detailsPanel.getNoSizeLabel().setText(errorComp);
      }

      // A required space of 0 is treated as unknown and shown as N/A. Otherwise the
      // available-space label turns red when the maximum is known and the required space does not
      // exceed it.
      if (pathStatus.getRequiredSpace() == 0) {
        // Same as for the maximum size
        detailsPanel.getAvailableSpaceLabel().setText(errorComp);
      } else if (pathStatus.getMaxSpace() != Long.MAX_VALUE
          && pathStatus.getRequiredSpace() <= pathStatus.getMaxSpace()) {
        detailsPanel.getAvailableSpaceLabel().setForeground(GuiUtils.errorColor);
      }

      // N/A placeholders are added to both panels with the same constraints, so neither panel is
      // left empty after the removeAll calls above.
      JLabel spaceWarning = new JLabel(errorComp);

      spaceWarning
          .setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
      if (DestinationPanel.SHOW_OUTLINE) {
        spaceWarning
            .setBorder(BorderFactory.createLineBorder(Color.BLUE));
      }
      spaceWarning
          .setForeground(GuiUtils.defaultForeground);
      GridBagConstraints errorConstraints = PanelFactory.createConstraints(0, 0);
      errorConstraints.weightx = 2.0;
      installLocationPanel.add(spaceWarning, errorConstraints);

      JLabel downloadWarning = new JLabel(errorComp);

      downloadWarning
          .setBorder(BorderFactory.createEmptyBorder(5, 5, 5,
              0));
      if (DestinationPanel.SHOW_OUTLINE) {
        downloadWarning
            .setBorder(BorderFactory.createLineBorder(Color.BLUE));
      }
      downloadWarning
          .setForeground(GuiUtils.defaultForeground);
      downloadPanel.add(downloadWarning, errorConstraints);
      destinationField.setForeground(GuiUtils.errorColor);
      // The error is reported under DownloadDir when the download check failed and under
      // DesintaionDir otherwise; the owner then disables Next.
      owner
          .showError(
              pathStatus.getMessage(),
              downloadDirError ? DestinationPanelListener.ErrorType.DownloadDir
                  : DestinationPanelListener.ErrorType.DesintaionDir);
    }
    // Stamps the checked directory on the status that validateDestination will later read.
    if (pathStatus != null) {
      pathStatus.setDirectory(currentDirectory);
    }
  }

  /** Looks ONLY for changes to the destination text field. */
  private class DestinationDocumentListener implements DocumentListener {
    /**
     * Every insert, removal or attribute change in the field triggers a full recheck, including
     * changes made by setText from the browse button or setActive.
     */
    @Override
    public void insertUpdate(DocumentEvent event) {
      updateStatus();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
      updateStatus();
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
      updateStatus();
    }
  }

  @Override
  @Transient
  public Dimension getMinimumSize() {
    // Keeps a minimum width of 400 px while using the preferred height, so the layout never
    // squeezes the section narrower than that.
    return new Dimension(400, (int) getPreferredSize().getHeight());
  }
}
