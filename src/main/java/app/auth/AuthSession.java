package app.auth;

import org.apache.http.cookie.Cookie;

/**
 * Session state for a web service login: token, cookie and the credentials used to obtain or
 * refresh them.
 */
public interface AuthSession {
	
	/**
	 * Log in to the web service
	 * 
	 * @param username - user ID
	 * @param password - user password
	 * @return result of the task
	 * @throws Exception 
	 */
	public String login(String username, String password) throws Exception;
	
	/**
	 * Refresh the authentication token
	 * 
	 * @throws Exception
	 */
	public String refreshToken() throws Exception;
	
	/**
	 * Sets the authentication token.
	 * 
	 * @param token - authentication token
	 */
	public void setToken(String token);
	
	/**
	 * Returns the authentication token
	 * 
	 * @return authentication token
	 */
	public String getToken();
	
    /**
     * The username and password are kept on the session next to the token.
     */
    public void setUsername(String username);
    
    public String getUsername();
    
	public void setCookie(Cookie cookie);
	
	public Cookie getCookie();
    
    public void setPassword(String password);
    
    public String getPassword();
    
    public boolean isLoggedIn();

}
