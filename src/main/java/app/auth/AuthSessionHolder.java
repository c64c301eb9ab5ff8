/*
 * Singleton holding the current AuthSession; getSession falls back to the installer API's progress
 * callback when no session has been set, and setSession replaces it.
 */
package app.auth;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;

/**
 * Holds the AuthSession implementation.
 * 
 */
public class AuthSessionHolder {

	private AuthSession session;
	
	private static final AuthSessionHolder INSTANCE = new AuthSessionHolder();
	
	public static AuthSessionHolder getInstance() {
		return INSTANCE;
	}
	
	
	public AuthSession getSession() {
        // The lookup happens only while no session is stored; after that the stored one is
        // returned until setSession changes it.
        if(session == null) {
            InstallerBaseAPI api = InstallerFactory.getInstance(null);
            session = api.getProgressCallback(); 
        }
		return session;
	}
	
	public void setSession(AuthSession session) {
		this.session = session;
	}
}
