package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.utils.NameUtils;
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.ObjectCloner;
import com.ellarel.installer.utils.Settings;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/** The top most layer of the product data model */
public abstract class IDataElement<T extends IDataElement<T>> extends ReferenceableElement<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Installer Logger */
    private static final Logger LOGGER = LogConfig.getLogger(IDataElement.class.getName());

    /**
     * Buffer the tooltip so we don't have to recalculate it every time it's used.<br>
     * It gets lazy loaded via {@link #getTooltip()}
     */
    private String tooltip;


    /**
     * Enum of UI specific properties used as suffixes of language entry keys<br>
     * NOTE: toString() has not been overridden as this is used as part of a key id
     *
     */
    public enum UIElementKey{

        /**
         * Each suffix is appended to getRefKey() to form a language key, e.g. refKey "Foo" gives
         * "Foo_NAME".
         */
        DESC      ("_DESC"),
        NAME      ("_NAME"),
        MNEMONICS("_MNEMONICS"),
        TOOLTIP   ("_TOOLTIP"),
        INFO_URL("_INFO_URL")
        ;
        
        private final String key;
        
        UIElementKey(String key){
            this.key = key;
        }
        
        public String getKey(){
            return this.key;
        }     
    }

    public IDataElement() {
        this(null);
    }

    public IDataElement(String name) {
        super(name);
    }

    /**
     * @return the tooltip
     */
    @XmlTransient
    public String getTooltip() {
        // lazyLoad the tool tip if it hasn't previously been loaded
        if (this.tooltip == null)
            initToolTip();
        // A null result is not cached, so initToolTip runs again on the next call whenever no
        // source produced a tooltip.
        return tooltip;
    }

    /**
     * Lookup order: the element's language-property override, then null if any language properties
     * exist, then the raw key in image-creation mode, and only then the locale bundle.
     */
    public String getInfoURL() {

        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.INFO_URL.getKey());

        String dynamicLbl = getString(key);

        // If we have the info URL from the language file already return it
        if (dynamicLbl != null)
            return dynamicLbl; // The override to get the info URL from the langage properties has worked

        // Once language properties are present, a missing entry yields null rather than falling
        // back to the locale bundle.
        if (!getLanguageProps().isEmpty())
            return dynamicLbl;

        // If we are generating an image we don't know anything about the locale
        if (Settings.BuildSettings.ImageCreaionMode.isEnabled())
            return key.getKey();

        if (InstallConsts.useLocalized)
            return LocaleManager.getLocalizedString(key, false);
        else
            return LocaleManager.getLocalizednoHTMLString(key, false);
    }

    /**
     * Localised name with HTML
     *
     * @return a localised name with HTML
     */
    public String getName(Object... dynamicVals) {

        // dynamicVals travel with the key for substitution.
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.NAME.getKey(), dynamicVals);

        String dynamicLbl = getString(key);

        // If we have the name from the language file already return it
        if (dynamicLbl != null)
            return dynamicLbl; // The override to get the  name from the langage properties has worked

        if (!getLanguageProps().isEmpty())
            return dynamicLbl;

        // If we are generating an image we don't know anything about the locale
        if (Settings.BuildSettings.ImageCreaionMode.isEnabled())
            return key.getKey();

        if (InstallConsts.useLocalized)
            return getName(key); // HTML name with the mnemonic underlined
        else
            return getNameNoHtml(key, true);
    }

    /**
     * Underlines the first occurrence of the mnemonic's first character, matched case-sensitively,
     * outside tags and after the first '>'. For example, "<html>Save</html>" with mnemonic "S"
     * becomes "<html><u>S</u>ave</html>".
     */
    private String getName(LanguageBundleKey key) {
        String mnemonics = null;
        String nameHtml = LocaleManager.getLocalizedString(key, true);
        // Update their name to show a mnemonic
        try {

            // Names without at least one <...> tag are returned unchanged.
            boolean hasLegalHtml = nameHtml.matches(".*\\<[^>]+>.*");
            mnemonics = getMnemonic();
            if (hasLegalHtml && (mnemonics != null && mnemonics.trim().length() > 0)) {
                char target = mnemonics.charAt(0);// underline the first occurrence of the mnemonic
                boolean inTag = false;
                boolean foundMnemonic = false;

                StringBuilder sb = new StringBuilder();
                for (char c : nameHtml.toCharArray()) {
                    if (c == '<')
                        inTag = false;// false while inside a tag, true once the tag is closed
                    if (c == '>') {
                        inTag = true;
                        sb.append(c);
                    } else if (!foundMnemonic && inTag && target == c) {
                        sb.append("<u>").append(c).append("</u>"); // If we found a char to underline
                        foundMnemonic = true;
                    } else {
                        sb.append(c);
                    }
                }
                nameHtml = sb.toString();
            }
        } catch (Throwable t) {
            // Any failure, including a null localised name, returns nameHtml as it stood before
            // the loop.
            LOGGER.trace("Something went wrong getting fancy label(name)", t);
        }

        return nameHtml;
    }

    /**
     * Localised name without HTML
     *
     * @return a localised name without HTML
     */
    
    public String getNameNoHtml(LanguageBundleKey key, Object... dynamicVals) {
        return LocaleManager.getLocalizednoHTMLString(key, true);
    }

    /**
     * Localised name without HTML
     *
     * @return a localised name without HTML
     */
    
    public String getNameNoHtml(Object... dynamicVals) {
        return getNameNoHtml(new DynamicLanguageBundleKey(getRefKey() + UIElementKey.NAME.getKey(), dynamicVals),
                true);
    }

    /**
     * Localised name with non-word characters replaced by _
     *
     * @return a localised name without special characters
     */
    public String getNameNoSpecialCharacters(Object... dynamicVals) {
        // \W is any character other than a letter, digit or underscore, so "Foo Bar-2" becomes
        // "Foo_Bar_2".
        return getNameNoHtml(dynamicVals).replaceAll("\\W", "_");
    }

    /**
     * @return the mnemonics
     */
    @XmlTransient
    public String getMnemonic() {
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.MNEMONICS.getKey());
        String dynamicLbl = getString(key);

        // If we have the mnemonics from the language file already return it
        if (dynamicLbl != null)
            return dynamicLbl; // The override to get the Mnemonics from the langage properties has worked

        if (!getLanguageProps().isEmpty())
            return dynamicLbl;

        // If we are generating an image we don't know anything about the locale
        if (Settings.BuildSettings.ImageCreaionMode.isEnabled())
            return key.getKey();

        // Mnemonics fall back only to the HTML-free form.
        return LocaleManager.getLocalizednoHTMLString(key, false);
    }

    public String getDescription(Object... dynamicVals) {
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.DESC.getKey());
        String dynamicLbl = getString(key);

        // If we have the description from the language file already return it
        if (dynamicLbl != null)
            return dynamicLbl; // The override to get the description from the langage properties has worked

        if (!getLanguageProps().isEmpty())
            return dynamicLbl;

        // If we are generating an image we don't know anything about the locale
        if (Settings.BuildSettings.ImageCreaionMode.isEnabled())
            return key.getKey();

        if (InstallConsts.useLocalized)
            return LocaleManager.getLocalizedString(key, true, dynamicVals);
        else
            return LocaleManager.getLocalizednoHTMLString(key, true, dynamicVals);
    }

    @Override
    public String toString() {
        return "IDataElement [refKey=" + getRefKey() + "]";
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on refKey and the exact runtime class. Equal elements
        // therefore share a hash, and two same-class elements with null refKeys are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getRefKey() == null) ? 0 : getRefKey().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Instances of different subclasses are never equal, even with the same refKey.
        if (getClass() != obj.getClass())
            return false;

        @SuppressWarnings("unchecked")
        IDataElement<T> other = (IDataElement<T>) obj;
        if (getRefKey() == null) {
            if (other.getRefKey() != null)
                return false;
        } else if (!getRefKey().equals(other.getRefKey()))
            return false;
        return true;
    }

    /**
     * Initialize the tooltip if it hasn't been loaded yet.
     */
    private void initToolTip() {
        // Tries the language override first. In image-creation mode it stops there. Otherwise, and
        // only when there are no language properties, it uses the locale bundle and then the
        // wrapped description. If properties exist but lack the key, tooltip stays null.
        DynamicLanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.TOOLTIP.getKey());
        
        String dynamicLbl = getString(key);

        if (dynamicLbl != null) {
            tooltip = dynamicLbl; // The override to get the tooltip from the language properties has worked
        }

        if (Settings.BuildSettings.ImageCreaionMode.isEnabled())
            return;

        if (getLanguageProps().isEmpty()) {
            // Get the default value if we aren't overriding dynamically
            String localizedToooltip = LocaleManager.getLocalizedString(key,false);

            if (localizedToooltip != null)
                this.tooltip = localizedToooltip;
            else
                tooltip = format(getDescription());
        }
    }

    /**
     * Wraps plain text into HTML lines of at most 46 characters.
     */
    private String format(String orig) {

        // Null and text already wrapped in "<html>" pass through, so wrapping is never applied
        // twice.
        if (orig == null || orig.contains("<html>"))
            return orig;

        String text = NameUtils.normalize(orig);

        final int wrapLen = 46;

        // Lines break at a fixed count of 46 characters, not at word boundaries. A 40-character
        // text is returned without HTML. A 100-character text becomes "<html>" + 46 + "<br>" + 46
        // + "<br>" + 8 + "</html>". Exactly 46 characters gives the 46 followed by "<br></html>".
        if (text.length() < wrapLen) {
            return text;
        } else {
            int end = wrapLen;
            StringBuffer buffer = new StringBuffer();
            buffer.append("<html>");
            String wrap = text.substring(0, end);
            while (end >= wrapLen) {
                buffer.append(wrap);
                buffer.append("<br>");
                text = text.substring(end, text.length());
                if (text.length() > wrapLen) {
                    end = 46;
                } else {
                    end = text.length();
                }
                wrap = text.substring(0, end);
                if (end < 46) {
                    buffer.append(wrap);
                }
            }

            buffer.append("</html>");
            return buffer.toString();
        }
    }

    /**
     * Makes a deep copy of this element.
     * 
     * @return the copy
     */
    public IDataElement<?> deepClone() throws ObjectCloner.CloneException {
        return ObjectCloner.deepCopy(this);
    }
}
