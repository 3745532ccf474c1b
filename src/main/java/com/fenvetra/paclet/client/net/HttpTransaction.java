/*
 * Wraps one GET or HEAD request to a URL on a shared HttpClient. The constructor only stores
 * settings. execute builds the method, attaches headers, a credentials provider and the inner
 * RetryHandler, picks a proxy and sends it, throwing HttpHandlerException unless the status is
 * 200. The response accessors and abort use the method created by execute, so execute must come
 * first, and release returns the connection afterward.
 */
package com.fenvetra.paclet.client.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;

public class HttpTransaction {

    // members set by constructor
    private int type;
    private HttpClient httpClient;
    private String url;
    private HttpMethod method;
    private ProxySettings proxySettings;
    private CredentialsProvider credentialsProvider;
    private String userAgent;
    private String systemID;
    private String licenseID;
    private String mathID;
    private String activationKey;
    private String language;
    private int maxRetryCount;
    private int socketTimeoutMillis;
    /**
     * Volatile because setNoRetry can be called from a thread other than the one executing the
     * request, and the retry handler reads it between attempts.
     */
    private volatile boolean noRetry = false;

    private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.HttpTransaction"); 

    /**
     * Any type other than TYPE_GET, not only TYPE_HEAD, makes execute send a HEAD request.
     */
    static int TYPE_GET = 0;
    static int TYPE_HEAD = 1;

    /**
     * A socketTimeoutMillis of -1 keeps the connection manager's socket timeout; any other value
     * overrides it for this request only.
     */
    HttpTransaction(int type, HttpClient httpClient, String url, 
    		ProxySettings proxySettings,
    		CredentialsProvider credentialsProvider,
    		String userAgent, String systemID,
    		String licenseID, String mathID, String activationKey,
    		String language,
    		int maxRetryCount,
    		int socketTimeoutMillis)
    {
        this.type = type;
        this.httpClient = httpClient;
        this.url = url;
        this.proxySettings = proxySettings;
        this.credentialsProvider = credentialsProvider;
        this.userAgent = userAgent;
        this.systemID = systemID;
        this.licenseID = licenseID;
        this.mathID = mathID;
        this.activationKey = activationKey;
        this.language = language;
        this.maxRetryCount = maxRetryCount;
        this.socketTimeoutMillis = socketTimeoutMillis;
    }

    void execute() throws HttpHandlerException {
        if (type == TYPE_GET) {
            method = new GetMethod(url);
        } else {
            method = new HeadMethod(url);
        }
        // Authentication answers come from a WRICredentialsProvider built from the proxy settings
        // and this URL, and RetryHandler below decides retries.
        method.getParams().setParameter("http.authentication.credential-provider", 
        		new WRICredentialsProvider(proxySettings, url));
        method.getParams().setParameter("http.method.retry-handler", new RetryHandler());
        method.setDoAuthentication(true);
        if (socketTimeoutMillis != -1) {
            method.getParams().setSoTimeout(socketTimeoutMillis);
        }
        method.addRequestHeader("User-agent", userAgent);
        // Each identifying header is added only when its value is non-null, so checkURLExists,
        // which passes nulls, sends just the user agent.
        if (systemID != null) {
            method.addRequestHeader("Mathematica-systemID", systemID);
        }
        if (licenseID != null) {
            method.addRequestHeader("Mathematica-license", licenseID);
        }
        if (mathID != null) {
            method.addRequestHeader("Mathematica-mathID", mathID);
        }
        if (activationKey != null) {
            method.addRequestHeader("Mathematica-activationKey", activationKey);
        }
        if (language != null) {
            method.addRequestHeader("Mathematica-language", language);
        }

        // A null configuration from the proxy settings means connect directly; otherwise this call
        // goes through the returned proxy host configuration.
        HostConfiguration proxyConfig = proxySettings.getProxyForHttpClient(url);
        try {
            int statusCode;
            if (proxyConfig != null) {
                logger.info("Executing HTTP method with proxy: " + proxyConfig);
                statusCode = httpClient.executeMethod(proxyConfig, method);
            } else {
                logger.info("Executing HTTP method without proxy.");
                statusCode = httpClient.executeMethod(method);
            }
            logger.info("HTTP status code returned: " + statusCode);
            // Any status but 200, such as 204 or 404, becomes an HttpHandlerException carrying the
            // code. The body is read and discarded first, so the response is fully consumed.
            if (statusCode != HttpStatus.SC_OK) {
                method.getResponseBodyAsString();
                throw new HttpHandlerException(statusCode);
            }            
        } 
        catch (HttpException e) {
            throw new HttpHandlerException(e);
        } 
        catch (IOException e) {
            throw new HttpHandlerException(e);
        }
    }

