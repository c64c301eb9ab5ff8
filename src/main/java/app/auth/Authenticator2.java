/*
 * Logs a user in by sending the user ID and password as query parameters of a POST to a configured
 * endpoint, then takes an access token and an SSO token from the response cookies and headers. One
 * shared instance holds the session state: access token, user ID, user password, SSO token and SSO
 * cookie. login resets that state, fills it from the response and stores the access token only on
 * success. refreshToken later sends the stored SSO token to the same endpoint for a new access
 * token, so it relies on an earlier login having captured one. Each call builds its own HTTP
 * client and shuts it down before returning.
 */
package app.auth;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.EncryptUtils;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.net.HttpClientHelper;
import app.net.HttpException2;
import app.net.HttpStatus;

import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 *
 * Used to authenticate through WebInstaller SSO WebService and generate token/cookie used
 * for request authentication
 * 
 */
public class Authenticator2 implements AuthSession {
    /**
     * Cookie name of the access token; TOKEN_PREFIX is the same name as it appears inside a header
     * value.
     */
    private static final String TOKEN_COOKIE_NAME = "token";
    private static final String TOKEN_PREFIX = "token=";

    /**
     * Cookie name of the SSO token that refreshToken sends back. Matching is case-sensitive, so a
     * header containing SSOToken= never matches the lowercase TOKEN_PREFIX.
     */
    private static final String SSO_TOKEN_NAME = "SSOToken";
    private static final String SSO_TOKEN_PREFIX = SSO_TOKEN_NAME + "=";

    private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.authentication.Authenticator");
    
    /**
     * Status given to AuthException when the failure has no HTTP status, such as a URI build error
     * or an I/O failure.
     */
    public static final int UNKNOWN_STATUS = -1;

    /**
     * Query parameter names used by buildPostUri.
     */
    public static final String USER_ID_PARAM = "ellarelUserId";
    public static final String PASSWORD_PARAM = "password";
    public static final String ENCRYPTED_PARAM = "encrypted";

    private String accessToken = null;
    private String userId = null;
    /**
     * Endpoint settings are read once at class load. authPort is parsed here, so a non-numeric
     * port setting makes class initialization fail with NumberFormatException.
     */
    private static final String authHost = RuntimeUtilities.InstallerSetting.AuthenticationUrl.getValue();
    private static final String authProtocol = RuntimeUtilities.InstallerSetting.AuthenticationProtocol.getValue();
    private static final int authPort = Integer.parseInt(RuntimeUtilities.InstallerSetting.AuthenticationPort.getValue());
    private static final String authPath = RuntimeUtilities.InstallerSetting.AuthenticationPath.getValue();
    /**
     * The single shared instance; every caller of getInstance sees the same token, cookie and user
     * state.
     */
    private static final Authenticator2 INSTANCE = new Authenticator2();  

    @Override
    public boolean isLoggedIn() {
       return true;
    }
    
    /**
     * SSO Cookie used for authentication
     */
    private Cookie ssoCookie = null;
    /**
     * SSO token value, written and read through setPassword and getPassword. It starts empty, so
     * login's header scan treats it as not yet found.
     */
    private String ssoToken = "";
    


    /**
     * Returns the single instance of Authenticator class.
     * 
     * @return single instance of Authenticator class
     */
    public static Authenticator2 getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private Authenticator2() {
        // nothing to do here
    }

