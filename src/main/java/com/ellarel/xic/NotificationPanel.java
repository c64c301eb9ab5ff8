/*
 * Builds one row of the notification list. The row has a header with an expand arrow, a type icon
 * and the name (bold while unread), a details area hidden until expanded, and two buttons: a
 * type-dependent action and a dismiss/restore toggle. Toggle clicks and install progress go out
 * through the NotificationListener, which is the list panel. The list panel persists the change
 * and calls back setDismissed or setActionEnabled. createExtraPanel attaches its listener to
 * expandCheckBox, so createInfoPanel must have run before it. Install and update work runs on a
 * background thread while the action buttons of all rows are disabled.
 */
package com.ellarel.xic;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.xic.data.Notification;

import app.notify.NotificationListener;
import app.notify.NotificationRegistryManager;
import app.notify.XicActions;
import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class NotificationPanel extends ItemPanelBase {

    private static final long serialVersionUID = 1L;

    /**
     * Replaced by setNotification, which rebuilds the subpanels for the new data.
     */
    private Notification notification;

    private static final Logger logger = LogUtils.getLogger("com.ellarel.xic.notification.NotificationPanel");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The right arrow shows while collapsed and the down arrow while the checkbox is selected.
     */
    private ImageIcon downArrowIcon = GuiUtils.getLocalizedIcon(ResourceKey.DownArrow);
    private ImageIcon rightArrowIcon = GuiUtils.getLocalizedIcon(ResourceKey.RightArrow);

    private JCheckBox expandCheckBox;
    private InfoPanel detailsPanel;
    private JTextArea nameArea;
    /**
     * Font of a fresh JLabel, captured once per class. resetNameFont uses it to drop the bold
     * style.
     */
    private static final Font defaultFont2 = new JLabel().getFont();
    private JButton infoButton;
    private JButton toggleButton;

    private static final boolean debugEnabled = false;
    /**
     * Receives toggle clicks and install start/end; the toggle button checks it for null before
     * calling.
     */
    private final NotificationListener dismissListener;

    public NotificationPanel(NotificationListPanel listPanel, Notification notification,
            NotificationListener dismissListener) {
        super(listPanel);
        this.notification = notification;
        this.dismissListener = dismissListener;
        // layoutPanels must create nameArea, because the dismissed styling below uses it.
        layoutPanels();

        if (this.notification != null && this.notification.isDismissed()) {
            setBackgroundColor(Color.LIGHT_GRAY);
            nameArea.setForeground(Color.GRAY);
        }
    }

    @Override
    protected void setButtonSizes() {
        // When the list reports a size, both buttons take it so buttons line up across rows.
        if (this.parent.getListSize() != null) {
            this.infoButton.setPreferredSize(this.parent.getListSize());
            this.toggleButton.setPreferredSize(this.parent.getListSize());
        }
    }

    @Override
    protected ColoredPanel createButtonPanel() {
        ColoredPanel panel = new ColoredPanel(new FlowLayout(FlowLayout.RIGHT));
        // The button starts with the restore text and is switched to the dismiss text below unless
        // the notification is already dismissed.
        String toggleTxt = LocaleManager.getLocalizedString(StaticLanguageBundleKey.RESTORE_NOTIFICATION_TEXT, true);
        this.toggleButton = new JButton(toggleTxt);
        this.toggleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (dismissListener != null) {
                    // Requests the opposite of the current state. The listener stores it and calls
                    // back setDismissed to update this row.
                    dismissListener.onNotificationDismissed(notification,
                            !notification.isDismissed());
                }
            }
        });

        infoButton = createActionButton(notification);

        if (!notification.isDismissed()) {
            toggleButton.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DISMISS_NOTIFICATION_TEXT, true));
        }

        // Both button sizes go through adjustPreferredSize, whose result setButtonSizes and
        // setDismissed rely on.
        adjustPreferredSize(infoButton.getPreferredSize());
        adjustPreferredSize(toggleButton.getPreferredSize());

        panel.add(infoButton);
        panel.add(toggleButton);

        return panel;
    }

    @Override
    protected ColoredPanel createInfoPanel() {
        ColoredPanel topPanel = new ColoredPanel(new GridBagLayout());

        // The checkbox acts as the expand arrow, so its selected state is the expanded state.
        expandCheckBox = new JCheckBox(this.rightArrowIcon);
        expandCheckBox.setBorder(null);
        expandCheckBox.setOpaque(false);
        expandCheckBox.setSelectedIcon(downArrowIcon);
        GridBagConstraints c = GuiUtils.createConstraints(0, 0);
        topPanel.add(expandCheckBox, c);

        c = GuiUtils.createConstraints(1, 0);

        // NEW_SW and any other type share the red icon with UPDATE; only ALERT, INFO and
        // INTERNAL_NEW_SW differ.
        switch (notification.getType()) {
            case ALERT_NOTIFICATION_E:
                topPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.XIC_NOTIFICATION_ORANGE_ICON)), c);
                break;
            case INFO_NOTIFICATION_E:
                topPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.XIC_INFO_TAB)), c);
                break;
            case UPDATE_NOTIFICATION_E:
                topPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.XIC_NOTIFICATION_RED_ICON)), c);
                break;
            case INTERNAL_NEW_SW_NOTIFICATION_E:
                topPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.XIC_NOTIFICATION_YELLOW_ICON)), c);
                break;
            case NEW_SW_NOTIFICATION_E:
            default:
                topPanel.add(new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.XIC_NOTIFICATION_RED_ICON)), c);
                break;
        }

        nameArea = createInfoArea(notification.getName());
        // Names over 50 characters get a 45-pixel-high area, enough for two lines. For example, a
        // 60-character name yields 300x45 and a 20-character name yields 300x20.
        nameArea.setPreferredSize(new Dimension(300, notification.getName().length() > 50 ? 45 : 20));
        if (!notification.isRead()) {
            nameArea.setFont(boldFont);
        } else {
            nameArea.setFont(defaultFont);
        }

        c = GuiUtils.createConstraints(2, 0);
        c.insets = new Insets(0, 6, 0, 0);
        topPanel.add(nameArea, c);

        return topPanel;
    }

    @Override
    protected ColoredPanel createExtraPanel() {
        // The date is shown as yyyy-MM-dd; the description and version come straight from the
        // notification.
        detailsPanel = new InfoPanel(dateFormat.format(notification.getDate()),
                notification.getDesc(), notification.getVersion(), getBackground());
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 5));
        detailsPanel.setOpaque(false);
        detailsPanel.getTextPane().setBackground(getBackground());
        // Hidden until the arrow is checked or setExpanded(true) is called.
        detailsPanel.setVisible(false);

        // Only a user click fires this listener; expanding marks the notification read and removes
        // the bold font, while collapsing only hides the details.
        expandCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                detailsPanel.setVisible(expandCheckBox.isSelected());
                if (expandCheckBox.isSelected()) {
                    NotificationRegistryManager.getInstance().markRead(notification);
                    resetNameFont();
                }
            }
        });

        return detailsPanel;
    }

    private JButton createActionButton(final Notification notification) {
        JButton button = null;
        final NotificationType nType = notification.getType();

        // ALERT and INFO open the notification's info URL. Both software types install, and UPDATE
        // or any other type updates. The install and update paths both go through installOrUpdate,
        // which picks the action by type again.
        switch (nType) {
            case ALERT_NOTIFICATION_E:
            case INFO_NOTIFICATION_E:
                button = GuiUtils.createButton(StaticLanguageBundleKey.VIEW_NOTIFICATION, null);
                button.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.VIEW_NOTIFICATION_TOOLTIP, false));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        GuiUtils.openUrl(notification.getInfoUrl());
                    }
                });
                break;
            case INTERNAL_NEW_SW_NOTIFICATION_E:
            case NEW_SW_NOTIFICATION_E:
                button = GuiUtils.createButton(StaticLanguageBundleKey.INSTALL_NEW_SW, null);
                button.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_NEW_SW_TOOLTIP, false));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        installOrUpdate(notification);
                    }
                });
                break;
            case UPDATE_NOTIFICATION_E:
            default:
                button = GuiUtils.createButton(StaticLanguageBundleKey.UPDATE_SW, null);
                button.setToolTipText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UPDATE_SW_TOOLTIP, false));
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        installOrUpdate(notification);
                    }
                });
                break;
        }

        return button;
    }

    private void installOrUpdate(final Notification notification) {
        // While the installer is running, an info popup names it and nothing is started.
        boolean installerRunning = XIC.getInstance().isInstallerRunning();

        if (installerRunning) {
            String appName = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_APP_NAME, true);

            if (installerRunning) {
                GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.APPLICATION_RUNNING_POPUP_TITLE, true),
                        LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLER_RUNNING_POPUP_MSG, true,
                                appName), this);
                return;
            }
        }

        XIC.getInstance().showProgress(StaticLanguageBundleKey.WAIT_MSG);

        // Disables the action buttons on every row through the list panel before the worker
        // starts.
        this.dismissListener.onStateChanged(false);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Types other than these three do no work; the progress message is only shown
                    // and cleared.
                    switch (notification.getType()) {
                        case UPDATE_NOTIFICATION_E:
                            XicActions.downloadAndUpdate(notification);
                            break;
                        case NEW_SW_NOTIFICATION_E:
                        case INTERNAL_NEW_SW_NOTIFICATION_E:
                            XicActions.downloadAndRunInstaller(notification);
                            break;
                        default:
                            // ignore
                    }

                } finally {
                    // Runs in finally, so buttons are re-enabled and the wait message cleared even
                    // if the download throws.
                    NotificationPanel.this.dismissListener.onStateChanged(true);
                    XIC.getInstance().clearWaitMessage();
                }
            }
        }.start();
    }

    public void resetNameFont() {
        // Sets the plain font and calls updateUI to redraw the row.
        nameArea.setFont(defaultFont2);
        this.updateUI();
    }

    public void setExpanded(boolean value) {
        // Programmatic setSelected fires no ActionListener, so this neither marks the notification
        // read nor changes its font; callers do that themselves.
        expandCheckBox.setSelected(value);
        detailsPanel.setVisible(value);
        this.updateUI();
    }

    public boolean isExpanded() {
        return expandCheckBox.isSelected();
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        // layoutPanels rebuilds the subpanels so icon, name, buttons and details reflect the new
        // notification.
        this.notification = notification;
        layoutPanels();
    }

    public void setActionEnabled(boolean enabled) {
        // Only NEW_SW and UPDATE buttons are toggled; the ALERT, INFO and INTERNAL_NEW_SW buttons
        // keep their state.
        if (this.notification.getType() == NotificationType.NEW_SW_NOTIFICATION_E
                || this.notification.getType() == NotificationType.UPDATE_NOTIFICATION_E) {
            this.infoButton.setEnabled(enabled);
        }
    }

    public void setDismissed(boolean dismissed) {
        if (dismissed) {
            // A dismissed row turns grey and its button offers restore; otherwise the inherited
            // background, black text and the dismiss label return.
            setBackgroundColor(Color.LIGHT_GRAY);
            nameArea.setForeground(Color.GRAY);
            toggleButton.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.RESTORE_NOTIFICATION_TEXT, true));
        } else {
            setBackgroundColor(background);
            nameArea.setForeground(Color.BLACK);
            toggleButton.setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DISMISS_NOTIFICATION_TEXT, true));
        }

        // The label text changed, so the new button size is reported again.
        adjustPreferredSize(this.toggleButton.getPreferredSize());

        // Asks the list to refresh its item views after the look of this row changed.
        this.parent.refreshItemViews();

        this.updateUI();
    }

}
