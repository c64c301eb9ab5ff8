/*
 * Provides the common flow for POST-based token services. A subclass supplies endpoint settings
 * through loadConfig, turns its arguments into query parameters in buildParams, and takes the
 * token from a successful JSON reply in extractToken. sendRequest creates a client, builds the URI
 * and POSTs it. On HTTP 200 it parses the body and calls extractToken or raiseError depending on
 * the status field; any other HTTP status throws HttpException2. The client is shut down on every
 * path once it has been created.
 */
package app.auth;

import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import app.net.HttpClientHelper;
import app.net.HttpException2;
import app.net.HttpStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

public abstract class WebServiceHandler {

    private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.authentication.WebServiceHandler");
    // web service endpoint parameters, set per instance by loadConfig
    protected String authProtocol = null;
    protected String authHost = null;
    protected String authPath = null;
    /**
     * Default port; 443 or 80 is left out of the built URI.
     */
    protected int authPort = 443;
    public static final String USER_ID_PARAM = "ellarelUserId";
    public static final String PASSWORD_PARAM = "password";
    public static final String ENCRYPTED_PARAM = "encrypted";
    public static final String OAUTH_TOKEN_PARAM = "oauthToken";



    protected abstract void loadConfig();

    /**
     * Sends the Post request for the token service.
     *
     * @param params request parameters specified in the subclass
     * @return the token response
     * @throws Exception
     */

    protected String sendRequest(String... params) throws Exception {
        DefaultHttpClient httpclient = null;
        String token = null;
        HttpResponse response = null;
        try {
            httpclient = createHttpClient();
            URI uri = buildUri(buildParams(params));
            HttpPost httpPost = new HttpPost(uri);
            response = httpclient.execute(httpPost);
            int rspStatusCode = response.getStatusLine().getStatusCode();
            if(rspStatusCode == HttpStatus.OK.getValue()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())))) {
                    String responseString = br.lines().collect(Collectors.joining("\n"));
                    LOG.debug("Request response:" + responseString);
                    // The body must be a JSON object with a string status field. "success" selects
                    // extractToken, and any other value is treated as an error reply.
                    JSONObject jsonObject = (JSONObject) new JSONParser().parse(responseString);
                    String status = (String) jsonObject.get("status");
                    if(status.equals("success")) {
                        token = extractToken(jsonObject);
                    } else {
                        // json-simple parses whole numbers as Long, hence the cast. A missing
                        // responseCode defaults to 420, so raiseError always gets a status.
                        Long response_status = (Long) jsonObject.get("responseCode");
                        String error_description = (String)jsonObject.get("errorDesc");
                        if(response_status == null){
                            response_status = Long.valueOf(420);
                        }
                        // raiseError is declared to throw AuthException; if it returns normally,
                        // the token stays null and sendRequest returns null.
                        raiseError(error_description,response_status.intValue());

                    }

                }
            }
              else{

                  // Any status other than 200 throws HttpException2 with the reason phrase and
                  // status. Response headers are logged only when trace logging is on.
                  HttpException2 p = new HttpException2(response.getStatusLine().getReasonPhrase());
                  p.setStatusCode(rspStatusCode);
                  if(LOG.isTraceEnabled()) {
                      for (Header header : response.getAllHeaders()) {
                          LOG.trace("Key : " + header.getName() + " ,Value : " + header.getValue());
                      }
                  }
                  throw p;
            }
        } finally {
            // Shut down only after the response body has been read
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        // Is non-null only when the reply reported success and extractToken returned a value.
        return token;
    }

    /**
     * Create URI for the request
     *
     * @param params map of request parameters
     * @return URI for authentication request
     */
    protected URI buildUri(Map<String, String> params) throws URISyntaxException {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(authProtocol).setHost(authHost).setPath(authPath);
        // Port 443 or 80 is left out, so for example 8443 gives host:8443 while 443 gives the bare
        // host.
        if (authPort != 443 && authPort != 80) {
            builder.setPort(authPort);
        }
        LOG.debug("Prepare request for service: " + builder.toString());
        // A null map adds no query parameters, and setParameter replaces any earlier value with
        // the same name.
        if (params != null) {
            for (String paramName : params.keySet()) {
                builder.setParameter(paramName, params.get(paramName));
            }
        }
        return builder.build();
    }

    protected abstract Map<String,String> buildParams(String... params);
    protected abstract String extractToken(JSONObject jsonObject);


    protected abstract void raiseError(String error_description, int response_status) throws AuthException;

    public DefaultHttpClient createHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        String byPassSSLValue = RuntimeUtilities.InstallerSetting.BypassSSL.getValue();

        // Boolean.parseBoolean selects createSslClient only for a case-insensitive "true"; any
        // other or missing value uses createClient.
        if (Boolean.parseBoolean(byPassSSLValue)) {
            return HttpClientHelper.createSslClient();
        } else {
            return HttpClientHelper.createClient();
        }
    }

}