    /**
     * Does nothing if execute never created a method; otherwise it returns the connection to the
     * pool.
     */
    public void release() {
        if (method != null) {
            method.releaseConnection();
        }
    }

    /**
     * Copies each header into a two-element name/value array in the order returned; a response
     * with no headers gives an empty outer array.
     */
    public String[][] getResponseHeaders() throws IOException {
        Header[] hdrs = method.getResponseHeaders();
        String[][] result = new String[hdrs.length][];
        for (int i = 0; i < hdrs.length; ++i) {
            result[i] = new String[] { hdrs[i].getName(), hdrs[i].getValue() };
        }
        return result;
    }

    /**
     * Returns null when the header is absent.
     */
    public String getResponseHeader(String headerName) throws IOException {
        Header hdr = method.getResponseHeader(headerName);
        return (hdr == null ? null : hdr.getValue());
    }
    
    public InputStream getResponseStream() throws IOException {
        return method.getResponseBodyAsStream();
    }

    public String getResponseString() throws IOException {
        return method.getResponseBodyAsString();
    }

    public void setNoRetry() {
        this.noRetry = true;
    }

    /**
     * Lets another thread cancel the request; like the response accessors, it needs execute to
     * have created the method.
     */
    public void abort() {
        method.abort();
    }

    /**
     * Declared as an inner class so it can read the enclosing transaction's maxRetryCount and
     * noRetry.
     */
    class RetryHandler implements HttpMethodRetryHandler {

        public boolean retryMethod(HttpMethod method, IOException exception, int retryCount) {
            logger.info("In retryMethod(), retry count: " + retryCount + ", exception: " + exception);
            // The count check comes first. With maxRetryCount 1, a failure reported with count 1
            // may be retried but count 2 never is, and noRetry stops retries at once whatever the
            // exception.
            if (retryCount > maxRetryCount || noRetry) { 
                return false;
            }
            // NoRouteToHostException is a SocketException, so its test has to stay before the
            // general SocketException branch. The final fallback retries only requests that were
            // never sent.
            if (exception instanceof NoHttpResponseException) {
                // it could just be because the server closes idle HTTP connections; retry is okay.
                return true;
            } else if (exception instanceof ConnectionPoolTimeoutException) {
                // apparently there were no connections available in the pool. OK to retry.
                return true;
            } else if (exception instanceof ConnectTimeoutException) {
                // apparently couldn't connect in time due to flaky net conditions.  OK to retry.
                return true;
            } else if (exception instanceof UnknownHostException) {
                // DNS name resolution failure.  Retrying is futile.
                return false;
            } else if (exception instanceof NoRouteToHostException) {
                // no connection to host.  retrying is futile.
                return false;
            } else if (exception instanceof SocketException) {
                // covers "network unreachable" and "connection refused".  Retrying is futile.
                return false;
            } else if (exception instanceof SSLHandshakeException) {
                // no way we can handshake with the server.  Retrying is futile.
                return false;
            } else if (!method.isRequestSent()) {
                // failure was not after transmission.  It's safe to retry
                return true;
            } else {
                // can't be sure if retry is okay.  abort.
                return false;
            }
        }
    }

}
