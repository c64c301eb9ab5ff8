/*
 * Exception whose message is a language-bundle key rather than display text: getLocalizedMessage
 * looks the key up through LocaleManager and fills in the stored arguments, so callers set
 * arguments after construction and before the message is shown.
 */
package app.notify;

import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;

public class LocalizedException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Starts empty so the lookup gets an array even when setArguments is never called.
     */
    private Object[] arguments = new Object[] {};

    public LocalizedException() {}

    public LocalizedException(String message) {
        super(message);
    }

    public LocalizedException(Throwable cause) {
        super(cause);
    }

    public LocalizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public String getLocalizedMessage() {
        return LocaleManager.getLocalizedString(new DynamicLanguageBundleKey(super.getMessage()), false, getArguments());
    }
}
