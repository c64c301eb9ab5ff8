/*
 * Builds the license agreement page: for each EULA type the installer API lists, an EulaItemPanel
 * shows a localized message and an agree checkbox, stacked in a scroll pane. Every checkbox action
 * refreshes the wizard buttons and enables Next only when all boxes are checked, using the check
 * in isCancelAllowed. Links in HTML messages open http and file targets externally and any other
 * target in a modal EulaDialog. That dialog loads the license text and highlights the link target
 * once loading finishes. The panels are thrown away and rebuilt on each activate.
 */
package com.ellarel.installer.gui.panel.eula;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;

public class EULAsPanel extends BasePanel {

    /**
     * Modal dialog owned by the installer window; it hands itself to its LicensePanel as the
     * LicenseLoadListener, so onLoaded ends the wait state.
     */
    static class EulaDialog extends JDialog implements LicenseLoadListener {

        private static final long serialVersionUID = 1L;

        LicensePanel licensePanel;

        /**
         * Link description to highlight after the license loads; null or "#" means nothing is
         * highlighted.
         */
        private final String target;

        EulaDialog(Module.EULAType type, String target) {
            super(InstallerGUI.getInstance(), true);
            // The title key is the type's reference key plus "_TITLE", looked up without HTML.
            setTitle(LocaleManager.getLocalizednoHTMLString(new DynamicLanguageBundleKey(type.getRefKey() + "_TITLE"), true));
            // The wait cursor stays on the dialog and its content panel until onLoaded resets
            // both.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.target = target;

            // Each listed type shows its own license. Any other type falls back to the Ellarel
            // license text, so a new EULAType constant must be added here to get its own text.
            switch (type) {
                case ThirdParty:
                case Ellarel:
                case EllarelLabtool:
                case ThirdPartyLabtool:
                case EllarelVitis:
                case ThirdPartyVitis:
                case ThirdPartyPetaLinux:
                case EllarelPetaLinux:
                case ThirdPartyBootgen:
                case EllarelBootgen:
                case ThirdPartyP4:
                case EllarelP4:
                case ThirdPartyHWServer:
                case EllarelHWServer:
                case EllarelDocNav:
                case ThirdPartyDocNav:
                case ThirdPartyVivado:
                case EllarelVivado:
                case EllarelOnPremiseVitis:
                case EllarelOnPremiseVivado:
                case ThirdPartyOnPremiseVitis:
                case ThirdPartyOnPremiseVivado:
                    licensePanel = new LicensePanel(type.getRefKey(), this);
                    break;
                default:
                    licensePanel = new LicensePanel(Module.EULAType.Ellarel.getRefKey(), this);
            }
            final ColoredPanel contentPanel = new ColoredPanel(new BorderLayout(5, 5));
            contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setContentPane(contentPanel);
            contentPanel.add(licensePanel, BorderLayout.CENTER);

            //button to close the dialog
            final ColoredPanel buttonPanel = new ColoredPanel(new FlowLayout(FlowLayout.CENTER));
            final JButton button = GuiUtils.createButton(StaticLanguageBundleKey.CLOSE_BUTTON, StaticLanguageBundleKey.CLOSE_BUTTON_MNEMONIC);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            buttonPanel.add(button);
            // JDialog forwards add to its content pane, so the close button lands in
            // contentPanel's PAGE_END slot below the license.
            add(buttonPanel, BorderLayout.PAGE_END);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // A 700 by 600 preferred size is fixed before pack, so that size is what pack applies;
            // the user may resize afterwards.
            setPreferredSize(new Dimension(700, 600));
            pack();
            setResizable(true);
        }

        /**
         * Packs again and centres on screen before showing; because the dialog is modal,
         * super.setVisible(true) blocks until it is closed.
         */
        private void showDialog() {
            pack();
            GuiUtils.centerOnScreen(this);
            super.setVisible(true);
        }

