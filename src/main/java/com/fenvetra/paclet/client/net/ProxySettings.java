/*
 * Holds the one process-wide proxy configuration and answers which proxy to use for a URL, in
 * three forms: host and port strings, an HttpClient HostConfiguration, or a java.net.Proxy. All
 * three go through findProxy, which parses the URL and then either asks the JVM's ProxySelector or
 * picks the configured host for the URL's scheme, with SOCKS as a fallback. setProxyInfo replaces
 * the settings all at once. The credentials are stored separately and play no part in the lookup.
 */
package com.fenvetra.paclet.client.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;

/**
 * The proxy settings of this process, shared by every HTTP user. useProxy is 0 for no
 * proxy, 1 for automatic (the JVM's ProxySelector decides) and 2 for the hosts given here.
 * A proxy is looked up per URL by its protocol.
 */
public class ProxySettings {

    private static ProxySettings instance = new ProxySettings();

    /**
     * Automatic by default, so until setProxyInfo is called the JVM's own proxy settings decide.
     */
    private int useProxy = 1;
    private String httpProxyHost;
    private int httpProxyPort;
    private String httpsProxyHost;
    private int httpsProxyPort;
    private String ftpProxyHost;
    private int ftpProxyPort;
    private String socksProxyHost;
    private int socksProxyPort;

    private String proxyUsername;
    private String proxyPassword;

    private ProxySettings() {
    }

    public static ProxySettings getInstance() {
        return instance;
    }

    /**
     * Replaces every host and port together; a null or empty host turns off that protocol's entry.
     */
    public synchronized void setProxyInfo(int useProxy,
                                          String httpProxyHost, int httpProxyPort,
                                          String httpsProxyHost, int httpsProxyPort,
                                          String ftpProxyHost, int ftpProxyPort,
                                          String socksProxyHost, int socksProxyPort) {
        this.useProxy = useProxy;
        this.httpProxyHost = httpProxyHost;
        this.httpProxyPort = httpProxyPort;
        this.httpsProxyHost = httpsProxyHost;
        this.httpsProxyPort = httpsProxyPort;
        this.ftpProxyHost = ftpProxyHost;
        this.ftpProxyPort = ftpProxyPort;
        this.socksProxyHost = socksProxyHost;
        this.socksProxyPort = socksProxyPort;
    }

    public synchronized String getProxyUsername() {
        return proxyUsername;
    }

    public synchronized void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public synchronized String getProxyPassword() {
        return proxyPassword;
    }

    public synchronized void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * The proxy for url as {host, port}, or null for a direct connection.
     */
    public String[] getProxyHostAndPort(String url) {
        Proxy proxy = findProxy(url);
        if (proxy == null) {
            return null;
        }
        // The cast holds because findProxy only returns proxies with an InetSocketAddress.
        // getHostString gives the name as configured, without a lookup.
        InetSocketAddress addr = (InetSocketAddress) proxy.address();
        return new String[] {addr.getHostString(), String.valueOf(addr.getPort())};
    }

    /**
     * A HostConfiguration that sends requests for url through its HTTP proxy, or null for a
     * direct connection (HttpClient cannot use a SOCKS proxy, so that too is direct).
     */
    public HostConfiguration getProxyForHttpClient(String url) {
        Proxy proxy = findProxy(url);
        if (proxy == null || proxy.type() != Proxy.Type.HTTP) {
            return null;
        }
        InetSocketAddress addr = (InetSocketAddress) proxy.address();
        HostConfiguration config = new HostConfiguration();
        config.setProxy(addr.getHostString(), addr.getPort());
        return config;
    }

    /**
     * The java.net.Proxy for url, or null for a direct connection.
     */
    public Object getProxyForJavaNet(String url) {
        // Typed Object, but the value is always a java.net.Proxy or null.
        return findProxy(url);
    }

    private synchronized Proxy findProxy(String url) {
        URI uri;
        try {
            uri = new URI(url);
        }
        catch (Exception e) {
            // A URL that does not parse gets a direct connection.
            return null;
        }
        // A missing scheme becomes "", which in manual mode matches none of the protocol hosts and
        // can only get the SOCKS proxy.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (useProxy == 1) {
            ProxySelector selector = ProxySelector.getDefault();
            // URLs without a host, such as file URLs, are always direct in automatic mode.
            if (selector == null || uri.getHost() == null) {
                return null;
            }
            List proxies = selector.select(uri);
            for (Iterator iter = proxies.iterator(); iter.hasNext();) {
                Proxy p = (Proxy) iter.next();
                SocketAddress addr = p.address();
                // The first proxy in the selector's order that is not DIRECT and has a socket
                // address wins. A list of only DIRECT entries means a direct connection.
                if (p.type() != Proxy.Type.DIRECT && addr instanceof InetSocketAddress) {
                    return p;
                }
            }
            return null;
        }
        if (useProxy == 2) {
            if (scheme.equals("http") && isSet(httpProxyHost)) {
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(httpProxyHost, httpProxyPort));
            }
            if (scheme.equals("https") && isSet(httpsProxyHost)) {
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(httpsProxyHost, httpsProxyPort));
            }
            if (scheme.equals("ftp") && isSet(ftpProxyHost)) {
                // FTP URLs go through an HTTP-type proxy, not a SOCKS one.
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(ftpProxyHost, ftpProxyPort));
            }
            // SOCKS is the fallback for any scheme other than file whose own host is unset, for
            // example http with an empty httpProxyHost.
            if (!scheme.equals("file") && isSet(socksProxyHost)) {
                return new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(socksProxyHost, socksProxyPort));
            }
        }
        // Reached for useProxy 0, for any other unknown value, or in manual mode with no matching
        // host.
        return null;
    }

    private static boolean isSet(String host) {
        return host != null && host.length() > 0;
    }

}
