/*
 * Builds Apache HttpClient DefaultHttpClient instances that share one configuration step. That
 * step sets fixed connect and socket timeouts, turns redirects off and sends a User-Agent taken
 * from the installer settings on every request. It also sets an optional proxy with credentials
 * from system settings and optional logging of responses and peer certificates. createSslClient
 * also registers an https scheme on port 443 built from an SSLContext chosen by the BypassSSL
 * setting. createSslSocketFactory returns a JSSE factory that Downloader installs on https
 * connections when that setting is true.
 */
package app.net;

import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.HttpRoutedConnection;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestUserAgent;

/**
 *
 * Helper class to create custom http client.
 *
 */
public class HttpClientHelper {

    /**
     * Marker for an absent proxy port; configureClient replaces it with 80 before use.
     */
    public static final int UNSET_PORT = -1;
    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    private HttpClientHelper() {
    }

    /**
     * Applies configureClient to a new DefaultHttpClient that keeps the library's default schemes.
     */
    public static DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        configureClient(client);
        return client;

    }

    /**
     * Only the https scheme on port 443 is replaced; when BypassSSL is not true, the JVM default
     * SSLContext backs it. The checked exceptions come from obtaining and initializing the
     * SSLContext.
     */
    public static DefaultHttpClient createSslClient() throws
        NoSuchAlgorithmException,
        KeyManagementException {
        DefaultHttpClient client = new DefaultHttpClient();
        SSLContext ctx;

        if (Boolean.parseBoolean(RuntimeUtilities.InstallerSetting.BypassSSL.getValue())) {
            ctx = SSLContext.getInstance("SSL");

            ctx.init(null, createTrustAllManagers(), new SecureRandom());
        } else {
            ctx = SSLContext.getDefault();
        }
        SSLSocketFactory ssf = new SSLSocketFactory(ctx);

        Scheme httpScheme =
            new Scheme("https", 443,
                       ssf);
        // Registering under the name https replaces the default scheme of that name;
        // configureClient does not touch schemes.
        client.getConnectionManager().getSchemeRegistry().register(httpScheme);
        configureClient(client);
        return client;
    }

    /** @return SSL socket factory that can handle all certificates */
    public static javax.net.ssl.SSLSocketFactory createSslSocketFactory()
        throws NoSuchAlgorithmException,
                KeyManagementException
    {
      SSLContext ctx = SSLContext.getInstance("SSL");
      ctx.init(null, createTrustAllManagers(), new SecureRandom());
      return ctx.getSocketFactory();
    }

    /**
     * Sets 20000 ms to connect and 90000 ms of allowed silence while reading.
     */
    private static void configureClient(DefaultHttpClient client) {
        HttpParams params = client.getParams();
        final int connectionTimeout = 20 * 1000; //20 sec
        final int soTimeout = 90 * 1000; //90 sec = 1.5min
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        String proxyHost =
            RuntimeUtilities.getSystemSetting("proxyHost");
        String proxyPort =
            RuntimeUtilities.getSystemSetting("proxyPort");
        String userName =
            RuntimeUtilities.getSystemSetting("http.proxyUser");
        String password =
            RuntimeUtilities.getSystemSetting("http.proxyPassword");

        // Port text that is missing or empty becomes -1 and later 80. Otherwise every non-digit is
        // stripped, so "8080/" becomes 8080, while text with no digits at all leaves an empty
        // string that Integer.parseInt rejects with NumberFormatException.
        if (proxyPort == null || proxyPort.isEmpty()) {
            proxyPort = "" + UNSET_PORT;
        } else {
            proxyPort = proxyPort.replaceAll("\\D", "");
        }

        int proxyPortInt = Integer.parseInt(proxyPort);
        
        // redirects are not followed automatically
        client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        
        // send the configured user agent instead of the default Apache one
        client.removeRequestInterceptorByClass(RequestUserAgent.class);
        // The stock RequestUserAgent interceptor is removed above, and this one sets the header on
        // every request. It reads the UserAgent setting each time, so a later change applies to
        // the next request.
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context
            ) throws HttpException, IOException {
                request.setHeader("User-Agent",
                                  RuntimeUtilities.InstallerSetting.UserAgent.
                                  getValue());
            }
        });

        if (proxyPortInt == UNSET_PORT) {
            proxyPortInt = 80;
        }


        if (proxyHost != null) {

            String proxyScheme = "http";

            if (proxyHost.startsWith(HTTPS_PREFIX)) {
                proxyScheme = "https";
                proxyHost =
                        proxyHost.substring(HTTPS_PREFIX.length(), proxyHost.length());
            } else if (proxyHost.startsWith(HTTP_PREFIX)) {
                proxyHost =
                        proxyHost.substring(HTTP_PREFIX.length(), proxyHost.length());
            }

            // Credentials are scoped to that exact host and port and are added only when a user
            // name is set; the password may be null.
            if (userName != null) {
                client.getCredentialsProvider().
                    setCredentials(new AuthScope(proxyHost, proxyPortInt),
                                   new UsernamePasswordCredentials(userName,
                                                                   password));
            }

            HttpHost proxyHostObject =
                new HttpHost(proxyHost, proxyPortInt, proxyScheme);

            // DEFAULT_PROXY routes every request of this client through the proxy.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                            proxyHostObject);
        }

        // When GetPeerCertificates is true, each response is logged with its status code, and on a
        // secure connection every peer certificate is logged too. The connection is read from the
        // http.connection context attribute.
        boolean getPeerCertificates =
            Boolean.parseBoolean(RuntimeUtilities.InstallerSetting.GetPeerCertificates.getValue());
        if (getPeerCertificates) {
            ((AbstractHttpClient)client).addResponseInterceptor(new HttpResponseInterceptor() {
                    public void process(final HttpResponse response, final HttpContext context)
                        throws HttpException, IOException {
                        LogUtils.getLogger("com.ellarel.installer.network.HttpClientHelper")
                            .debug("GOT http response: " + response.toString());
                        LogUtils.getLogger("com.ellarel.installer.network.HttpClientHelper")
                            .debug("GOT http response code: " +
                                  response.getStatusLine().getStatusCode());
                        HttpRoutedConnection conn =
                            (HttpRoutedConnection)context.getAttribute("http.connection");
                        if(conn.isSecure()) {
                            for (Certificate c :
                                     conn.getSSLSession().getPeerCertificates()) {
                                LogUtils.getLogger("com.ellarel.installer.network.HttpClientHelper")
                                    .debug("Certificate is: " + c.toString());
                            }
                        }
                    }
                });
        }
    }

    private static javax.net.ssl.TrustManager[] createTrustAllManagers() {
        return new javax.net.ssl.TrustManager[] {
            new javax.net.ssl.X509TrustManager() {

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs,
                                               String authType) {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] certs,
                                               String authType) {
                }

            }
        };
    }
}