        /**
         * On the event dispatch thread the call blocks until the modal dialog closes; from any
         * other thread showing is queued and the call returns at once.
         */
        @Override
        public void setVisible(boolean visible) {
            if (visible) {
                if (SwingUtilities.isEventDispatchThread()) {
                    showDialog();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            showDialog();
                        }
                    });
                }
            } else {
                super.setVisible(visible);
            }

        }

        @Override
        public void onLoaded() {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // The target is trimmed before comparing, so " # " is skipped as well; highlighting
            // always runs on the event dispatch thread.
            if (target != null && !target.trim().equals("#")) {
                if (SwingUtilities.isEventDispatchThread()) {
                    licensePanel.highlightText(target);
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            licensePanel.highlightText(target);
                        }
                    });
                }
            }

        }

    }

    /**
     * One agreement row: a localized message built from the type's reference key above an agree
     * checkbox whose actions go to the listener passed in.
     */
    protected static class EulaItemPanel extends ColoredPanel {

        private static final long serialVersionUID = 1L;

        private JCheckBox agreeCheckBox;
        private HtmlTextPane textArea;

        private static Font checkBoxFont;

        final Module.EULAType eulaType;

        public EulaItemPanel(Module.EULAType eulaType, ActionListener curListener) {
            super(new GridBagLayout());

            this.eulaType = eulaType;
            String refKey = eulaType.getRefKey();
            setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(refKey + "_TITLE"), true)));

            buildContent(curListener);

            // Deferred with invokeLater so getPreferredSize reflects the built content; the width
            // is fixed at 100. For example a preferred height of 60 becomes 80, or 135 for the web
            // pack license.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    //added an extra lineheight so that the text is not truncated.
                    int lineHeight = 20;
                    if (eulaType == Module.EULAType.EllarelWebPack) {
                        //the ellarel webpack license is long.
                        lineHeight = 75;
                    }
                    setPreferredSize(new Dimension(100, getPreferredSize().height + lineHeight));
                }
            });
        }

        @Override
        public String toString() {
            return "MyEULAPanel [type=" + eulaType + "]";
        }

        private void buildContent(ActionListener curListener) {
            String refKey = eulaType.getRefKey();

            String titleStr = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(refKey + "_TITLE_MSG"), true);
            // Only text starting with "<html" gets an HTML pane with link handling; anything else
            // is shown as plain text with no links.
            if (titleStr.startsWith("<html")) {
                textArea = new HtmlTextPane("text/html;charset=UTF-8", titleStr);
                textArea.addHyperlinkListener(new HyperlinkListener() {

                    @Override
                    public void hyperlinkUpdate(HyperlinkEvent e) {
                        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                            // Links are dispatched by prefix: http goes to the browser, file has
                            // its placeholder replaced from a system property before opening, and
                            // anything else opens a EulaDialog with the description as its
                            // highlight target.
                            if (e.getDescription().startsWith("http")) {
                                GuiUtils.openUrl(e.getDescription());
                            } else if (e.getDescription().startsWith("file")) {
                                String path = e.getDescription().replace("{DYNAMIC_LANGUAGE_BUNDLE}",
                                        System.getProperty("DYNAMIC_LANGUAGE_BUNDLE"));
                                LOGGER.debug("EULA file location is: " + path);
                                GuiUtils.openUrl(path);
                            } else {
                                // Dialog creation is queued onto the event dispatch thread when
                                // the event arrives on another thread.
                                if (SwingUtilities.isEventDispatchThread()) {
                                    (new EulaDialog(eulaType, e.getDescription())).setVisible(true);
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            (new EulaDialog(eulaType, e.getDescription())).setVisible(true);
                                        }
                                    });

                                }
                            }
                        }
                    }

                });

            } else {
                textArea = new HtmlTextPane("text/plain", titleStr);
            }
            textArea.setEditable(false);
            textArea.setBackground(ResourceManager.panelBackground);
            GridBagConstraints gc = createConstraints(0);
            gc.weightx = 0;
            gc.ipadx = 0;
            // Only reference keys containing this text get a 15 pixel top inset instead of the
            // default 0.
            if (refKey.contains("ELLAREL_WEB_TALK_LICENSE")) {
                //to leave a blank line space before the web talk license, since the license looks closed to the heading.
                gc.insets = new Insets(15, 10, 0, 10);
            }
            add(textArea, gc);

            agreeCheckBox = new JCheckBox(LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(refKey + "_AGREE"), true));
            // In test mode the box starts checked only when all three settings are true; one false
            // setting leaves it unchecked.
            if (RuntimeUtilities.InstallerSetting.RunningInTestMode.getBoolean()) {
                agreeCheckBox.setSelected(RuntimeUtilities.InstallerSetting.EllarelEULA.getBoolean() &&
                        RuntimeUtilities.InstallerSetting.ThirdPartyEULA.getBoolean() &&
                        RuntimeUtilities.InstallerSetting.WebTalkTerms.getBoolean());
            }

            agreeCheckBox.setFont(agreeCheckBox.getFont().deriveFont(Font.BOLD));
            // A null lookup result means the checkbox gets no mnemonic.
            String mnemonics = LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(refKey + "_AGREE_MNEMONIC"), false);
            if (mnemonics != null) {
                char mneChar = mnemonics.toCharArray()[0];
                try {
                    // Parse the mnemonic as a key stroke, falling back to its first character
                    agreeCheckBox.setMnemonic(KeyStroke.getKeyStroke(mnemonics).getKeyCode());
                } catch (Throwable th) {
                    agreeCheckBox.setMnemonic(mneChar);
                }
            }
            if (checkBoxFont == null) {
                checkBoxFont = agreeCheckBox.getFont();
            }

            // The listener comes from buildPanels and refreshes the Next button on every check or
            // uncheck.
            agreeCheckBox.addActionListener(curListener);

            gc = createConstraints(1);
            add(agreeCheckBox, gc);

        }

        public JCheckBox getAgreeCheckBox() {
            return agreeCheckBox;
        }

        public boolean isAgreed() {
            return agreeCheckBox.isSelected();
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Kept in the same order as api.getEulaTypes; cleared and refilled on each buildPanels call.
     */
    protected List<EulaItemPanel> myEulaPanels = new ArrayList<>();

    private final static boolean SHOW_OUTLINE = false;

    static final Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.gui.panel.eula.EULAsPanel");

    public EULAsPanel(String panelKey) {
        super(new BorderLayout(), panelKey);
    }

    /**
     * Clearing the list and removing the previous scroll pane keeps repeated activations from
     * stacking old rows or keeping stale agreements.
     */
    private void buildPanels() {
        myEulaPanels.clear();
        if (descScrollPane != null) {
            remove(descScrollPane);
        }

        int row = 0;
        final ColoredPanel myEulasPanel = new ColoredPanel(new GridBagLayout());
        ActionListener curListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateNextButton();
            }
        };
        boolean first = true;
        InstallerBaseAPI api = InstallerFactory.getInstance(null);
        // An empty EULA list aborts page construction with an unchecked exception rather than
        // showing a page with nothing to agree to.
        if (api.getEulaTypes().size() == 0) {
            throw new RuntimeException("No EULAs were defined, aborting");
        }
        for (Module.EULAType et : api.getEulaTypes()) {
            EulaItemPanel eulaPanel = new EulaItemPanel(et, curListener);
            myEulaPanels.add(eulaPanel);
            GridBagConstraints gc = createConstraints(row++);
            // The first row gets a 10 pixel top inset and every later row 15, with 10 pixels on
            // each side.
            int top = first ? 10 : 15;
            gc.insets = new Insets(top, 10, 0, 10);
            myEulasPanel.add(eulaPanel, gc);
            first = false;
        }

        GridBagConstraints gc = createConstraints(row++);
        // The glue row takes all spare height, so the EULA rows stay packed at the top.
        gc.weighty = 1.0;
        myEulasPanel.add(Box.createVerticalGlue(), gc);

        descScrollPane = new JScrollPane(myEulasPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Resetting the scroll bar is queued until after layout, so the view starts at the first
        // EULA.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                descScrollPane.getVerticalScrollBar().setValue(0);
            }
        });
        descScrollPane.setBorder(null);
        add(descScrollPane, BorderLayout.CENTER);
    }

    /**
     * True only when every item's box is checked; with an empty list, as before the first
     * activate, it is true. The result drives both the Next button and its tooltip.
     */
    @Override
    public boolean isCancelAllowed() {
        boolean isValid = true;
        for (EulaItemPanel p : myEulaPanels) {
            isValid = isValid && p.isAgreed();
        }
        return isValid;
    }

    @Override
    public void activate() {
        // Rows are rebuilt before the buttons are updated so the agreement check reads the new
        // checkboxes, then updateUI refreshes the look of the new components.
        buildPanels();
        updateNextButton();
        updateUI();
    }

    @Override
    public LanguageBundleKey getNextButtonTooltipKey() {

        if (isCancelAllowed()) {
            return StaticLanguageBundleKey.NEXT_BUTTON_TOOLTIP;
        } else {
            return StaticLanguageBundleKey.EULA_NEXT_BUTTON_TOOL_TIP;
        }

    }

    private void updateNextButton() {
        // updateButtons runs first; the following setEnabled then sets the Next button from the
        // agreement check.
        InstallerGUI.getInstance().updateButtons();
        InstallerGUI.getInstance().getNextButton().setEnabled(isCancelAllowed());
    }

    @Override
    public JComponent getContentComponent() {
        return this;
    }

    /**
     * Create gridbag constraints
     *
     * @return the constraints for the given row
     */
    protected static GridBagConstraints createConstraints(int row) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.ipady = 5;
        gc.ipadx = 10;
        gc.weightx = 1.0;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.NORTH;
        gc.insets = new Insets(0, 10, 0, 10);
        gc.gridx = 0;
        gc.gridy = row;
        return gc;
    }

    /**
     * Null until the first buildPanels call; it always holds the scroll pane currently added to
     * this panel.
     */
    private JScrollPane descScrollPane;


    @Override
    public int getDefaultWidth() {
        return 20000;

    }

}
