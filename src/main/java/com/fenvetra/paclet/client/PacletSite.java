/*
 * Holds one paclet site's base URL, name, enabled and internet flags, and the in-memory collection
 * of paclets last fetched from it, and refreshes that collection over HTTP or a plain URL. update
 * either runs doUpdate on a low-priority daemon thread, returning at once if a background update
 * is already running, or waits for any running update and then runs doUpdate on the caller's
 * thread. doUpdate tries the site files in order of preference and may move once to a failover
 * host. It then swaps in the new collection under the object lock, clears the in-progress flag
 * under updateLock and notifies listeners. The constructor and restore both end in initObject,
 * which resets the state that is not serialized.
 */
package com.fenvetra.paclet.client;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.collection.MemoryPacletCollection;
import com.fenvetra.paclet.client.collection.PacletCollection;
import com.fenvetra.paclet.client.net.HttpHandler;
import com.fenvetra.paclet.client.net.HttpTransaction;
import com.fenvetra.paclet.impl.Paclet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class stores information about a paclet site, including the URL and
 * last updated time. It also has a collection of paclets that are currently
 * on the site. It has methods to update the paclet data.
 */
public class PacletSite {
	private String baseURL;
	private String name;
	private boolean isEnabled;
	private MemoryPacletCollection paclets;
	private Date lastAttemptedUpdateTime;
	private Date lastSuccessfulUpdateTime;
	private boolean isInternet;
	private int pacletServerAlias;		// 1 to 6, or 0 if unknown
	/**
	 * The host actually contacted: equal to baseURL, except for the shared base URL, where it
	 * names one numbered alias host.
	 */
	private String trueURL;
	private boolean isUsingFailoverSite;
	/**
	 * isOK1 describes the primary host and isOK2 the failover host; isOK returns whichever one
	 * isUsingFailoverSite selects.
	 */
	private boolean isOK1;
	private boolean isOK2; 
	/**
	 * Guards only updateInProgress; it is separate from the object monitor, so a thread waiting
	 * here does not block the synchronized getters.
	 */
	private Object updateLock;
	private boolean updateInProgress;
	private Exception lastException;
	/**
	 * Guarded by the object monitor; the notify methods iterate over a clone of it.
	 */
	protected Vector siteListeners;

	private static final IPaclet[] IPacletArrayType = new IPaclet[0];
	
	private static final Logger logger = Logger.getLogger("com.fenvetra.paclet.PacletSite");

	public static final String PACLET_SITE = "PacletSite";

	/**
	 * Written as the first byte by serialize; restore rejects larger codes and reads isInternet
	 * only for codes of 4 or more.
	 */
	private static final int SERIALIZATION_VERSION_CODE = 4;

	/**
	 * Constructs a paclet site.
	 * @param pacletSiteBaseURL base URL for the paclet site.
	 * @param name name of the paclet site.
	 * @param isInternet true if the paclet site is on the internet, false if not (e.g. inter-company site)
	 */
	public PacletSite(String pacletSiteBaseURL, String name, boolean isInternet) {
		this.baseURL=pacletSiteBaseURL;
		this.name=name;
		this.isEnabled = true;    // default is to use a paclet site.
		// A file: URL is never treated as internet, whatever the flag says; the check is
		// case-insensitive, so "FILE:/x" also counts.
		this.isInternet = (isInternet && !(pacletSiteBaseURL.toLowerCase().startsWith("file:")));
		this.paclets = new MemoryPacletCollection();
		lastAttemptedUpdateTime = null;
		lastSuccessfulUpdateTime = null;
		initObject();
	}

	/**
	 * Leaves every field unset; restore must run before use, since it fills the fields and calls
	 * initObject.
	 */
	PacletSite() {}

	public String getBaseURL() {
		return baseURL;
	}
	
