package com.ellarel.installer.swig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Stand-in for the native system-proxy lookup: asks the JVM's proxy selector which proxy it
 * would use for an https address. Returns "host:port", or null for a direct connection.
 */
public class SystemProxy {

    public String getProxy() {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            return null;
        }
        List<Proxy> proxies = selector.select(URI.create("https://www.example.com/"));
        for (Proxy proxy : proxies) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return address.getHostString() + ":" + address.getPort();
            }
        }
        return null;
    }
}
