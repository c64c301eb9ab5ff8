/*
 * Switches the JVM between a proxy and a direct connection by writing or removing proxy system
 * properties and the default Authenticator. applyProxy sets both the standard https.* keys and the
 * installer's own setting keys, and a blank host clears all of them. captureSystemProxy copies the
 * current values into static fields and then clears the proxy. reapplySavedProxy later passes
 * those fields back to applyProxy, so a capture must come first for any restore to happen.
 */
package app.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;

import org.slf4j.Logger;

/**
 * Proxy settings kept in system properties.
 * 
 */
public class ProxySettings {
    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.network.Proxy");
    /**
     * Filled by captureSystemProxy. A field keeps its earlier value when the matching properties
     * are unset, so capturing again after a clear does not erase a saved proxy.
     */
    private static String proxyHost = null;
    private static String proxyPort = null;
    private static String proxyUser = null;
    private static String proxyPassword = null;
    
    private ProxySettings() {
    }
    
    /**
     * A null, empty or whitespace-only host selects a direct connection, and the other arguments
     * are then ignored.
     */
    public static void applyProxy(String host, String port, String username, final String password) {
        if(host == null || host.trim().length() <= 0) {
            // Direct connection
            logger.debug("Reset proxy to direct connect");
            System.setProperty("proxySet", "false");
            System.getProperties().remove(InstallerSetting.ProxyServer.getKey());
            System.getProperties().remove(InstallerSetting.ProxyPort.getKey());
            System.getProperties().remove(InstallerSetting.ProxyUser.getKey());
            System.getProperties().remove(InstallerSetting.ProxyPwd.getKey());            
            System.getProperties().remove("https.proxyHost");
            System.getProperties().remove("https.proxyPort");
            System.getProperties().remove("https.proxyUser");
            System.getProperties().remove("https.proxyPassword");
            Authenticator.setDefault(null);
        } else {
            logger.debug("Setting up proxy, proxyHost: " + host + ", port: " + port + (username != null && !username.isEmpty() ? " with Authenticator" : " no Authenticator"));
            System.setProperty("proxySet", "true");
            //applying proxy host and port
            System.setProperty("https.proxyHost", host);
            System.setProperty(InstallerSetting.ProxyServer.getKey(), host);
            if(port != null) {
                System.setProperty("https.proxyPort", port);
                System.setProperty(InstallerSetting.ProxyPort.getKey(), port);
            } else {
                // Without a port, the proxy defaults to port 80 for both settings
                System.setProperty("https.proxyPort", "80");
                System.setProperty(InstallerSetting.ProxyPort.getKey(), "80");
            }
            
            // Credentials are applied only for a non-empty username, and password must then be
            // non-null because it is turned into a char array and stored as a property. Without a
            // username, any earlier Authenticator and user properties stay as they were.
            if(username != null && !username.isEmpty()) {
                // The Authenticator keeps username and password and returns them for every
                // authentication request the JVM makes.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication () {
                        return new PasswordAuthentication (username, password.toCharArray());                        
                    }
                });
                System.setProperty("https.proxyUser", username);
                System.setProperty("https.proxyPassword", password);
                System.setProperty(InstallerSetting.ProxyUser.getKey(), username);
                System.setProperty(InstallerSetting.ProxyPwd.getKey(), password);
            }
        }
    }

    /**
     * apply captured proxy settings.
     */
    public static void reapplySavedProxy() {
        // Does nothing unless a host was captured earlier.
        if(proxyHost!=null){
            logger.info("Re-using proxy settings.");
            applyProxy(proxyHost,proxyPort,proxyUser,proxyPassword);
        }
    }
    
    /**
     * Remember the proxy settings held in system properties and switch to a direct connection.
     * 
     */
    public static void captureSystemProxy() {
        logger.debug("Bypassing proxy for local downloads");
        // Where both keys are set, the installer key's value wins because it is assigned second.
        // For example, https.proxyHost "a" with the installer key "b" saves "b".
        proxyHost = System.getProperty("https.proxyHost") != null ? System.getProperty("https.proxyHost") : proxyHost;
        proxyPort = System.getProperty("https.proxyPort")!=null? System.getProperty("https.proxyPort") : proxyPort;
        proxyHost = System.getProperty(InstallerSetting.ProxyServer.getKey()) != null ? System.getProperty(InstallerSetting.ProxyServer.getKey()) : proxyHost;
        proxyPort = System.getProperty(InstallerSetting.ProxyPort.getKey())!=null? System.getProperty(InstallerSetting.ProxyPort.getKey()) : proxyPort;
        proxyUser = System.getProperty("https.proxyUser") != null ? System.getProperty("https.proxyUser") : proxyUser;
        proxyPassword = System.getProperty("https.proxyPassword") != null ? System.getProperty("https.proxyPassword") : proxyPassword;      
        proxyUser = System.getProperty(InstallerSetting.ProxyUser.getKey()) != null ? System.getProperty(InstallerSetting.ProxyUser.getKey()) : proxyUser;
        proxyPassword = System.getProperty(InstallerSetting.ProxyPwd.getKey()) != null ? System.getProperty(InstallerSetting.ProxyPwd.getKey()) : proxyPassword;      
        // Clears every proxy property and the Authenticator only after the values above are saved.
        applyProxy(null, null,null,null);
    }
}
