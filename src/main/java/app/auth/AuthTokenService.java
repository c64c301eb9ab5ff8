/*
 * Singleton that gets an authentication token from a user ID and password. At construction it
 * fills the connection settings from installer settings. It supplies the request parameters and
 * the token field name to WebServiceHandler's sendRequest. Errors passed to raiseError become an
 * AuthFailureException carrying the status code, so the message shown comes from that code.
 */
package app.auth;

import com.ellarel.installer.utils.EncryptUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class AuthTokenService extends WebServiceHandler {

	private static final AuthTokenService INSTANCE = new AuthTokenService();

	private AuthTokenService() {
		loadConfig();
	}

	public static AuthTokenService getInstance() {
		return INSTANCE;
	}

    @Override
    protected void loadConfig() {
    	authProtocol = RuntimeUtilities.InstallerSetting.AuthenticationProtocol
				.getValue();
		// The port setting must parse as an integer; otherwise a NumberFormatException escapes the
		// constructor and the static singleton fails to initialize.
		authPort = Integer
				.parseInt(RuntimeUtilities.InstallerSetting.AuthenticationPort
						.getValue());
		authPath = RuntimeUtilities.InstallerSetting.AuthTokenGenerationPath
				.getValue();
		authHost = RuntimeUtilities.InstallerSetting.AuthenticationUrl
				.getValue();
    }

	@Override
	protected Map<String, String> buildParams(String... params) {
		
    	Map<String, String> urlParams = new HashMap<>(); 
    	// Expects params[0] to be the user ID and params[1] the password, in the order
    	// authenticate passes them; the password is encrypted and the "encrypted" entry marks
    	// that.
    	urlParams.put("ellarelUserId", params[0]);
    	urlParams.put("password", EncryptUtils.encrypt(params[1]));
    	urlParams.put("encrypted", "true");
		
		return urlParams;
	}

	/**
	 * authenticates with user ID and password.
	 * 
	 * @param username - user ID
	 * @param password - user password
	 * @return
	 * @throws Exception
	 */
	public String authenticate(String username, String password) throws Exception {
		return sendRequest(username, password);
	}
	
	@Override
	protected String extractToken(JSONObject object) {
		// Reads the token from the "oauthToken" field; the result is null when the field is
		// absent.
		return (String) object.get("oauthToken");
	}

    @Override
    protected void raiseError(String errorMsg, int statusCode) throws AuthException {
        AuthFailureException ex = new AuthFailureException(errorMsg);
        // The code decides what getMessage returns for this exception.
        ex.setStatusCode(statusCode);
        
        throw ex;
        
    }

}
