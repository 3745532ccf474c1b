/*
 * Downloads one URL to a local file on its own thread, and shares progress, headers, cancellation
 * and any failure through volatile fields that other threads poll. run() picks a path by scheme.
 * http and https go through an HttpTransaction built from the shared HttpClient, proxy settings,
 * user agent, the overridable ID getters, retry count and socket timeout; any other scheme uses a
 * java.net URLConnection. Both paths stream into outFile in 8 KB chunks, stop when cancel() sets
 * the flag, and delete the partial file on cancellation. Callers start the thread, then poll
 * getProgress() or block in waitFor().
 */
package com.fenvetra.paclet.client.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * Download a url to a file.
 */
public class URLFetcher extends Thread {
	private String url;
	private String outFile;
	private HttpClient httpClient;
	private ProxySettings proxySettings;
	private String userAgent;
	private int maxRetryCount;
	private boolean wantHeaders;
	/**
	 * -1 is passed as is to HttpTransaction; only the http/https path uses this timeout.
	 */
	protected int socketTimeoutMillis = -1;
	
	/**
	 * Volatile so that cancel(), called from another thread, sees the transaction that run()
	 * created.
	 */
	private volatile HttpTransaction trans;
	private volatile boolean wasCancelled = false; 
	private volatile boolean isFinished = false; 
	private volatile File downloadedFile = null;
	/**
	 * -1 means the length is unknown; getProgress() reports -1.0 in that case.
	 */
	private volatile int totalBytes = -1;
	/**
	 * Stays -1 until streaming begins, then counts from 0.
	 */
	private volatile int totalBytesDownloaded = -1;
	private volatile String[][] headers = null;
	private volatile Exception exception = null;

	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.net.URLFetcher");

	URLFetcher(String url, String outFile, HttpClient httpClient, ProxySettings proxySettings, String userAgent, int maxRetryCount, boolean wantHeaders) {
		this.url = url;
		this.outFile = outFile;
		this.httpClient = httpClient;
		this.proxySettings = proxySettings;
		this.userAgent = userAgent;
		this.maxRetryCount = maxRetryCount;
		this.wantHeaders = wantHeaders;
	}

	public void setSocketTimeout(int socketTimeoutMillis) {
		this.socketTimeoutMillis = socketTimeoutMillis;
	}
	
	/**
	 * Cancel the download.
	 */
	public void cancel() {
		// The flag is set first because the copy loops test it after each read; a fetch cancelled
		// before run() starts returns at once without creating a file.
		wasCancelled = true;
		if (trans != null) {
			trans.setNoRetry();
		}
	}

	/**
	 * @return whether the download was cancelled
	 */
	public boolean wasCancelled() {
		return wasCancelled;
	}

	/**
	 * @return whether the download is finished
	 */
	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * @return filename that the URL was downloaded to (may not exist if the
	 * process was canceled)
	 */
	public String getFilename() {
		return outFile;
	}

