/*
 * Base class for wizard pages: each page carries a reference key from which its title, info and
 * title-message bundle keys are built, plus flags that tell the wizard which navigation buttons to
 * offer. Subclasses supply the content component and may override the key getters, the info text,
 * validation and header visibility. The info text flows from getInfoKey through getInfoMessage
 * into createMessagePane, which builds the scrollable text. Equality and hashing combine the
 * activation state, the order, the reference key and the key getters, so activating a page changes
 * how it compares and hashes.
 */
package com.ellarel.installer.gui.panel;

import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.GuiConstants;

import app.resources.GuiUtils;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public abstract class BasePanel extends HyperlinkPanel {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    public static final String INFO = "_INFO";
    public static final String TITLE = "_TITLE";
    public static final String FILE = "_FILE";
    public static final String TITLE_MSG = "_TITLE_MSG";
    public static final String AGREE = "_AGREE";
    public static final String AGREE_TOOLTIP = "_AGREE_TOOLTIP";
    public static final String AGREE_MNEMONIC = "_AGREE_MNEMONIC";

    /**
     * Prefix for all dynamic keys; for example, refKey "WELCOME" yields "WELCOME_TITLE",
     * "WELCOME_INFO" and "WELCOME_TITLE_MSG".
     */
    private final String refKey;
    private ColoredPanel leftPanel;
    /**
     * Stays null until setPanelOrder is called; equals and hashCode treat null as a value of its
     * own.
     */
    private Integer panelOrder = null;
    /**
     * Back, next and cancel start enabled and preference starts disabled; subclasses may override
     * the getters instead of calling the setters.
     */
    private boolean hasBackButton = true;
    private boolean hasNextButton = true;
    private boolean hasCancelButton = true;
    private boolean hasPreferenceButton = false;
    private boolean skip = false;

    /**
     * Set by activate and cleared by deactivate; subclasses can read it directly.
     */
    protected boolean active = false;

    public BasePanel(final LayoutManager manager, final String _refKey) {
        super(manager);
        refKey = _refKey;
    }

    /**
     * Retrieves the title
     *
     * @return the title
     */
    public LanguageBundleKey getTitleKey( ) {
        // A new key object is built on every call, so equals relies on DynamicLanguageBundleKey
        // comparing by content rather than by identity.
        return new DynamicLanguageBundleKey(getRefKey2( ) + TITLE);
    }

    /**
     * Retrieves the main info message
     *
     * @return the main info message
     */
    public LanguageBundleKey getInfoKey( ) {
        return new DynamicLanguageBundleKey(getRefKey2( ) + INFO);
    }

    /**
     * Retrieves the title message
     *
     * @return the title message
     */
    public LanguageBundleKey getTitleMessageKey( ) {
        return new DynamicLanguageBundleKey(getRefKey2( ) + TITLE_MSG);
    }

    public String getInfoMessage( ) {
        // Subclasses that override getInfoKey change which text is returned here without
        // overriding this method.
        return LocaleManager.getLocalizedString(getInfoKey( ), true);
    }

    public void setSkip(final boolean skip) {
        this.skip = skip;
    }

    public boolean isSkip( ) {
        return skip;
    }

    public boolean isNextButtonEnabled( ) {
        return hasNextButton;
    }

    public void setNextButtonEnabled(final boolean hasNextButton) {
        this.hasNextButton = hasNextButton;
    }

    public LanguageBundleKey getNextButtonKey( ) {
        return StaticLanguageBundleKey.NEXT_BUTTON;
    }

    public LanguageBundleKey getNextButtonMnemonicKey( ) {
        return StaticLanguageBundleKey.NEXT_BUTTON_MNEMONIC;
    }

    public boolean isBackButtonEnabled( ) {
        return hasBackButton;
    }

    public void setBackButtonEnabled(final boolean hasBackButton) {
        this.hasBackButton = hasBackButton;
    }

    public LanguageBundleKey getBackButtonKey( ) {
        return StaticLanguageBundleKey.BACK_BUTTON;
    }

    public LanguageBundleKey getBackButtonMnemonicKey( ) {
        return StaticLanguageBundleKey.BACK_BUTTON_MNEMONIC;
    }

    public boolean isCancelButtonEnabled( ) {
        return hasCancelButton;
    }

    public void setCancelButtonEnabled(final boolean hasCancelButton) {
        this.hasCancelButton = hasCancelButton;
    }

    /**
     * The default key for the cancel button text
     *
     * @return Cancel button text
     */
    public LanguageBundleKey getCancelButtonKey( ) {
        return StaticLanguageBundleKey.CANCEL_BUTTON;
    }

    public LanguageBundleKey getCancelButtonMnemonicKey( ) {
        return StaticLanguageBundleKey.CANCEL_BUTTON_MNEMONIC;
    }

    public boolean isPreferenceButtonEnabled( ) {
        return hasPreferenceButton;
    }

    public void setPreferenceButtonEnabled(final boolean hasPreferenceButton) {
        this.hasPreferenceButton = hasPreferenceButton;
    }

    public LanguageBundleKey getPreferenceButtonKey( ) {
        return StaticLanguageBundleKey.PREF_BUTTON;
    }

    public LanguageBundleKey getPreferenceButtonMnemonicKey( ) {
        return StaticLanguageBundleKey.PREF_BUTTON_MNEMONIC;
    }

    public LanguageBundleKey getPreferenceButtonTooltipKey( ) {
        return StaticLanguageBundleKey.PREF_BUTTON_TOOLTIP;
    }

    public LanguageBundleKey getNextButtonTooltipKey( ) {
        return StaticLanguageBundleKey.NEXT_BUTTON_TOOLTIP;
    }

    public LanguageBundleKey getBackButtonTooltipKey( ) {
        return StaticLanguageBundleKey.BACK_BUTTON_TOOLTIP;
    }

    public LanguageBundleKey getCancelButtonTooltipKey( ) {
        return StaticLanguageBundleKey.CANCEL_BUTTON_TOOLTIP;
    }

    /**
     * Returns the default panel width
     *
     * @return the default width
     */
    public int getDefaultWidth( ) {
        return GuiConstants.toolTipDismissDelay;
    }

    public abstract JComponent getContentComponent( );

    /**
     * The wizard's Next gate.
     *
     * @return True, if the wizard may leave this panel, by default when its input is valid.
     */
    public boolean isCancelAllowed( ) {
        // The result depends only on validateInput, so it is true unless a subclass overrides
        // either method.
        return validateInput( );
    }

    /**
     * @return True, if the input on this panel is valid.
     */
    public boolean validateInput( ) {
        return true;
    }

    /**
     * @return the sort order of this panel
     */
    public int getSortOrder( ) {
        // Always 0 here and unrelated to panelOrder, which is stored separately.
        return 0;
    }

    /**
     * @return True, if the wizard shows its header above this panel, false otherwise.
     */
    public boolean isHeaderShown( ) {
        return true;
    }

    public void activate( ) {
        active = true;
    }

    public boolean isActive( ) {
        return active;
    }

    public void deactivate( ) {
        active = false;
    }

    public String getRefKey2( ) {
        return refKey;
    }

    public Integer getPanelOrder( ) {
        return panelOrder;
    }

    public void setPanelOrder(final Integer panelOrder) {
        this.panelOrder = panelOrder;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        // Exact class match, so two different subclasses are never equal even with the same
        // refKey.
        if (getClass( ) != obj.getClass( )) return false;
        final BasePanel other = (BasePanel) obj;
        if (active != other.active) return false;
        if (null == panelOrder) {
            if (null != other.panelOrder) return false;
        } else if (!panelOrder.equals(other.panelOrder)) return false;
        if (null == refKey) {
            if (null != other.refKey) return false;
        } else if (!refKey.equals(other.refKey)) return false;
        // The key getters are compared through their overridable methods, so a subclass's own keys
        // take part in equality.
        if (!getTitleKey( ).equals(other.getTitleKey( ))) return false;
        if (!getInfoKey( ).equals(other.getInfoKey( ))) return false;
        if (!getNextButtonKey( ).equals(other.getNextButtonKey( ))) return false;
        if (!getBackButtonKey( ).equals(other.getBackButtonKey( ))) return false;
        if (!getCancelButtonKey( ).equals(other.getCancelButtonKey( ))) return false;
        return true;
    }

    @Override
    public int hashCode( ) {
        final int prime = 31;
        int result = 1;
        // Uses a subset of the fields compared in equals (no title or info key), so equal panels
        // still produce equal hashes; 1231 and 1237 are the boolean hash values used by
        // Boolean.hashCode.
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + ((null == panelOrder) ? 0 : panelOrder.hashCode( ));
        result = prime * result + ((null == refKey) ? 0 : refKey.hashCode( ));
        result = prime * result + getNextButtonKey( ).hashCode( );
        result = prime * result + getBackButtonKey( ).hashCode( );
        result = prime * result + getCancelButtonKey( ).hashCode( );
        return result;
    }

    protected JTextComponent createMessagePane( ) {
        // Runs the overridable getInfoMessage; when this is called from a subclass constructor,
        // the subclass override runs before the rest of that constructor.
        return createTextComponent(getInfoMessage( ));
    }

    /**
     * The left panel with the top logo and a second logo at the bottom
     * 
     * @return a panel with the logos
     */
    public ColoredPanel getLeftPanel( ) {
        // Built lazily on first call and cached, so every caller gets the same panel instance and
        // its two logo labels are added only once.
        if (null == leftPanel) {
            leftPanel = new HyperlinkPanel(new BorderLayout( )) {
                private static final long serialVersionUID = 1L;

                @Override
                public Color getBackground( ) {
                    // Overriding getBackground fixes the colour to white regardless of any later
                    // setBackground call.
                    return Color.WHITE; // background for the left panel holding the logos
                }
            };
            leftPanel.setBackground(Color.WHITE);
            leftPanel.setBorder(null);
            JLabel label = new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.LEFT_TOP_LOGO));
            leftPanel.add(label, BorderLayout.PAGE_START);
            label = new JLabel(GuiUtils.getLocalizedIcon(ResourceKey.WhiteEllarelLogo));
            leftPanel.add(label, BorderLayout.PAGE_END);
        }
        return leftPanel;
    }

}
