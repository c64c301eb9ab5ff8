/*
 * Base for the installer's serializable data elements, identified by a reference key inherited
 * from ReferenceableElement. Display texts are found by appending a UIElementKey suffix to that
 * key and resolving it from the element's own strings, then from LocaleManager only when the
 * element has no language props and image creation mode is off, in HTML or plain form depending on
 * whether the install is GUI based. GUI names may get an underlined mnemonic, and tooltips are
 * resolved lazily, falling back to the description wrapped into 46-character lines. Equality and
 * hashing use only the reference key and the exact class.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.Serialization;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;

/**
 * This class defines the base for all types in the structured data of IDataBean class. 
 * 
 * All objects in iData should be descendents of this class.
 */

public abstract class IDataElement<T extends IDataElement<T>> extends ReferenceableElement<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.data.IDataElement");

    /**
     * Suffixes appended to the reference key to form bundle keys, so refKey "Foo" looks up
     * "Foo_NAME", "Foo_DESC" and so on.
     */
    public enum UIElementKey {
        DESC("_DESC"), NAME("_NAME"), MNEMONICS("_MNEMONICS"), TOOLTIP("_TOOLTIP"), INFO_URL("_INFO_URL");

        UIElementKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        private final String key;
    }
   
    private String tooltip;

    public IDataElement() {
        this((String)null);
    }

    public IDataElement(String refKey) {
        super(refKey);
    }
    
    /*
     * Returns the tooltip, resolving it on first use.
     */
    @XmlTransient
    public String getTooltip() {
        // A null result is not cached, so an element with no tooltip repeats the whole lookup on
        // every call.
        if (tooltip == null) {
            initToolTip();
        }
        return tooltip;
    }
    
    /*
     * Used for getting info url string.
     */
    public String getInfoURL() {
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.INFO_URL.getKey());
        String ret = getString(key);
        if (ret != null)
            return ret;

        // When the element has its own language props but no entry for this key, null is returned
        // and neither the raw key nor LocaleManager is used; getName, getMnemonic and
        // getDescription follow the same order.
        if (!getLanguageProps().isEmpty()) {
            return ret;
        }

        if (RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean()) {
            return key.getKey();
        }

        if (InstallConsts.guiBasedInstall) {
            return LocaleManager.getLocalizedString(key, false);
        }

        return LocaleManager.getLocalizednoHTMLString(key, false);
    }

    /*
     * Returns the display name for this element.
     */
    public String getName(Object... paramValues) {
        // The parameter values travel inside the key; the GUI path adds mnemonic underlining,
        // while the non-GUI path gets the plain form.
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.NAME.getKey(), paramValues);
        String ret = getString(key);
        if (ret != null)
            return ret;

        if (!getLanguageProps().isEmpty()) {
            return ret;
        }

        if (RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean()) {
            return key.getKey();
        }

        if (InstallConsts.guiBasedInstall) {
            return getName(key);
        } else {
            // The trailing true binds to the unused varargs of getNameNoHtml(LanguageBundleKey,
            // Object...), which is the more specific overload.
            return getNameNoHtml(key, true);
        }

    }

    private String getName(LanguageBundleKey key) {
        String ret = LocaleManager.getLocalizedString(key, true);
        try {
            // Only labels containing a tag are decorated; a null bundle result makes matches
            // throw, and the catch below then returns that null unchanged.
            boolean hasHTML = ret.matches(".*\\<[^>]+>.*");
            String mnemonic = getMnemonic();
            if (hasHTML && mnemonic != null && mnemonic.trim().length() > 0) {
                char mnemonicC = mnemonic.charAt(0);
                boolean done = false;
                boolean inText = false;
                StringBuilder builder = new StringBuilder();
                // Characters count as text only after a '>', so text before the first tag is never
                // marked; the first case-sensitive match of the mnemonic's first character is
                // wrapped, e.g. "<html>Open File</html>" with mnemonic "F" becomes "<html>Open
                // <u>F</u>ile</html>".
                for (char c : ret.toCharArray()) {
                    if (c == '<')
                        inText = false;
                    if (c == '>') {
                        inText = true;
                        builder.append(c);
                    } else if (!done && inText && mnemonicC == c) {
                        builder.append("<u>").append(c).append("</u>");
                        done = true;
                    } else {
                        builder.append(c);
                    }
                }
                ret = builder.toString();
            }
        } catch (Throwable t) {
            LOGGER.trace("Something went wrong getting fancy label(name)", t);
        }
        return ret;
    }

    public String getNameNoHtml(LanguageBundleKey key, Object... paramValues) {
        return LocaleManager.getLocalizednoHTMLString(key, true);
    }

    /**
     * Builds the NAME key with the parameters and returns the no-HTML form whether or not the
     * install is GUI based.
     */
    public String getNameNoHtml(Object... paramValues) {
        return getNameNoHtml(new DynamicLanguageBundleKey(getRefKey() + UIElementKey.NAME.getKey(), paramValues), true);
    }
    
    public String getNameNoSpecialCharacters(Object... paramValues) {
    	// Each non-word character becomes an underscore, e.g. "Lab Edition (Beta)" gives
    	// "Lab_Edition__Beta_".
    	return getNameNoHtml(paramValues).replaceAll("\\W", "_");
    }

    @XmlTransient
    public String getMnemonic() {
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.MNEMONICS.getKey());
        String ret = getString(key);
        if (ret != null)
            return ret;

        if (!getLanguageProps().isEmpty()) {
            return ret;
        }

        if (RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean()) {
            return key.getKey();
        }

        return LocaleManager.getLocalizednoHTMLString(key, false);
    }

    public String getDescription(Object... paramValues) {
        // Unlike getName, the parameters are not put into the key but passed to LocaleManager for
        // formatting.
        LanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.DESC.getKey());
        String ret = getString(key);
        if (ret != null)
            return ret;

        if (!getLanguageProps().isEmpty()) {
            return ret;
        }

        if (RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean()) {
            return key.getKey();
        }

        if (InstallConsts.guiBasedInstall) {
            return LocaleManager.getLocalizedString(key, true, paramValues);
        } else {
            return LocaleManager.getLocalizednoHTMLString(key, true, paramValues);
        }
    }

    @Override
    public String toString() {
        if (this.getRefKey() != null)
            return "IDataElement [refKey=" + this.getRefKey() + "]";
        else
            return this.getClass().getSimpleName();
    }

    @Override
    public int hashCode() {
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
        // An exact class match is required, so two different subclasses with the same reference
        // key are not equal.
        if (getClass() != obj.getClass())
            return false;
        IDataElement<?> other = (IDataElement<?>) obj;
        if (getRefKey() == null) {
            if (other.getRefKey() != null)
                return false;
        } else if (!getRefKey().equals(other.getRefKey()))
            return false;
        return true;
    }

    /*
     * Resolves the tooltip from the element's own strings, the locale bundle or the formatted description.
     */
    private void initToolTip() {
        DynamicLanguageBundleKey key = new DynamicLanguageBundleKey(getRefKey() + UIElementKey.TOOLTIP.getKey());
        String ret = getString(key);
        // The own string is stored but the method goes on; when language props are empty, the
        // bundle or description result below replaces it.
        if (ret != null)
            tooltip = ret;

        // In image creation mode the tooltip keeps the own string or stays null, rather than
        // taking the raw key that the other lookups return.
        if (RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean())
            return;

        if (getLanguageProps().isEmpty()) {
            ret  = LocaleManager.getLocalizedString(key, false);
            if (ret != null)
                tooltip = ret;
            else
            tooltip = format(getDescription());
        }

    }
    
    /*
     * Breaks the text into lines of 46 characters joined with <br> inside an <html> block.
     */
    private String format(String fullText) {
        // Text already in an <html> block is left as it is; text shorter than 46 characters after
        // stripping HTML is returned plain.
        if (fullText == null || fullText.contains("<html>"))
            return fullText;
        String tx = TextTimeVersionUtils.stripHtml(fullText);

        if (tx.length() < 46) {
            return tx;
        }
        StringBuffer tooltip = new StringBuffer();
        tooltip.append("<html>");

        String str = tx.substring(0, 46);

        int beginInt = 46;

        // Each pass emits one 46-character chunk plus <br>, and the tail is appended once fewer
        // than 46 remain; 100 characters give "<html>" + 46 + "<br>" + 46 + "<br>" + 8 +
        // "</html>", while exactly 46 ends in "<br></html>". Lines are cut mid-word.
        while (beginInt >= 46) {

            tooltip.append(str);
            tooltip.append("<br>");
            tx = tx.substring(beginInt, tx.length());
            beginInt = ((tx.length()) > 46) ? 46
                        : tx.length();
            str = tx.substring(0, beginInt);

            if (beginInt < 46) {
                tooltip.append(str);
            }
        }
        tooltip.append("</html>");
        return tooltip.toString();
    }

    public IDataElement<?> deepClone() throws Serialization.SerializationException {
        return Serialization.deepCopy(this);
    }
}
