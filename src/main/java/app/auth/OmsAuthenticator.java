/*
 * Token-based login that sends a user ID and an OAuth token through WebServiceHandler's shared
 * POST flow and keeps the omsToken value from a successful JSON reply. One shared instance reads
 * its endpoint settings once, at construction. The cookie, SSO-token and refresh methods of the
 * session interface do nothing or return null.
 */
package app.auth;

import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.simple.JSONObject;

public class OmsAuthenticator extends WebServiceHandler implements AuthSession{
    private static final OmsAuthenticator INSTANCE = new OmsAuthenticator();
    private String accessToken = null;
    private String userId = null;

    private OmsAuthenticator(){
        super();
        // Runs after super(), so the base class field initializers have already set their defaults
        // and do not overwrite these settings.
        loadConfig();
    }

    public static OmsAuthenticator getInstance() {
        return INSTANCE;
    }

    @Override
    protected void loadConfig() {
         authProtocol = RuntimeUtilities.InstallerSetting.AuthenticationProtocol.getValue();
         authPort = Integer.parseInt(RuntimeUtilities.InstallerSetting.AuthenticationPort.getValue());
        // Uses the with-token path setting instead of the path used for password login.
        authPath = RuntimeUtilities.InstallerSetting.AuthenticationPathWithToken.getValue();
        authHost = RuntimeUtilities.InstallerSetting.AuthenticationUrl.getValue();
    }

    @Override
    protected Map<String, String> buildParams(String...params) {
        Map<String, String> paramsMap = new HashMap<String, String>();
         // Expects at least two values, user ID then token, and throws
         // ArrayIndexOutOfBoundsException with fewer. The user ID is recorded before the request
         // is sent.
         paramsMap.put(USER_ID_PARAM, params[0]);
         setUsername(params[0]);
         paramsMap.put(OAUTH_TOKEN_PARAM, params[1]);
        return paramsMap;
    }

    @Override
    public String login(String username, String token) throws Exception {
        return sendRequest(username,token);
    }

    @Override
    protected String extractToken(JSONObject jsonObject) {
        // Is null when the reply has no omsToken field, and that null is still stored as the
        // token.
        String omsToken = (String) jsonObject.get("omsToken");
        setToken(omsToken);
        return omsToken;
    }


    @Override
    protected void raiseError(String error_description, int response_status) throws AuthException{
        // sendRequest calls this for a non-success JSON reply, so the error always reaches the
        // caller as TokenAuthException carrying the reply's code.
        TokenAuthException e = new TokenAuthException(error_description);
        e.setStatusCode(response_status);
        throw e;
    }

    @Override
    public void setToken(String token) {
        this.accessToken=token;
    }

    @Override
    public String getToken() {
        return this.accessToken;
    }

    @Override
    public void setUsername(String username) {
        this.userId=username;
    }

    @Override
    public String getUsername() {
        return this.userId;
    }

    @Override
    public String refreshToken() throws Exception {
        return null;
    }

    @Override
    public void setCookie(Cookie cookie) {

    }

    @Override
    public Cookie getCookie() {
        return null;
    }

    @Override
    public void setPassword(String ctecToken) {

    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }


}
