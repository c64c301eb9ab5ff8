/*
 * Passes a message string to the localized exception superclass constructor.
 */
package errors;

import com.ellarel.installer.utils.LocalizedException;

public class UserMessageException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public UserMessageException(String message) {
		super(message);
	}
}
