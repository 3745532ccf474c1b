/*
 * Builds one HttpClient over a pooled, multi-threaded connection manager. It passes that client,
 * the proxy settings and the identifying strings given at construction to every PacletDownloader,
 * URLFetcher and HttpTransaction it creates. Proxy details and credentials are written into the
 * ProxySettings instance fetched in the constructor. Each created object holds that same
 * reference, so later proxy changes reach it too. Downloaders and fetchers are only built here,
 * while transactions are executed at once.
 */
package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.client.PacletSite;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.CredentialsProvider;

public class HttpHandler {

    // members set in constructor
    private HttpClient httpClient;
    private String proxyHost;
    private int proxyPort;
    private File downloadDir;
    private String systemID;
    private String licenseID;
    private String mathID;
    private String activationKey;
    private String userAgent;
    private String language;

    // private data members
    private ProxySettings proxySettings;
    private CredentialsProvider credentialsProvider;

    private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.HttpHandler"); 

    private final static int CONNECTION_TIMEOUT_MILLIS = 5 * 1000;  // five seconds is more than enough
    private final static int SOCKET_TIMEOUT_MILLIS = 0;             // don't have a socket timeout.
    private final static int MAX_CONNECTIONS_PER_HOST = 4;          // allow four simultaneous downloads per paclet site.
    /**
     * Handed to each downloader, fetcher and transaction. HttpTransaction's retry handler refuses
     * once the reported retry count exceeds it, so with 1 a first failure may be retried and a
     * second is not.
     */
    private final static int MAX_RETRY_COUNT = 1;

    public HttpHandler(final File downloadDir, 
                       final String systemID,
                       final String licenseID,
                       final String mathID,
                       final String activationKey,
                       final String userAgent,
                       final String language) {
        this.downloadDir = downloadDir;
        this.systemID = systemID;
        this.licenseID = licenseID;
        this.mathID = mathID;
        this.activationKey = activationKey;
        this.userAgent = userAgent;
        this.language = language;
        this.proxySettings = ProxySettings.getInstance();

        // All pooled connections share these limits. Connect attempts give up after five seconds,
        // reads never time out, and at most four connections to one host are open at once, so a
        // fifth request to the same site waits for a free connection.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setConnectionTimeout(CONNECTION_TIMEOUT_MILLIS);
        connectionManager.getParams().setSoTimeout(SOCKET_TIMEOUT_MILLIS);
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS_PER_HOST);  

        // Every object created below shares this client, so their requests draw on this one pool.
        this.httpClient = new HttpClient(connectionManager);
    }

    public HttpClient getHttpClient() {   
        return httpClient;
    }

    /**
     * Forwards every proxy host and port unchanged to the shared ProxySettings, which interprets
     * the useProxy value.
     */
    public void setProxyInfo(final int useProxy,
    					                final String httpProxyHost,
                               final int httpProxyPort,
    					                final String httpsProxyHost,
    					                final int httpsProxyPort,
    					                final String ftpProxyHost,
    					                final int ftpProxyPort,
    					                final String socksProxyHost,
    					                final int socksProxyPort)
    {
      this.proxySettings.setProxyInfo(useProxy,
      		                            httpProxyHost,
      		                            httpProxyPort,
      		                            httpsProxyHost,
      		                            httpsProxyPort,
      		                            ftpProxyHost,
      		                            ftpProxyPort,
      		                            socksProxyHost,
      		                            socksProxyPort);
    }
    
    public void setProxyCredentials(final String username, final String password) {
    	this.proxySettings.setProxyUsername(username);
    	this.proxySettings.setProxyPassword(password);
    }
    
    public String[] getProxyHostAndPort(final String url) {
    	return proxySettings.getProxyHostAndPort(url);
    }
    
    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Builds, but does not start, a downloader that writes to fileName under downloadDir as an
     * absolute path. For example, directory /tmp/d and name A-1.paclet give /tmp/d/A-1.paclet.
     * PacletDownloader derives the source URL from the site.
     */
    public PacletDownloader createPacletDownloader(String fileName, PacletSite ps, boolean forceServer) {
        File outputFile = new File(downloadDir, fileName);
        String outFile = outputFile.getAbsolutePath();
        PacletDownloader dl = new PacletDownloader(fileName,
                                                   outFile, 
                                                   ps,
                                                   httpClient,
                                                   proxySettings,
                                                   userAgent,
                                                   systemID,
                                                   licenseID,
                                                   mathID,
                                                   activationKey,
                                                   MAX_RETRY_COUNT,
                                                   forceServer);
        return dl;
    }

    public URLFetcher createURLFetcher(String url, String outFile, boolean wantHeaders) {
        // Unlike paclet downloads, no identifying strings are passed, only the user agent.
        return new URLFetcher(url, outFile, httpClient, proxySettings, userAgent, MAX_RETRY_COUNT, wantHeaders);
    }

    /**
     * Sends a GET carrying all identifying strings and the language, and executes it before
     * returning, so a non-200 status surfaces here as HttpHandlerException. A returned transaction
     * still holds its connection: the caller reads the response and then calls release.
     */
    public HttpTransaction beginTransaction(String url) throws HttpHandlerException {
        HttpTransaction trans = new HttpTransaction(HttpTransaction.TYPE_GET, httpClient, url, 
                                                    proxySettings, null, 
                                                    userAgent, systemID, licenseID, mathID, activationKey,
                                                    language, MAX_RETRY_COUNT, -1);
        trans.execute();
        return trans;
    }

    /**
     * Returns normally only if a HEAD request gets status 200 and throws otherwise. No identifying
     * headers or language are sent, and the finally block returns the connection whether execute
     * succeeds or throws.
     */
    public void checkURLExists(URL url) throws HttpHandlerException {
        HttpTransaction trans = null;
        try {
            trans = new HttpTransaction(HttpTransaction.TYPE_HEAD, httpClient, url.toString(), 
                                        proxySettings, null, 
                                        userAgent, null, null, null, null, null,
                                        MAX_RETRY_COUNT, -1);
            trans.execute();
        } finally {
            if (trans != null) {
                trans.release();
            }
        }
    }
    
    
}
