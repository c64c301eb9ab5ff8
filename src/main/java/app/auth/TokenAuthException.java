/*
 * AuthFailureException for token-based authentication; it keeps the status-code message mapping
 * but replaces the 401 and 404 text with a token-specific unauthorized message.
 */
package app.auth;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;

import java.io.IOException;

public class TokenAuthException extends AuthFailureException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public TokenAuthException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param message
	 * @param e
	 */
	public TokenAuthException(String message, IOException e) {
		super(message, e);
	}
    
    @Override
    protected String getUnauthorizedMessage() {
        return LocaleManager
                .getLocalizedString(StaticLanguageBundleKey.AUTH_WITH_TOKEN_UNAUTHORIZED, true);
    } 

}
