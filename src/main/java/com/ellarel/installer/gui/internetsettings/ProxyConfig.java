/*
 * Immutable value holder for one proxy setup: the constructor stores all five values once, and
 * each getter returns its field as stored.
 */
package com.ellarel.installer.gui.internetsettings;

import com.ellarel.installer.api.InstallConsts;

/**
 * Proxy settings entered in the proxy dialog, handed to the connection test.
 */
public class ProxyConfig {

    private final String host;
    /**
     * Kept as the entered text; nothing here parses it or checks that it is a number.
     */
    private final String port;
    private final String user;
    private final String password;
    private final InstallConsts.ConnectionMode mode;

    /**
     * Takes every value as given, null included, with no validation.
     */
    public ProxyConfig(String host, String port, String user, String password, InstallConsts.ConnectionMode mode) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.mode = mode;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public InstallConsts.ConnectionMode getMode() {
        return mode;
    }
}
