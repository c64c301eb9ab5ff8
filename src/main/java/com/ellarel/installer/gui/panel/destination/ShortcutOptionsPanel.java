/*
 * Builds the shortcut options row of the destination page: a collapsible program-group folder
 * field, a desktop shortcut checkbox and, on Windows only, a file-association checkbox and an
 * all-users/current-user radio pair. Controls are seeded from the installer API singleton, and
 * their listeners write selections back to it, so the API holds the state shared with the rest of
 * the installer. Changes to the program-group checkbox, the folder text or the user scope re-run
 * validatePanel. validatePanel reports or clears the ProgramFolder error through the
 * DestinationPanelListener. initControls must run before the layout code because it creates every
 * component that code adds.
 */
package com.ellarel.installer.gui.panel.destination;

import collapsible.CollapsibleBorder;
import app.resources.GuiUtils;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.PanelFactory;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;
import shortcuts.ShortcutManager;
import validators.ValidationResult;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ShortcutOptionsPanel extends ColoredPanel {

    private static final long serialVersionUID = 2747450469822365572L;

    /**
     * Created only on Windows, together with radioGroupPanel, so all three stay null on other
     * platforms and any code touching them must check for null.
     */
    private JRadioButton rbAllUsers, rbCurrentUser;
    private JCheckBox desktopShortcutCheck, fileAssociationCheck;
    /**
     * Also serves as the title component of the collapsible border around programGroupPanel, so
     * toggling it is tied to that panel's expansion.
     */
    JCheckBox programGroupCheck;
    private ColoredPanel programGroupPanel;
    private JTextField programGroupField;
    private ColoredPanel radioGroupPanel;

    private final DestinationPanelListener pageContext;

    /**
     * Evaluated once when the class loads and shared by every instance; it only gates whether the
     * all-users button can be enabled.
     */
    private static final boolean shortcutsAllowed = ShortcutManager.getInstance().isSupported();


    public ShortcutOptionsPanel(DestinationPanelListener pageCtx) {
        super(new GridBagLayout());
        pageContext = pageCtx;
        setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SHORTCUT_PANEL_TITLE, true)));

        // Must run first: the add calls below use components that only exist after this call.
        initControls();

        // ix is incremented on every createConstraints call, so each control gets its own first
        // argument: on Windows four controls take 0 to 3 and the glue takes 4; elsewhere two
        // controls take 0 and 1 and the glue takes 2.
        int ix = 0;
        GridBagConstraints gc = PanelFactory.createConstraints(ix++, 0);
        // Only the program group panel's horizontal weight differs by platform; the other Windows
        // controls are added only in the branch below.
        if (RuntimeUtilities.IS_WINDOWS) {
            gc.weightx = 10.0;
        } else {
            gc.weightx = 40.0;
        }
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(programGroupPanel, gc);

        gc = PanelFactory.createConstraints(ix++, 0);
        // Adds 5 pixels to the left inset from createConstraints, spacing the checkbox away from
        // the control before it.
        gc.insets = new Insets(gc.insets.top, gc.insets.left + 5, gc.insets.bottom, gc.insets.right);
        add(desktopShortcutCheck, gc);

        // fileAssociationCheck is created on every platform but added to the layout only here, so
        // elsewhere it exists but is never shown.
        if (RuntimeUtilities.IS_WINDOWS) {
            gc = PanelFactory.createConstraints(ix++, 0);
            gc.insets = new Insets(gc.insets.top, gc.insets.left + 5, gc.insets.bottom, gc.insets.right);
            add(fileAssociationCheck, gc);

            gc = PanelFactory.createConstraints(ix++, 0);
            gc.insets = new Insets(gc.insets.top, gc.insets.left + 5, gc.insets.bottom, gc.insets.right);
            add(radioGroupPanel, gc);
        }

        gc = PanelFactory.createConstraints(ix++, 0);
        // Vertical glue that fills both directions with weights of 2.0 takes up spare space given
        // to this panel.
        gc.fill = GridBagConstraints.BOTH;
        gc.gridx = 1;
        gc.weightx = 2.0;
        gc.weighty = 2.0;
        add(Box.createVerticalGlue(), gc);
    }

    /**
     * Re-validates on activation so the page's ProgramFolder error matches the field's current
     * text; deactivation does nothing.
     */
    public void setActive(boolean active) {
        if (active && programGroupField != null) {
            validatePanel();
        }
    }

    private void initControls() {
        // Every listener created below captures this same api reference and writes its control's
        // state into it.
        final InstallerBaseAPI api = InstallerFactory.getInstance(null);
        if (RuntimeUtilities.IS_WINDOWS) {
            rbAllUsers = GuiUtils.createRadioButton(StaticLanguageBundleKey.CREATE_SHORTCUTS_FOR_ALL_USERS, StaticLanguageBundleKey.CREATE_SHORTCUTS_FOR_ALL_USERS_MNEMONIC);
            rbAllUsers.setName("createShortcutForAllUsers");

            rbCurrentUser = GuiUtils.createRadioButton(StaticLanguageBundleKey.CREATE_SHORTCUTS_FOR_ME, StaticLanguageBundleKey.CREATE_SHORTCUTS_FOR_ME_MNEMONIC);
            rbCurrentUser.setName("createShortcutForMe");

            ButtonGroup bg = new ButtonGroup();
            bg.add(rbAllUsers);
            bg.add(rbCurrentUser);

            if (!api.getDirLocator().isElevated()) {
                //current non-admin user cannot create shortcuts for all user
                rbAllUsers.setEnabled(false);
                rbAllUsers.setSelected(false);
                rbCurrentUser.setSelected(true);//only for current user

                // Forcing the flag false keeps the API consistent with the forced current-user
                // selection, matching what the shared listener would store for it.
                api.setPreserveSettings(false);
                String tooltip = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS, true);
                rbAllUsers.setToolTipText(tooltip);
            } else {
                // Elevated users get the stored choice back: a true flag selects all users, a
                // false flag selects the current user.
                rbAllUsers.setSelected(api.isPreserveSettings());
                rbCurrentUser.setSelected(!rbAllUsers.isSelected());
            }
            // Both buttons share one listener. On each of their actions the flag is copied
            // from the all-users selection.
            ActionListener userScopeListener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent arg0) {
                    api.setPreserveSettings(rbAllUsers.isSelected());
                    validatePanel();
                }

            };
            rbAllUsers.addActionListener(userScopeListener);
            rbCurrentUser.addActionListener(userScopeListener);

            // rbAllUsers is added without a constraint, so BorderLayout puts it in CENTER, while
            // rbCurrentUser sits at PAGE_START above it; the gaps are 15 pixels horizontal and 5
            // vertical.
            radioGroupPanel = new ColoredPanel(new BorderLayout(15, 5));
            radioGroupPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CREATE_SHORTCUTS_RADIO_GROUP_TITLE, true)));
            radioGroupPanel.add(rbAllUsers);
            radioGroupPanel.add(rbCurrentUser, BorderLayout.PAGE_START);
        } else {
            // Outside Windows there is no all-users choice, so the flag is always cleared.
            api.setPreserveSettings(false);
        }

        desktopShortcutCheck = GuiUtils.createCheckBox(StaticLanguageBundleKey.CREATE_DESKTOP_SHORTCUTS, StaticLanguageBundleKey.CREATE_DESKTOP_SHORTCUTS_MNEMONIC);
        desktopShortcutCheck.setName("createShortcutOnDesktop");
        desktopShortcutCheck.setSelected(api.isCreateDesktopLinks());
        desktopShortcutCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // updateButtonStates reads only checkbox states, so running it before the API
                // write does not change its outcome.
                updateButtonStates();
                api.setCreateDesktopLinks(desktopShortcutCheck.isSelected());
            }
        });

        fileAssociationCheck = GuiUtils.createCheckBox(StaticLanguageBundleKey.CREATE_FILE_ASSOCIATIONS, StaticLanguageBundleKey.CREATE_FILE_ASSOCIATIONS_MNEMONIC);
        fileAssociationCheck.setName("createFileAssociations");
        fileAssociationCheck.setSelected(api.isShowReadme());
        fileAssociationCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateButtonStates();
                api.setCreateAutoStart(fileAssociationCheck.isSelected());
            }
        });

        programGroupCheck = GuiUtils.createCheckBox(StaticLanguageBundleKey.CREATE_PROGRAM_GRP_SHORTCUTS, StaticLanguageBundleKey.CREATE_PROGRAM_GRP_SHORTCUTS_MNEMONIC);
        programGroupCheck.setName("createShortcutOnProgramFolder");
        programGroupCheck.setFocusPainted(false);
        programGroupCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateButtonStates();
                // The API write and validation are queued with invokeLater, so they run after the
                // current action event has been fully dispatched to all its listeners.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        api.setShowFinish(programGroupCheck.isSelected());
                        validatePanel();
                    }
                });

            }
        });

        String pg = api.getLocale();
        programGroupPanel = new ColoredPanel(new BorderLayout(15, 5));
        programGroupPanel.setName("programGroupPanel");
        // The field is 30 columns wide; its text is not trimmed here, only when validatePanel
        // measures it.
        programGroupField = new JTextField(pg, 30);
        programGroupField.setName("programGroupFolder");
        // Every insert, removal or attribute change re-runs validatePanel, so the error message
        // and red text update while the user types.
        programGroupField.getDocument().addDocumentListener(new ProgramFolderDocumentListener());
        programGroupPanel.add(programGroupField, BorderLayout.PAGE_START);

        // The border uses the checkbox as its title and starts expanded or collapsed from the same
        // API flag that selects the checkbox below, so both begin in the same state.
        CollapsibleBorder b = new CollapsibleBorder(programGroupCheck, BorderFactory.createTitledBorder(""));
        b.setExpanded(api.isShowFinish());
        programGroupPanel.setBorder(b);
        b.setPanel(programGroupPanel);
        // setSelected fires no ActionEvent, so the listener above does not run here; the first
        // validation comes from setActive.
        programGroupCheck.setSelected(api.isShowFinish());

    }

    /**
     * This method handles the enable/disables states of the shortcut dir
     * radiobuttons depending upon the shortcut check selections. it will enable
     * the radio buttons when any of the shortcut check boxes is selected and
     * disables them when all are unselected. The all users radio button also
     * requires shortcut support.
     */
    final void updateButtonStates() {
        // rbAllUsers is null outside Windows, so this does nothing there. fileAssociationCheck is
        // created on every platform, so reading it is fine. Current-user only needs one checkbox
        // selected; all-users also needs shortcut support and elevation.
        if (rbAllUsers != null) {
            // Example: desktop unchecked, program group checked, file association unchecked gives
            // selected true; a non-elevated user then gets all-users disabled and current-user
            // enabled. With all three unchecked, both buttons are disabled.
            boolean selected = desktopShortcutCheck.isSelected() || programGroupCheck.isSelected() || fileAssociationCheck.isSelected();
            rbAllUsers.setEnabled(selected && shortcutsAllowed && InstallerFactory.getInstance(null).getDirLocator().isElevated());
            rbCurrentUser.setEnabled(selected);
        }
    }

    /**
     * This method validates only if any value is entered in programGroupField
     * and if only when the check box is selected.
     *
     * @return true if the program group entry is valid or not needed
     */
    public boolean validatePanel() {
        // Resets the colour and clears this error type before any check, on every path, including
        // when the checkbox is unselected.
        programGroupField.setForeground(GuiUtils.defaultForeground);
        pageContext.clearError(DestinationPanelListener.ErrorType.ProgramFolder);
        if (!programGroupCheck.isSelected()) {
            return true;
        }

        String programGroupFolder = null;

        // Length is measured after trimming, so the limits are 1 to 100 characters. For example "
        // " trims to 0 and fails, 101 characters fail, and " Tools " trims to 5 and passes on to
        // the API check.
        boolean isOk = programGroupField.getText().trim().length() > 0 && programGroupField.getText().trim().length() <= 100;
        if (!isOk) {
            String invalidProgramGroupEntry = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_PROGRAM_GROUP_ENTRY_EMPTY_STRING, true);
            programGroupField.setForeground(GuiUtils.errorColor);
            pageContext.showError(invalidProgramGroupEntry, DestinationPanelListener.ErrorType.ProgramFolder);
            isOk = false;
        } else {
            final InstallerBaseAPI api = InstallerFactory.getInstance(null);
            // The API receives the untrimmed text; its ValidationResult message is shown as the
            // page error when invalid.
            ValidationResult vr = api.validateProgramGroup(programGroupField.getText());
            if (!vr.isValid()) {
                programGroupField.setForeground(GuiUtils.errorColor);
                pageContext.showError(vr.getMessage(), DestinationPanelListener.ErrorType.ProgramFolder);
                isOk = false;
            }
        }
        // True when both the length check and the API check pass; an unselected checkbox already
        // returned true above.
        return isOk;
    }

    /**
     * Reacts to all three document event kinds the same way, so any edit to the folder name
     * triggers a full validatePanel run.
     */
    private class ProgramFolderDocumentListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent arg0) {
            validatePanel();
        }

        @Override
        public void insertUpdate(DocumentEvent arg0) {
            validatePanel();
        }

        @Override
        public void removeUpdate(DocumentEvent arg0) {
            validatePanel();
        }
    }

}