	public synchronized String getDownloadURL() {
		return trueURL;
	}
	
	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		//essentially rename the paclet site
		this.name = name ;
	}
	
	/**
	 * A null exception, or any exception other than an HttpHandlerException with status 200,
	 * leaves the active host marked OK. For example, a 404 still counts as OK, while status 200
	 * marks the host not OK.
	 */
	public synchronized void setLastException(Exception e) {
		lastException=e;
		boolean markSiteAsOK = true;
		if (e instanceof com.fenvetra.paclet.client.net.HttpHandlerException) {
			com.fenvetra.paclet.client.net.HttpHandlerException he = (com.fenvetra.paclet.client.net.HttpHandlerException) e;
			// A status code of 200 on the exception means the site could not be reached
			if (he.httpStatusCode == 200) {
				markSiteAsOK = false;
			}
		}
		if (!isUsingFailoverSite) {
			isOK1 = markSiteAsOK;
		} else {
			isOK2 = markSiteAsOK;
		}
	}
	
	public synchronized Exception getLastException() {
		return lastException;
	}
	
	public synchronized Date getLastAttemptedUpdateTime() {
		return lastAttemptedUpdateTime;
	}
	
	public synchronized Date getLastSuccessfulUpdateTime() {
		return lastSuccessfulUpdateTime;
	}
	
	/**
	 * Only the shared base URL has a failover. The alias advances to the next value in 1..6, with
	 * 6 wrapping to 1, and the error is cleared. isUsingFailoverSite flips, so a second call goes
	 * back to the isOK1 flag even though it moves to yet another alias.
	 */
	public synchronized boolean switchToFailoverSite() {
		if (getBaseURL().equals("http://sites.example")) {
			pacletServerAlias = generateNewPacletServerAlias(pacletServerAlias);
			trueURL = "http://sites" + pacletServerAlias + ".example";
			lastException = null;
			isUsingFailoverSite = !isUsingFailoverSite;
			return true;
		}
		return false;
	}
	public void pacletDownloaded() {
		notifyPacletDownloaded();
	}
	public synchronized PacletCollection getPacletCollection() {
		return paclets;
	}

	public synchronized boolean isOK() {
	    if (isUsingFailoverSite) {
	        return isOK2;
	    } else {
	        return isOK1;
	    }
	}

	
	public synchronized boolean isEnabled() {
		return isEnabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
	
	public boolean isInternet() {
		return isInternet;
	}
	
	/**
	 * Causes the caller to wait (blocked) until all current updates to this
	 * site are finished.
	 */
	public void waitForUpdate() {
		// Woken by the notifyAll in doUpdate. Interrupts are swallowed and the flag is checked
		// again, so the caller keeps waiting until the update ends.
		synchronized (updateLock) {
			while (updateInProgress) {
				try {
					updateLock.wait();
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	public void update(final HttpHandler httpHandler, boolean async) {
		if (async) {
			// Checking and setting the flag under updateLock means concurrent async calls start at
			// most one background update; later calls return without waiting.
			synchronized(this.updateLock) {
				if (this.updateInProgress) {
					return;
				}
				this.updateInProgress = true;
			}
			LowPriorityThread.invoke(new Runnable() {
				public void run() {
					doUpdate(httpHandler);
				}
			});
		}
		else {
			waitForUpdate();
			doUpdate(httpHandler);
		}
	}
	
	public synchronized String toString() {
		return "PacletSite["+getBaseURL()+"]";	}

	public synchronized void toFormattedString(StringBuffer s, boolean shortForm) {
		ArrayList paclets = new ArrayList(500);
		this.getPacletCollection().findMatching(paclets, null, null, null, null, null, null, null, null, null, null, null);
		s.append(PACLET_SITE);
		s.append("[\n");
		// Each paclet is written at indent level 1 and followed by ",\n", and the last separator
		// is trimmed afterwards. With paclets A and B the result is PacletSite[\nA,\nB\n].
		for (Iterator iter=paclets.iterator(); iter.hasNext(); ) {
			((IPaclet)iter.next()).getPacletInfo().toFormattedString(s, 1, shortForm);
			s.append(",\n");
		}
		// Drop the trailing ",\n" after the last paclet
		if (!paclets.isEmpty()) {
			s.setLength(s.length() - 2);
		}
		s.append("\n]");
	}

	public synchronized void writeToFile(File f, boolean shortForm) throws IOException {
		StringBuffer s = new StringBuffer();
		this.toFormattedString(s, shortForm);
		// The writer is closed in the finally block even if the write throws.
		FileWriter fw = new FileWriter(f);
		try {
			fw.write(s.toString());
		}
		finally {
			fw.close();
		}
	}
	
	/**
	 * Builds a makePacletSite call with the URL, name, enabled flag and internet flag as its
	 * arguments; paclets and update times are not included.
	 */
	public Expr toExpressionForm() {
		Expr head = new Expr(Expr.SYMBOL, "PacletManager`Package`makePacletSite");
		Expr url = new Expr(getBaseURL());
		Expr name = new Expr(getName());
		Expr isEnabled = (isEnabled()) ? Expr.SYM_TRUE : Expr.SYM_FALSE;
		Expr isInternet = (isInternet()) ? Expr.SYM_TRUE : Expr.SYM_FALSE;
		return new Expr(head, new Expr[] {url, name, isEnabled, isInternet} );
	}

	public synchronized void addPacletSiteListener(PacletSiteListener listener) {
		if (!siteListeners.contains(listener)) {
			siteListeners.addElement(listener);
		}
	}

	public synchronized void removePacletSiteListener(PacletSiteListener listener) {
		if (siteListeners.contains(listener)) {
			siteListeners.removeElement(listener);
		}
	}

	/**
	 * This method notifies all the listeners that the paclet site has been updated.
	 */
	protected void notifySiteUpdated() {
		// Listeners run outside the monitor on a snapshot of the list, so a listener may add or
		// remove listeners without changing the list being iterated.
		PacletSiteEvent evt = new PacletSiteEvent(this, PacletSiteEvent.SITEEVENT_UPDATE);
		Vector v;
		//Create a clone of vector so the list of listeners cannot be changed
		synchronized(this) {
			v = (Vector) siteListeners.clone();
		}
		int len = v.size();
		for (int i = 0 ; i < len ; i++) {
			((PacletSiteListener) v.elementAt(i)).siteUpdated(evt);
		}
	}

	protected void notifyPacletDownloaded() {
		PacletSiteEvent evt = new PacletSiteEvent(this, PacletSiteEvent.SITEEVENT_GETPACLET);
		Vector v;
		//Create a clone of vector so the list of listeners cannot be changed
		synchronized(this) {
			v = (Vector) siteListeners.clone();
		}
		int len = v.size();
		for (int i = 0 ; i < len ; i++) {
			((PacletSiteListener) v.elementAt(i)).pacletDownloaded(evt);
		}
	}
		
	//
	// Serialization support
	//
	
	synchronized void serialize(ObjectOutputStream os) throws IOException  {
		// The order of fields must match restore exactly; isInternet is last, so restore can skip
		// it for codes below 4.
		os.writeByte(SERIALIZATION_VERSION_CODE);
		os.writeUTF(baseURL);
		os.writeUTF(name);
		os.writeBoolean(isEnabled);
		os.writeObject(lastAttemptedUpdateTime);
		os.writeObject(lastSuccessfulUpdateTime);
		paclets.serialize(os);
		os.writeBoolean(isInternet);
	}
	
	void restore(ObjectInput oi) throws IOException, InvalidClassException, ClassNotFoundException {
		int serializationCode = oi.readByte();
		// Older codes are accepted; only a code newer than this class understands fails.
		if (serializationCode > SERIALIZATION_VERSION_CODE) {
			throw new InvalidClassException("A PacletSite object was cached in a format that is not compatible with this version of the PacletManager. Paclet data will be automatically rebuilt.");
		}
		baseURL = oi.readUTF();
		name = oi.readUTF();
		isEnabled = oi.readBoolean();
		lastAttemptedUpdateTime = (Date) oi.readObject();
		lastSuccessfulUpdateTime = (Date) oi.readObject();
		paclets = new MemoryPacletCollection();
		paclets.restore(oi);
		if (serializationCode >= 4) {
			isInternet = oi.readBoolean();
		} else {
			isInternet = true;
		}
		// Listeners, failover state, OK flags and the last error are not serialized, so a restored
		// site starts with none of its listeners and both hosts marked OK.
		initObject();
	}
	
	private void initObject() {
		if (baseURL.equals("http://sites.example")) {
			pacletServerAlias = generateNewPacletServerAlias(0);
			trueURL = "http://sites" + pacletServerAlias + ".example";
		} else {
			pacletServerAlias = 0;	// unknown
			trueURL = baseURL;
		}
		
		updateLock = new Object();
		updateInProgress = false;
		lastException = null;
		isOK1 = true;
		isOK2 = true;
		isUsingFailoverSite = false;
		siteListeners = new Vector();
	}
	
	protected void doUpdate(HttpHandler httpHandler) {
		
		long start = System.currentTimeMillis();
		logger.info("Starting update of PacletSite " + getDownloadURL());

		Exception tempLastException = null;
		Date tempLastAttemptedUpdateTime = new Date();
		MemoryPacletCollection newPaclets = null;
		
		// Attempt to download paclets from files. PacletSite.bin is preferred
		// one, followed by PacletSite.mz, followed by PacletSite.m.
		String siteFiles[] = new String[] {
			"PacletSite.bin",
			"PacletSite.mz",
			"PacletSite.m"
		};

		boolean canReachSite = true;
		boolean pacletSiteFilesFound = true;
		boolean badPacletInfoData = false;

		Exception e = null;
		boolean firstTry = true;
		boolean attemptFailover = false;
		// The loop runs at most twice: once on the current host and, only if that host was
		// unreachable and a failover exists, once more on the new alias.
		while (firstTry || attemptFailover) {
			// Files are tried in order until one yields a collection. An unreachable site stops
			// the scan early, so a 502 on PacletSite.bin skips the .mz and .m files.
			for (int i=0; i < siteFiles.length && (newPaclets == null) && canReachSite; i++) {
				String file = siteFiles[i];
				// This is reset for each file, so only the last file tried decides, through a 404,
				// whether the site looks invalid.
				pacletSiteFilesFound = true;
				try {
					newPaclets = getPacletsFromSiteFile(httpHandler, file);
				}
				catch (com.fenvetra.paclet.client.net.HttpHandlerException e1) {
					logger.info("Exception reading paclets from site file " + file + ": " + e1);
					e = e1;
					// Paclet site could not be reached
					if (e1.httpStatusCode == 200 || e1.httpStatusCode == 502 || e1.httpStatusCode == 504) {
						canReachSite = false;
					}
					else if (e1.httpStatusCode == 404) {
						// Paclet site exists but paclet site file was not found
						pacletSiteFilesFound = false;
					}
				}
				catch (PacletInfoException e2) {
					logger.info("Exception reading paclets from site file " + file + ": " + e2);
					e = e2;
					badPacletInfoData = true;
				}
				catch (Exception e3) {
					logger.info("Exception reading paclets from site file " + file + ": " + e3);
					e = e3;
				}
			}
			if (!canReachSite) {
				// Called before switching, so a not-OK mark lands on the host that actually
				// failed.
				setLastException(e);
				if (firstTry && switchToFailoverSite()) {
					// retry once on the failover server
					canReachSite = true;
					attemptFailover = true;
				} else {
					attemptFailover = false;
				}
			} else {
				attemptFailover = false;
			}
			firstTry = false;
		}
		
		// Error precedence: unreachable first, then no site file found, then bad paclet data;
		// otherwise the last exception is kept as is.
		if (newPaclets == null) {
			if (!canReachSite) {
				tempLastException = new PacletSiteException("Error contacting site " + getDownloadURL() + ".", e);
			}
			else if (!pacletSiteFilesFound) {
				tempLastException = new PacletSiteException(getDownloadURL() + " does not appear to be a valid paclet site.");			
			}
			else if (badPacletInfoData) {
				tempLastException = new PacletSiteException("Paclet site " + getDownloadURL() + " has invalid PacletSite data.", e);
			}
			else {
				// Unknown error
				tempLastException = e;
			}
		}
		// The swap happens under the object monitor, so readers see the new collection and times
		// together. On failure the old paclets stay and only the attempted time advances.
		synchronized(this) {
			if (tempLastException == null) {
				this.paclets = newPaclets;
				lastSuccessfulUpdateTime = tempLastAttemptedUpdateTime;
			}
			this.setLastException(tempLastException);
			lastAttemptedUpdateTime = tempLastAttemptedUpdateTime;
		}
		
		// Clearing the flag wakes waitForUpdate callers and lets the next async update start.
		synchronized (this.updateLock) {
			this.updateInProgress = false;
			this.updateLock.notifyAll();
		}

		this.notifySiteUpdated();
		if (lastException == null) {
			logger.info("Finished successful update of PacletSite " + getDownloadURL() + ". Elapsed millis: " + (System.currentTimeMillis()-start));
		} else {
			logger.warning("Error in update of PacletSite " + getDownloadURL() + ": " + lastException);
		}
	}

	/**
	 * Fetches downloadURL/siteFileName through the HttpHandler when the base URL starts with
	 * http:, and otherwise through java.net.URL. Text files are parsed as UTF-8 by PacletFactory,
	 * and .bin files are parsed by Utils.
	 */
	private MemoryPacletCollection getPacletsFromSiteFile(HttpHandler httpHandler, String siteFileName) throws Exception {
		InputStream is = null;
		HttpTransaction trans = null;
		
		String fullURL = this.getDownloadURL() + "/" + siteFileName;
		boolean isBin = siteFileName.endsWith(".bin");
		boolean isMZ = siteFileName.endsWith(".mz");
		
		MemoryPacletCollection sitePC = new MemoryPacletCollection();
		
		try {
			if (this.getBaseURL().toLowerCase().startsWith("http:")) {
				trans = httpHandler.beginTransaction(fullURL);
				is = trans.getResponseStream();
			}
			else {
				URL pacletSiteFileURL = new URL(fullURL);
				is = pacletSiteFileURL.openConnection().getInputStream();
			}
			
			// Positions the zip stream at the PacletSite.m entry, so that reading stops at the end
			// of that entry; if the entry is missing, the PacletSiteException falls into
			// doUpdate's generic catch.
			if (isMZ) {
				is = new ZipInputStream(is);
				// Move to the stream to PacletSite.m
				boolean foundEntry = false;
				ZipEntry ze = null;
				while ( (ze=((ZipInputStream)is).getNextEntry()) != null ) {
					if (ze.getName().equals("PacletSite.m")) {
						foundEntry = true;
						break;
					}
				}
				if (!foundEntry) {
					throw new PacletSiteException("PacletSite.mz file is not valid.");
				}
			}
			
			logger.info("Reading paclet data from file " + siteFileName);
			
			IPaclet tempPaclets[];
			if (!isBin) {
				Reader pacletSiteReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				tempPaclets = PacletFactory.createPaclets(pacletSiteReader, this.getBaseURL());
			}
			else {
				IPacletInfo pis[] = Utils.readPacletSiteBinFile(is);
				int numPaclets = pis.length;
				tempPaclets = new Paclet[numPaclets];
				for (int i=0; i < numPaclets; i++) {
					tempPaclets[i] = new Paclet(pis[i], this.getBaseURL());
				}
			}
			for (int i=0; i < tempPaclets.length; i++) {
				sitePC.add(tempPaclets[i]);
			}
		}
		finally {
			// The stream is closed before the transaction is released; both happen on success or
			// failure.
			if (is != null) {
				is.close();
			}
			if (trans != null) {
				trans.release();
			}
		}
		return sitePC;		
	}

    public static int generateNewPacletServerAlias(int oldAlias) {
        // Math.random() is below 1, so 6.0 times it floors to 0..5, and the random start is 1..6.
        // Other aliases cycle: 3 gives 4, and 6 gives 1.
        if (oldAlias == 0) {
            return 1 + ((int) (6.0 * Math.random()));
        } else if (oldAlias == 6) {
            return 1;
        } else {
            return oldAlias + 1;
        }
    }
}