	/**
	 * @return downloaded file for this URL, or null if the download
	 * 	was cancelled
	 */
	public File getFile() {
		// downloadedFile is also null before run() starts and after a cancelled run.
		return wasCancelled ? null : downloadedFile;
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public int getTotalBytesDownloaded() {
		return totalBytesDownloaded;
	}

	public double getProgress() {
		// Reports 1.0 once run() has ended, even if it failed or was cancelled.
		if (isFinished())
			return 1.0;
		int totalBytes = getTotalBytes();
		if (totalBytes == -1)	// unknown file length
			return -1.0;	
		// For example, 4096 of 16384 bytes gives 0.25.
		return ((double)getTotalBytesDownloaded())/totalBytes;
	}
	
	/**
	 * @return HTTP response headers as an array of name-value pairs
	 */
	public String[][] getHeaders() {
		return headers;
	}
	
	/**
	 * @return any exception that prevented the URL from being retrieved
	 */
	public Exception getException() {
		return exception;
	}

	protected void setException(Exception e) {
		this.exception = e;
	}

	protected void setRetryCount(int count) {
		this.maxRetryCount = count;
	}

	public void waitFor() throws InterruptedException {
		join();
	}

	public void waitFor(int millis) throws InterruptedException {
		join(millis);
	}
	
	/**
	 * Clears per-download results for a new URL; outFile and downloadedFile are left as they are.
	 */
	protected void resetURL(String url) {
		this.url = url;
		this.exception = null;
		this.wasCancelled = false; 
		this.totalBytes = -1;
		this.isFinished = false; 
		this.totalBytesDownloaded = -1;
		this.headers = null;
	}

	/**
	 * Client system ID sent with HTTP requests; subclasses may override.
	 */
	protected String getSystemID() {
		return null;
	}

	/**
	 * Client license ID sent with HTTP requests; subclasses may override.
	 */
	protected String getLicenseID() {
	    return null;
	}
	
	/**
	 * Client Mathematica ID sent with HTTP requests; subclasses may override.
	 */
	protected String getMathID() {
	    return null;
	}

	/**
	 * Activation key sent with HTTP requests; subclasses may override.
	 */
	protected String getActivationKey() {
	    return null;
	}
	
	public void run() {
		// The outer finally sets isFinished on every exit, including the early return for a fetch
		// cancelled before start and any runtime exception.
		try {
		if (wasCancelled) {
			return;
		}
		this.downloadedFile = new File(outFile);
		long start = System.currentTimeMillis();
		logger.info("Downloading url " + url);
		InputStream responseStream = null;
		FileOutputStream downloadedFileOut = null;
		
		// The scheme test ignores case, so "HTTPS:" also takes the HttpTransaction path.
		if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")){
			try {
				
				trans = new HttpTransaction(HttpTransaction.TYPE_GET, httpClient, url, proxySettings, null, 
						userAgent, getSystemID(), getLicenseID(), getMathID(), getActivationKey(), null,
						maxRetryCount, socketTimeoutMillis);
				trans.execute();
				if (wantHeaders) {
					headers = trans.getResponseHeaders();
				}
				// An absent or unparseable Content-length leaves totalBytes at -1.
				String contentLengthString = trans.getResponseHeader("Content-length");
				if (contentLengthString != null) {
					try {
						totalBytes = Integer.parseInt(contentLengthString);
					} catch (NumberFormatException ee) {
						// don't care
					}
				}
				responseStream = trans.getResponseStream();
		        downloadedFileOut = new FileOutputStream(downloadedFile);
		        byte[] buf = new byte[8192];
		        int numRead;
		        totalBytesDownloaded = 0;
		        // read() runs before the flag is tested, so after a cancel one more chunk may be
		        // read but is not written.
		        while ((numRead = responseStream.read(buf)) != -1 && !wasCancelled) {
		        	downloadedFileOut.write(buf, 0, numRead);
		        	totalBytesDownloaded += numRead;
		        }
			} catch (HttpHandlerException e) {
				exception = e;
			} catch (java.io.IOException e) {
				exception = e;
			} catch (Exception e) {
				exception = e;
			} finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (Exception e) {
						// Don't expect this
					}
				}
				if (trans != null) {
					trans.release();
				} 
				if (downloadedFileOut != null) {
					try {
						downloadedFileOut.close();
					} catch (Exception e) {
						// Don't expect this
					}
				} 
				if (wasCancelled) {
					downloadedFile.delete();
					downloadedFile = null;
				} 
			}
		} else {	// use the java.net connection framework
			try {
				// A null proxy means a direct connection.
				Proxy proxy = (Proxy)proxySettings.getProxyForJavaNet(url);
				URLConnection conn;
				if (proxy != null)
					conn = new URL(url).openConnection(proxy);
				else
					conn = new URL(url).openConnection();
				// getContentLength() returns -1 when the length is unknown, which matches the
				// meaning of totalBytes.
				totalBytes = conn.getContentLength();
				responseStream = conn.getInputStream();
		        downloadedFileOut = new FileOutputStream(downloadedFile);
		        byte[] buf = new byte[8192];
		        int numRead;
		        totalBytesDownloaded = 0;
		        while ((numRead = responseStream.read(buf)) != -1 && !wasCancelled) {
		        	downloadedFileOut.write(buf, 0, numRead);
		        	totalBytesDownloaded += numRead;
		        }
			} catch (IOException e) {
				exception = e;
			} finally {
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (IOException ee) {
						// Don't expect this
					}
				} 
				if (downloadedFileOut != null) {
					try {
						downloadedFileOut.close();
					} catch (IOException ee) {
						// Don't expect this
					}
				} 
				if (wasCancelled) {
					downloadedFile.delete();
					downloadedFile = null;
				} 
			}
		}
		// Failures are logged and kept for getException(); run() itself never throws them.
		if (exception != null) {
			logger.warning("Exception downloading URL " + url + " to local file " 
					+ new File(outFile).getAbsolutePath() + ". " + exception);
		}
		if (wasCancelled) {
			logger.info("Download of URL " + url + " was cancelled by user. "
					+ "Elapsed millis: " + (System.currentTimeMillis() - start));
		} else {
			logger.info("Finished downloading URL " + url + " to local file " 
					+ downloadedFile.getAbsolutePath() + ". Elapsed millis: "
					+ (System.currentTimeMillis() - start));
		}
		} finally {
		    isFinished = true;
		}
	}
}