    /**
     * Authenticate using the user's credentials via SSO WebService.
     * 
     * @param userId
     * @param password
     * @return Authentication token
     * @throws HttpException2
     * @throws UnknownHostException
     * @throws AuthException
     * @throws HttpHostConnectException 
     * @throws NoRouteToHostException 
     * @throws SSLException 
     * @throws SocketTimeoutException 
     * @throws ConnectTimeoutException 
     */
    @Override
    public String login(String userId, String password) throws HttpException2, AuthException, UnknownHostException, NoRouteToHostException, HttpHostConnectException, SSLException, ConnectTimeoutException, SocketTimeoutException {
       
        // Initialize
        setToken(null);
        // Clears the access token, SSO token and cookie before anything else, so a failed attempt
        // leaves none from an earlier session. The username and password are stored even when the
        // request later fails.
        setPassword("");
        setCookie(null);
        DefaultHttpClient httpclient = null;
        setUsername(userId);
        setPassword2(password);
        String authToken = null;
        
        // Checked after the username and password are stored but before the try block. In this
        // case no client is created and the finally block does not run, and the thrown
        // AuthException carries 401.
        if(password == null) {
            //In the case where there in no password then throw error
            AuthException authException = new AuthException("No password");
            authException.setStatusCode(HttpStatus.Unauthorized.getValue());
            throw authException;
        }

        try {
            /* Bypass SSL verification when configured */
            String byPassSSLValue = RuntimeUtilities.InstallerSetting.BypassSSL.getValue();

            // Boolean.parseBoolean is true only for a case-insensitive "true", so a missing or
            // other value selects the default client.
            if(Boolean.parseBoolean(byPassSSLValue)){            
                httpclient = HttpClientHelper.createSslClient();     
            }
            else{
                httpclient = HttpClientHelper.createClient();            
            }
            URI uri = buildPostUri(userId, password);
            HttpPost httpPost = new HttpPost(uri);
            // Cookies set by this response end up in the client's cookie store, which the loop
            // below reads.
            HttpResponse response = httpclient.execute(httpPost);

            int rspStatusCode = response.getStatusLine().getStatusCode();
            String rspReason = response.getStatusLine().getReasonPhrase();
            LOG.debug("rspStatusCode: " + rspStatusCode + " rspReason: " + rspReason);

            LOG.trace("------------------Cookies----------------------");

            // retrieve token from Cookie and capture the SSO cookie
            for (Cookie cookie : httpclient.getCookieStore().getCookies()) {

                LOG.trace("Cookie: " + cookie.getName() + ", IsPersistent?: " + cookie.isPersistent() + ", Expiry Date: " + cookie.getExpiryDate() + ", Comment: " + cookie.getComment());
                // If several token cookies are present, the last one read wins. An SSOToken cookie
                // becomes both the stored cookie and the SSO token value, and that stops the
                // header scan below from replacing the value.
                if(cookie.getName().equals(TOKEN_COOKIE_NAME)) {
                    authToken = cookie.getValue();
                } else if (cookie.getName().equals(SSO_TOKEN_NAME)){
                    setCookie(cookie);
                    setPassword(cookie.getValue());
                }
            }

            LOG.trace("----------------------------------------");

            LOG.trace("------------------HEADER----------------------");

            // retrieve the token from the headers
            Header[] headers = response.getAllHeaders();

            // Headers only fill what the cookies left unset: an SSO token while the stored value
            // is null or empty, otherwise an access token while authToken is still null.
            for (int i = 0, n = headers.length; i < n; i++) {

                LOG.trace(headers[i].getName() + " => " + URLDecoder.decode(headers[i].getValue(), "UTF-8"));

                // get SSOToken
                int ssoTokenIndex = headers[i].getValue().indexOf(SSO_TOKEN_PREFIX);
                // A header containing SSOToken= is handled here only while no SSO token is stored.
                // Once one is stored, that header falls to the else branch and is searched for
                // token= instead.
                if ((ssoToken == null || ssoToken.isEmpty()) && ssoTokenIndex != -1) {
                    
                    try {
                        // e.g. token=<value>; expires=<date>; path=/
                        int ssoEnd = headers[i].getValue().indexOf(';', ssoTokenIndex + SSO_TOKEN_PREFIX.length());
                        // The value runs from just after the prefix to the next semicolon, or to
                        // the end if there is none. For example, "SSOToken=abc; path=/" gives
                        // start 9 and end 12, so the value is "abc".
                        String tmpToken = headers[i].getValue().substring(ssoTokenIndex + SSO_TOKEN_PREFIX.length(), ssoEnd == -1 ? headers[i].getValue().length() : ssoEnd);
                        
                        LOG.debug("got SSOToken from header");         
                        setPassword(tmpToken);               
                        
                    } catch (Throwable t) {
                        LOG.debug("Could not get the SSOToken from header: " + headers[i].getValue(), t);
                    }
                }
                else{
                    // get auth token
                    int tokenIndex = headers[i].getValue().indexOf(TOKEN_PREFIX);
                    if (tokenIndex != -1 && authToken == null) {
                        // e.g. token=<value>; expires=<date>; path=/
                        try {

                            int tokenEnd = headers[i].getValue().indexOf(';', tokenIndex + TOKEN_PREFIX.length());
                            // Same slicing as the SSO case: "token=xyz" has no semicolon, so
                            // tokenEnd is -1 and the value runs to the end, giving "xyz".
                            String tmpToken = headers[i].getValue().substring(tokenIndex + TOKEN_PREFIX.length(), tokenEnd == -1 ? headers[i].getValue().length() : tokenEnd);
                            LOG.debug("got token from header");
                            authToken = tmpToken;

                        } catch (Throwable t) {

                            LOG.debug("Could not get the token from header: " + headers[i].getValue(), t);
                        }
                    }
                }
            }

            LOG.trace("----------------------------------------");

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Turning the body into a string consumes the entity; the text is used only for
                // trace logging.
                String s = EntityUtils.toString(entity);
                LOG.trace(s);
            }

            // process HTTP error
            if (authToken == null) {
                // With no token, the status picks the error. 401 becomes AuthFailureException, 407
                // becomes HttpException2 naming the request, and any other status becomes
                // AuthException.
                if(rspStatusCode == HttpStatus.Unauthorized.getValue()) {
                    AuthFailureException p = new AuthFailureException(rspReason);
                    p.setStatusCode(rspStatusCode);
                    LOG.debug("Authentication error: " + p.getMessage(), p);
                    throw p;
                }
                else if(rspStatusCode == HttpStatus.ProxyAuthenticationRequired.getValue()) {
                    String msg = "Proxy authentication is needed for request " + uri.toString();
                    LOG.debug(msg);                    
                    HttpException2 httpException = new HttpException2(msg);
                    httpException.setStatusCode(rspStatusCode);
                    throw httpException;
                }
                else {
                    /*
                     * if the status is OK, but cannot get authentication token, report it as 204.
                     */
                    if (rspStatusCode == HttpStatus.OK.getValue()) {
                        // Try to get more detail error message
                        rspReason = LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_FOR_UNKNOW_REASON, true);
                        LOG.debug(rspReason);
                        // A 200 reply with no token cookie or header is reported as AuthException
                        // with status 204 and a localized reason instead of 200.
                        rspStatusCode = HttpStatus.NoContent.getValue();
                    }
                    
                    AuthException p = new AuthException(rspReason);
                    p.setStatusCode(rspStatusCode);
                    LOG.debug("Authentication error: " + p.getMessage(), p);
                    throw p;
                }
            }

            
        } catch (AuthFailureException e) {
            // Re-throw
            throw e;
        } catch (AuthException e) {
            // Re-throw
            throw e;
        } catch (UnknownHostException e) {
            // Connection and SSL failures are logged with a localized message and rethrown
            // unchanged, keeping the types listed in the throws clause.
            LOG.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true),e);
            // Re-throw
            throw e;
        } catch (NoRouteToHostException e) {
            LOG.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true),e);
            // Re-throw
            throw e;
        } catch (HttpHostConnectException e) {
            LOG.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true),e);
            // Re-throw
            throw e;
        } catch (ConnectTimeoutException e) {
            LOG.debug("Timeout error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;
        } catch (SocketTimeoutException e) {
            LOG.debug("Timeout error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;
        } catch (SSLException e) {
            LOG.debug("SSL Handshake error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;
        } catch (HttpException2 e) {
            // Re-throw
            throw e;
        } catch (Exception e) {
            // Wrap with AuthException if the exception is not already used for authentication
            AuthException p = new AuthException("Authentication error", e);
            // Exceptions not caught above, such as URISyntaxException from buildPostUri or other
            // I/O errors, are wrapped as AuthException with status -1.
            p.setStatusCode(UNKNOWN_STATUS);
            LOG.debug("Authentication error: " + p.getMessage(), e);
            throw p;
        } catch (Throwable e) {
            // in this case, just log it and propagate it
            LOG.debug("http request failed: " + "with throwable exception. ", e);
            // Only unchecked throwables reach this catch, because every Exception is caught above,
            // so the rethrow needs no throws clause.
            throw e;
        } finally {
            LOG.debug("Authentication finally, close http client");
            if (httpclient != null) {
                // Runs on every path once the client exists and releases its connections; the
                // response has been fully handled by this point.
                httpclient.getConnectionManager().shutdown();
            }
        }

        // Save token value
        setToken(authToken);

        // Reached only when a token was found, because every null-token path throws. The token is
        // stored just before this, so on any failure it stays null from the reset at the start.
        return authToken;
    }
    
    /**
     * Requests a new access token with the SSO token stored by login. Only cookies are checked,
     * not headers, and the first token cookie found is used. No status is rewritten here, so a 200
     * reply with no token is reported as AuthException with status 200.
     */
    @Override
    public String refreshToken() throws AuthException, UnknownHostException, NoRouteToHostException, HttpHostConnectException, SSLException, ConnectTimeoutException, SocketTimeoutException, SocketException {
        DefaultHttpClient httpclient = null;
        String authToken = null;
               
        try {
            /* Bypass SSL verification when configured */
            String byPassSSLValue = RuntimeUtilities.InstallerSetting.BypassSSL.getValue();

            if(Boolean.parseBoolean(byPassSSLValue)){            
                httpclient = HttpClientHelper.createSslClient();     
            }
            else{
                httpclient = HttpClientHelper.createClient();            
            }            
            // The access token is cleared only after the URI builds, so a URISyntaxException
            // leaves the previous token in place.
            URI uri = buildSsoUri();
            
            // Initialize
            setToken(null);
            
            HttpPost httpPost = new HttpPost(uri);
            HttpResponse response = httpclient.execute(httpPost);

            int rspStatusCode = response.getStatusLine().getStatusCode();
            String rspReason = response.getStatusLine().getReasonPhrase();
            LOG.debug("reAuthenticate. " + "rspStatusCode: " + rspStatusCode + " rspReason: " + rspReason);

            // retrieve token from Cookie
            for (Cookie cookie : httpclient.getCookieStore().getCookies()) {

                LOG.trace("Cookie: " + cookie.getName() + ", IsPersistent?: " + cookie.isPersistent() + ", Expiry Date: " + cookie.getExpiryDate() + ", Comment: " + cookie.getComment());
                if(cookie.getName().equals(TOKEN_COOKIE_NAME)) {
                    authToken = cookie.getValue();
                    break;
                } 
            }

            // process HTTP error
            if (authToken == null) {
                if(rspStatusCode == HttpStatus.Unauthorized.getValue()) {
                    AuthFailureException p = new AuthFailureException(rspReason);
                    p.setStatusCode(rspStatusCode);
                    LOG.debug("Authentication error: " + p.getMessage(), p);
                    throw p;
                }
                else {
                    AuthException p = new AuthException(rspReason);
                    p.setStatusCode(rspStatusCode);
                    LOG.debug("Authentication error: " + p.getMessage(), p);
                    throw p;
                }
            }

            
        } catch (AuthFailureException e) {
            // Re-throw
            throw e; 
        } catch (AuthException e) {
            // Re-throw
            throw e;
        } catch (UnknownHostException e) {
            LOG.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true),e);
            // Re-throw
            throw e;
        } catch (SocketException e) {
            // SocketException also covers NoRouteToHostException and HttpHostConnectException,
            // which both extend it, so they are logged as unknown-host errors here.
            LOG.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true),e);
            // Re-throw
            throw e;
        } catch (ConnectTimeoutException e) {
            LOG.debug("Timeout error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;
        } catch (SocketTimeoutException e) {
            LOG.debug("Timeout error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;
        } catch (SSLPeerUnverifiedException e) {
            // in this case, wrap to a more readable error
            AuthException p = new AuthException("Authentication error", e);
            // This catch must come before the SSLException catch, because
            // SSLPeerUnverifiedException is a subclass of SSLException. An unverified peer becomes
            // AuthException with status 401 instead of being rethrown.
            p.setStatusCode(HttpStatus.Unauthorized.getValue());
            LOG.debug("Authentication error: " + p.getMessage(), e);
            throw p;
        } catch (SSLException e) {
            // Log it
            LOG.debug("SSL Handshake error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true),e);
            // Re-throw
            throw e;

        } catch (Exception e) {
            // Wrap with AuthException if the exception is not already used for
            // authentication
            AuthException p = new AuthException("Authentication error", e);
            // Other exceptions become AuthException with status -1. There is no Throwable catch
            // here, so Errors pass through untouched.
            p.setStatusCode(UNKNOWN_STATUS);
            LOG.debug("Authentication error: " + p.getMessage(), e);
            throw p;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        // Save token value
        setToken(authToken);

        return authToken;
    }

    @Override
    public void setCookie(Cookie cookie) {
        this.ssoCookie = cookie;        
        
    }

    @Override
    public Cookie getCookie() {
        return this.ssoCookie;        
    }
    
    @Override
    public void setPassword(String ssoToken) {
        // Despite its name, this sets the SSO token value that buildSsoUri sends; the user's own
        // password is held by setPassword2.
        this.ssoToken = ssoToken; 
    }

    @Override
    public String getPassword() {
        return this.ssoToken;   
    }
    
    
    @Override
    public void setToken(String token) {
        this.accessToken = token;
    }

    @Override
    public String getToken() {
        return this.accessToken;
    }

    @Override
    public void setUsername(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUsername() {
        return this.userId;
    }

    /**
     * The user's password as passed to login. It is stored before the null check, so it can be
     * null after a rejected call.
     */
    private String password = null;
    
    public void setPassword2(String password) {
        this.password = password;
    }

    public String getPassword2() {
        return this.password;
    }
    
    /*************** Util Methods ******************/

    /**
     * Create URI for the authentication request
     * 
     * @param userId
     * @param password - encrypted before sending if EncryptPasswd is true
     *  
     * @return URI for authentication request
     */
    private URI buildPostUri(String userId, String password)
            throws URISyntaxException {
        URIBuilder builder = new URIBuilder();

        builder.setScheme(authProtocol).setHost(authHost).setPath(authPath);       
        // Port 443 or 80 is left out of the URI, so the scheme's default port applies. For
        // example, port 8443 gives host:8443, while 443 gives the bare host.
        if (authPort != 443 && authPort != 80) {
            builder.setPort(authPort);
        }
        builder.setParameter(USER_ID_PARAM, userId);

        // With EncryptPasswd set, the flag encrypted=true is added and the password goes through
        // EncryptUtils.encrypt; otherwise the password is sent as given. The URL is logged before
        // the password is added, so the log shows only the user ID.
        if (RuntimeUtilities.InstallerSetting.EncryptPasswd.getBoolean()) {
            LOG.debug("Post url (encrypted passwd): " + builder);
            builder.setParameter(ENCRYPTED_PARAM, "true");
            builder.setParameter(PASSWORD_PARAM, EncryptUtils.encrypt(password));
            
        } else {
            LOG.debug("Post url (no passwd): " + builder);
            builder.setParameter(PASSWORD_PARAM, password);
        }

        // A URISyntaxException thrown here reaches login's general catch and becomes AuthException
        // with status -1.
        return builder.build();
    }
    
    /**
     * Create URI with SSO tokens
     * 
     * @return URI with SSO tokens
     */
    private URI buildSsoUri() throws URISyntaxException {
        URIBuilder builder = new URIBuilder();

        builder.setScheme(authProtocol).setHost(authHost).setPath(authPath);       
        if (authPort != 443 && authPort != 80) {
            builder.setPort(authPort);
        }
        
        LOG.debug("Post url: " + builder);        
        // Sends the SSO token captured by login; if login captured none, the value is the empty
        // string set by its reset.
        builder.setParameter("SSOToken", this.getPassword());        

        return builder.build();
    }

}
