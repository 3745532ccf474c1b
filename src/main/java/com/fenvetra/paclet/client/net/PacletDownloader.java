package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.client.PacletSite;
import com.fenvetra.paclet.client.PacletSiteException;

import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * Fetches ps.getDownloadURL() + "/Paclets/" + fileName. For example, fileName .paclet is
 * fetched from .../Paclets/A-1.0.paclet.
 */
public class PacletDownloader extends URLFetcher {

    private String fileName;
    private PacletSite ps;
    private String systemID;
    private String licenseID;
    private String mathID;
    private String activationKey;
    private boolean forceServer;

    private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.net.PacletDownloader"); 

    PacletDownloader(String fileName,
                     String outFile, 
                     PacletSite ps,
                     HttpClient httpClient,
                     ProxySettings proxySettings,
                     String userAgent,
                     String systemID,
                     String licenseID,
                     String mathID,
                     String activationKey,
                     int maxRetryCount,
                     boolean forceServer) {

        super(ps.getDownloadURL() + "/Paclets/" + fileName, outFile, httpClient, proxySettings, userAgent,
              maxRetryCount, false);
        this.fileName= fileName;
        this.ps = ps;
        this.systemID = systemID;
        this.licenseID = licenseID;
        this.mathID = mathID;
        this.activationKey = activationKey;
        this.forceServer = forceServer;
        // 8 * 1000 = 8000 ms socket timeout for paclet downloads, replacing the inherited value.
        this.socketTimeoutMillis = 8 * 1000;
        
    }

    public String getSite() {
        return ps.getBaseURL();
    }

    public PacletSite getSiteObject() {
        return ps;
    }

    public String getSourceFilename() {
        return fileName;
    }

    /**
     * Status 402 maps to 601 and 403 to 602. Codes above 600 pass through. Any other status, or a
     * failure that is not an HttpHandlerException, gives 0.
     */
    public int getRejectionCode() {
        Exception e = getException();
        if (e instanceof HttpHandlerException) {
            int code = ((HttpHandlerException)e).httpStatusCode;
            if (code == 402) {
                return 601;
            } else if (code == 403) {
                return 602;
            } else if (code > 600) {
                return code;
            }
        }
        return 0;
    }

    protected String getSystemID() {
        return systemID;
    }

    protected String getLicenseID() {
        return licenseID;
    }

    protected String getMathID() {
        return mathID;
    }

    protected String getActivationKey() {
        return activationKey;
    }

    /**
     * At most one failover attempt per run. A site already marked unavailable also yields an
     * HttpHandlerException, so it too can trigger failover.
     */
    public void run() {
        try {
            if (checkPacletServer()) {
                super.run();
            }
        } finally {
            // Records null after success, but a cancel with no error leaves the site's last
            // exception untouched.
            if (getException() != null || !wasCancelled()) {
                ps.setLastException(getException());
            }
            if (!wasCancelled() && getException() instanceof HttpHandlerException && ps.switchToFailoverSite()) {
                logger.info("Switching to failover site: " + ps.getDownloadURL());
                resetURL(ps.getDownloadURL() + "/Paclets/" + fileName);
                // The retry counter is reset so the failover site gets the full retry allowance.
                setRetryCount(0);
                try {
                    if (checkPacletServer()) {
                        super.run();  // retry with the new paclet site.
                    }
                } finally {
                    if (getException() != null || !wasCancelled()) {
                        ps.setLastException(getException());
                    }
                }
            }
        }
    }

    /**
     * forceServer bypasses the site's isOK state.
     */
    private boolean checkPacletServer() {
        if (forceServer) {
            return true;
        } else if (ps.isOK()) {
            return true;
        } else {
            setException(new HttpHandlerException(new PacletSiteException("Site " + ps.getBaseURL() + " is known to be unavailable")));
            return false;
        }
    }

}
