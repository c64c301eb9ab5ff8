/*
 * Resolves GUI text by key from two resource bundles, a static one on the classpath and a dynamic
 * one loaded from a directory named by an installer setting. The static initializer loads both
 * once and throws a RuntimeException, which fails class initialization, when the setting says a
 * dynamic bundle is expected and it cannot be loaded, or when no usable bundle results. Lookups
 * try the dynamic bundle first, then the static one, then optionally fall back to the key itself,
 * and fill placeholders with MessageFormat.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

public class LocaleManager {
	private static final Logger LOGGER = LogUtils.getLogger(LocaleManager.class.getName());
	
    public final static String DYNAMIC_LANGUAGE_BUNDLE_FILE_NAME = "dynamic_language_bundle";

	private static ResourceBundle STATIC_LANGUAGE_BUNDLE;
	private static ResourceBundle DYNAMIC_LANGUAGE_BUNDLE;
	
    static {

    	final boolean hasDynamicLngBndl = RuntimeUtilities.InstallerSetting.HasDynamicLanguageBundle.getBoolean();
		LOGGER.trace("hasDynamicLngBndl:" +  hasDynamicLngBndl + " system: " + RuntimeUtilities.InstallerSetting.HasDynamicLanguageBundle.getValue());

    	// True at the end means no usable bundle was loaded and class initialization must fail.
    	boolean errorOccurred = false;
    	
        String path = System.getProperty("STATIC_LANGUAGE_BUNDLE", "static/language_bundle");
        try {
            STATIC_LANGUAGE_BUNDLE = ResourceBundle.getBundle(path);
        } catch (MissingResourceException e) {
        	// A missing static bundle is only an error when no dynamic bundle is expected;
        	// otherwise the dynamic one must supply every string.
        	errorOccurred = !hasDynamicLngBndl;
        	if (errorOccurred) {
        		LOGGER.error("Could not load STATIC_LANGUAGE_BUNDLE: "+ path, e);
        	}
        }
        
        final String dynamicLanguageLocation = RuntimeUtilities.InstallerSetting.DynamicLanguageLocation.getValue();
        File dynLngLoc = new File(dynamicLanguageLocation);
        if (dynLngLoc.exists()) {
        	URLClassLoader urlLoader = null;        	
	        try {
	        	// The directory becomes the only class path root of a new loader, so the bundle's
	        	// property files are found directly inside it.
	        	URL[] urls = new URL[]{dynLngLoc.toURI().toURL()};
	        	urlLoader = new URLClassLoader(urls);
	        	// The static bundle may be missing when a dynamic bundle is expected
	        	Locale locale = STATIC_LANGUAGE_BUNDLE != null ? STATIC_LANGUAGE_BUNDLE.getLocale() : Locale.getDefault();
	    		DYNAMIC_LANGUAGE_BUNDLE = ResourceBundle.getBundle("dynamic_language_bundle", locale, urlLoader);
	        	// A loaded dynamic bundle clears any earlier static failure, so a missing static
	        	// bundle plus a loaded dynamic one still succeeds.
	        	errorOccurred = false;
			} catch (MissingResourceException | MalformedURLException e) {
	    		if (hasDynamicLngBndl) {
	    			path = System.getProperty("DYNAMIC_LANGUAGE_BUNDLE", "data/dynamic_language_bundle");
					LOGGER.error("Could not load DYNAMIC_LANGUAGE_BUNDLE: "+ path);
					LOGGER.error("Could not load DYNAMIC_LANGUAGE_BUNDLE: "+ path, e);
	    			throw new RuntimeException("Could not load necessary resources, both static and dynamic resources are null.");					
	        	}
        		// Copying static into dynamic to make sure strings are available
	    		DYNAMIC_LANGUAGE_BUNDLE = STATIC_LANGUAGE_BUNDLE;
			}	        
        } else {
    		// An expected dynamic bundle whose directory does not exist is an error, even if the
    		// static bundle loaded.
    		errorOccurred = errorOccurred || hasDynamicLngBndl;
    	}
        
        
		if (errorOccurred) {
			throw new RuntimeException("Could not load necessary resources, both static and dynamic resources are null.");
		}

    }
    
	public static String getLocalizedString(LanguageBundleKey languageBundleKey, boolean retKeyIfNotFound, Object... arguments) {
		// use the arguments from the enum if not empty
		if (languageBundleKey.getArgs() != null && languageBundleKey.getArgs().length > 0) {
			// Arguments carried by the key enum replace the caller's arguments whenever they are
			// non-empty.
			arguments = languageBundleKey.getArgs();
		}
		return getGuiString(languageBundleKey.getKey(), retKeyIfNotFound, arguments);
	}
	
	public static String getLocalizednoHTMLString(LanguageBundleKey languageBundleKey, boolean retKeyIfNotFound, Object... arguments) {
		// Unlike getLocalizedString, the enum's own arguments are not applied here; only the
		// caller's arguments are used before HTML is stripped.
		return TextTimeVersionUtils.stripHtml(getGuiString(languageBundleKey.getKey(), retKeyIfNotFound, arguments));
	}
	
	/**
	 * A null bundle is skipped. Null is returned when neither bundle has the key and
	 * retKeyIfNotFound is false; with true, the key itself is returned, so "some.key" would be
	 * shown as "some.key".
	 */
	private static String getGuiString (String key, boolean retKeyIfNotFound, Object... arguments) {
		String retStr = null;

		if (DYNAMIC_LANGUAGE_BUNDLE != null) {
			retStr = getGuiString(DYNAMIC_LANGUAGE_BUNDLE, key, arguments);
		}
		
		
		LOGGER.trace("from DYNAMIC " + key + " => " + retStr);
		
		if (retStr == null && STATIC_LANGUAGE_BUNDLE != null) {
			retStr = getGuiString(STATIC_LANGUAGE_BUNDLE, key, arguments);
			LOGGER.trace("from STATIC " + key + " => " + retStr);
		}
		if (retStr == null && retKeyIfNotFound) {
			// No warning while in image creation mode
			if (!RuntimeUtilities.InstallerSetting.ImageCreaionMode.getBoolean()) {
				LOGGER.warn("MissingBundle for: " + key + ", will use the key as the value");
			}
			retStr = key;
		}
		return retStr;
	}

	/**
	 * A missing key is caught and logged at trace level only, giving null so the caller can try
	 * the next bundle.
	 */
	private static String getGuiString (ResourceBundle languageBundle, String key, Object... arguments) {
		String retStr = null;
		try {
			retStr = languageBundle.getString(key);
			LOGGER.trace(key + " => " + retStr);
			retStr = getGUIString(retStr, arguments);
		} catch (MissingResourceException e) {
			LOGGER.trace("MissingBundle for: " + key);
		}
		return retStr;
	}



	/**
	 * Returns the text formatted with the given arguments using MessageFormat.
	 * 
	 * @param text
	 *            the text to be formatted
	 * @param arguments
	 *            a list of arguments, {0} is replaced by the first argument
	 * @return the formatted string
	 */
	private static String getGUIString(String text, Object... arguments) {
		String tmpText = null;

		if (text != null) {
			tmpText = text;
			// With no arguments the text is returned exactly as stored, so MessageFormat quoting
			// such as doubled apostrophes is only processed when arguments are supplied.
			if ((arguments != null) && (arguments.length > 0)) {
				tmpText = MessageFormat.format(text, arguments);
				if ( tmpText != null ){
					try{
					tmpText = new String(tmpText.getBytes("UTF-8"), "UTF-8");
					} catch (UnsupportedEncodingException e ){
						e.printStackTrace();
					}
				}
			}
		}

		return tmpText;
	}

}
