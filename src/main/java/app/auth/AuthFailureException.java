package app.auth;

import java.io.IOException;

/**
 * The text shown by getMessage comes from the status code set on the exception, not from the
 * constructor message.
 */
public class AuthFailureException extends AuthException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public AuthFailureException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param message
	 * @param e
	 */
	public AuthFailureException(String message, IOException e) {
		super(message, e);
	}

}
