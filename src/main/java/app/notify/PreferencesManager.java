/*
 * Holds the user's Preferences as a singleton, loading them from preferences.xml in the registry
 * directory via JAXB and writing them back on save. reload starts from new Preferences(true) and
 * replaces it only when the file exists and parses, so a missing or broken file leaves those
 * defaults. save reports failures as a LocalizedException carrying a language-bundle key, and
 * getTypeLabel maps a notification type to its localized label.
 */
package app.notify;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.xic.data.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

// Singleton class that handles user preferences
public class PreferencesManager {

    private static final Logger logger = LogUtils.getLogger("com.ellarel.xic.api.PreferencesManager");

    /**
     * Static fields initialize in declaration order, so this instance is built while
     * preferencesFile is still null, which is why reload checks for null.
     */
    private static final PreferencesManager instance = new PreferencesManager();
    private Preferences preferences;

    /**
     * Not final: reload assigns it when still null, and this initializer then runs again once the
     * instance exists.
     */
    private static File preferencesFile = new File(RuntimeUtilities.REGISTRY_DIR, "preferences.xml");

    private PreferencesManager() {
        reload();
    }

    public static PreferencesManager getInstance() {
        return instance;
    }

    public synchronized void reload() {
    	// Defaults are installed first, so preferences holds them when the file is absent or
    	// cannot be parsed.
    	preferences = new Preferences(true);
        // The file may not be initialized yet when called from the constructor
        if(preferencesFile == null) {
            preferencesFile = new File(RuntimeUtilities.REGISTRY_DIR, "preferences.xml");
        }
        if (preferencesFile != null && preferencesFile.exists()) {
            try {
                preferences = (Preferences)JAXBContext.newInstance(Preferences.class).createUnmarshaller().unmarshal(preferencesFile);
            } catch (JAXBException e) {
                logger.debug("Unable to load preferences file at " + preferencesFile.getAbsolutePath(), e);
            }
        }
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * The stream is closed in finally even if marshal fails; JAXB errors map to the save-error
     * key, and I/O errors map to the I/O key with the exception's message as its single argument.
     */
    public synchronized void save() throws LocalizedException {
        try {
            Marshaller m = JAXBContext.newInstance(Preferences.class).createMarshaller();
            m.setProperty("jaxb.formatted.output", true);
            FileOutputStream fos = FileUtilities.openOutputStream(preferencesFile);
            try {
                m.marshal(preferences, fos);
            } finally {
                fos.close();
            }
        } catch (JAXBException e) {
            logger.error("", e);
            throw new LocalizedException(StaticLanguageBundleKey.XIC_PREF_SAVE_ERROR_MSG.getKey(), e);
        } catch (IOException e) {
            logger.error("", e);
            LocalizedException le = new LocalizedException(StaticLanguageBundleKey.XIC_PREF_IO_SAVE_ERROR_MSG.getKey(), e);
            le.setArguments(new String[] { e.getMessage() });
            throw le;
        }
    }

    /**
     * Alert, update, new-software and internal new-software types get their own keys; every other
     * type falls back to the information label, and a null type throws NullPointerException at the
     * switch.
     */
    public String getTypeLabel(NotificationType source) {
        LanguageBundleKey key = null;
        switch (source) {
        case ALERT_NOTIFICATION_E:
            key = StaticLanguageBundleKey.ALERT_NOTIFICATION_TYPE;
            break;
        case UPDATE_NOTIFICATION_E:
            key = StaticLanguageBundleKey.UPDATE_NOTIFICATION_TYPE;
            break;
        case NEW_SW_NOTIFICATION_E:
            key = StaticLanguageBundleKey.NEW_SW_NOTIFICATION_TYPE;
            break;
        case INTERNAL_NEW_SW_NOTIFICATION_E:
            key = StaticLanguageBundleKey.INTERNAL_SW_NOTIFICATION_TYPE;
            break;
        default:
            key = StaticLanguageBundleKey.INFORMATION_NOTIFICATION_TYPE;
        }
        return LocaleManager.getLocalizedString(key, true);
    }
}
