package com.fenvetra.paclet.client;

import com.fenvetra.paclet.client.net.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * The PacletSiteManager keeps track of PacketSite objects and is thus able to
 * serialize and descrialize the list of PacletSites sites to the user's disk,
 * allowing persistence across client invocations.
 */
public class PacletSiteManager implements PacletSiteListener {
	/** Registered as a listener on PacletSites restored from disk */
	private PacletManager pm;
	/**
	 * List of PacketSite objects. Java standard Collection classes are not
	 * thread-safe, so all accesses should be synchronized on
	 * <code>pacletSitesLock</code> first.
	 */

	private LinkedList pacletSites;

	private volatile File persistentDataDir;

	private final String pacletSitePersistentFileName;

	private Object pacletSitesLock = new Object();
	/**
	 * Being static, this lock is shared by every manager in the JVM. FileLock does not exclude
	 * threads of one JVM, and overlapping locks there throw OverlappingFileLockException, so file
	 * access is serialized here as well.
	 */
	private static Object pacletSitesSerializationLock = double.class;
	/**
	 * Guarded by pacletSitesLock. It is set only at the end of restore(), and every waiting
	 * accessor blocks until then.
	 */
	private boolean deserializationFinished = false;
	private static Logger logger = Logger
			.getLogger("com.fenvetra.paclet.client.impl.PacletSiteManager");

	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in int arithmetic before widening
	 * to long.
	 */
	private static final long AUTO_SITE_UPDATE_INTERVAL_MILLIS = 1000 * 60 * 60 * 24 * 7; // An
	// automatic
	// update
	// will
	// only
	// happen
	// if
	// it's
	// been
	// at
	// least
	// a
	// week
	// since
	// the
	// last
	// automatic
	// update...

	// For waiting on PacketManager functions to finish initialization of the
	// PacketSite list
	public static final int WAIT_NONE = 0;
	/**
	 * Block until restore() has merged the persisted sites.
	 */
	public static final int WAIT_DESERIALIZE = 1;
	/**
	 * Also block until every known site has finished its pending update.
	 */
	public static final int WAIT_DOWNLOAD = 2;

  /**
   * Used to detect when the paclet site persistence file is no longer
   * compatible with the class definition.
   */
  private static final int SERIALIZATION_VERSION_CODE = 2;

	public PacletSiteManager(PacletManager pm, String kernelVersion,
			File persistentDataDir, String language,
			final HttpHandler httpHandler, final String[][] initPacletServers,
			boolean allowInternet) {
		this.pm = pm;
		this.pacletSites = new LinkedList();
		this.persistentDataDir = persistentDataDir;
		// For example, kernel version "8.0" and language "Japanese" give
		// "pacletSiteData_8.0_Japanese.pmd", while English adds no suffix. language must be
		// non-null.
		this.pacletSitePersistentFileName = "pacletSiteData_" + kernelVersion
				+ (language.equals("English") ? "" : ("_" + language)) + ".pmd";
		logger.info("Creating PacletSiteManager object");

		// Startup runs off the caller's thread. restore() must come first here, because
		// addPacletSite() waits for deserializationFinished and would block this thread forever.
		LowPriorityThread.invoke(new Runnable() {
			public void run() {
				// Try to deserialize from data file, check and add paclet
				// servers from the prefs
				restore();

				// Each row is {baseURL, name, isInternet}, where only "True" means internet. Known
				// URLs are only renamed, and new ones are appended.
				for (int i = 0; i < initPacletServers.length; i++) {
					String[] serverData = initPacletServers[i];
					addPacletSite(serverData[0], serverData[1],
							serverData[2].equals("True"), false);
				}

				// Update every site whose last update attempt is older than
				// the automatic update interval
				if (httpHandler != null) {
					// Iterate a copy so the lock is not held across the update calls.
					List allSites = getPacletSites();
					Iterator iter = allSites.iterator();
					Calendar cal = Calendar.getInstance();
					long nowMillis = cal.getTimeInMillis();

					while (iter.hasNext()) {
						PacletSite ps = (PacletSite) iter.next();
						if (!allowInternet && ps.isInternet())
							continue; // Skip internet sites unless internet
						// access is allowed
						Date lastUpdate = ps.getLastAttemptedUpdateTime();
						boolean needsUpdate = true;
						// A site never updated before always gets updated.
						if (lastUpdate != null) {
							cal.setTime(lastUpdate);
							long thenMillis = cal.getTimeInMillis();
							// If the clock went backwards the difference is negative, so no update
							// happens.
							if (nowMillis - thenMillis < AUTO_SITE_UPDATE_INTERVAL_MILLIS) {
								needsUpdate = false;
							}
						}

						if (needsUpdate) {
							// Asynchronous, so startup does not wait for downloads.
							updatePacletSite(httpHandler, ps.getBaseURL(), true);
						}
					}
				}
			}
		}, 0);
	}

	/**
	 * Thread-safe access to the list of PacletSites. May block until
	 * set-from-file is complete.
	 */
	public List getPacletSites() {
		return getPacletSites(WAIT_DESERIALIZE);
	}

	/**
	 * Thread-safe access to the list of PacletSites. May block until previous
	 * actions are completed, depending on given mode.
	 */
	public List getPacletSites(int waitType) {
		// wait() inside waitForDeserialization releases this monitor. ps.waitForUpdate() below
		// does not, so other callers block for the whole download wait.
		synchronized (pacletSitesLock) {
			if (waitType != WAIT_NONE) {
				waitForDeserialization();
				if (waitType == WAIT_DOWNLOAD) {
					ListIterator iter = pacletSites.listIterator();

					while (iter.hasNext()) {
						PacletSite ps = (PacletSite) iter.next();
						ps.waitForUpdate();
					}
				}
			}

			// Shallow copy: callers may change the list freely, but the PacletSite objects are
			// shared.
			return (List) pacletSites.clone();
		}
	}

	/**
	 * Thread-safe lookup of a paclet site by base URL. May block until
	 * set-from-file is complete.
	 */
	public PacletSite getPacletSite(String pacletSiteBaseURL) {
		synchronized (pacletSitesLock) {
			waitForDeserialization();

			PacletSite ps = null;
			// lookupSite leaves the iterator just past the match, so previous() returns it.
			ListIterator iter = lookupSite(pacletSiteBaseURL);
			if (iter != null)
				ps = (PacletSite) iter.previous();

			return ps;
		}
	}

	/**
	 * Add a new site base URL, thread-safe. For entries we've seen before only
	 * the name is updated. Will serialize list if anything has changed. May
	 * block until set-from-file is complete.
	 * 
	 * @param siteBaseURL
	 *            Base URL of site to be added
	 * @param name
	 *            Name of site to add
	 * @param isInternet
	 *            Is this paclet server on the internet as opposed to a
	 *            local/private network?
	 * @param prepend
	 *            whether to prepend new PacletSites to the list
	 * @return a PacletSite object corresponding to the given siteBaseURL, or
	 *         null if the URL is neither an http: nor a file: URL
	 */
	public PacletSite addPacletSite(String siteBaseURL, String name,
			boolean isInternet, boolean prepend) {
		// The check is case-sensitive: "https:" and "HTTP:" return null. A null URL throws.
		if (!siteBaseURL.startsWith("http:") && !siteBaseURL.startsWith("file:")) {
			return null;
		}

		PacletSite site = null;
		boolean serialize = false;

		synchronized (pacletSitesLock) {
			waitForDeserialization();

			// Lookup based on base URL (ignore case)
			ListIterator iter = lookupSite(siteBaseURL);
			if (iter == null) {
				site = new PacletSite(siteBaseURL, name, isInternet);
				if (prepend) {
					pacletSites.addFirst(site);
				} else {
					pacletSites.addLast(site);
				}

				// Lets siteUpdated() persist the list after this site updates, and pm hear of
				// updates and downloads, as for restored sites.
				site.addPacletSiteListener(this);
				site.addPacletSiteListener(pm);

				// We added, so serialize
				serialize = true;
			} else { // Site exists
				site = (PacletSite) iter.previous();
				// A null or empty name keeps the existing one.
				if (name != null && !name.equals("")
						&& !name.equals(site.getName())) {
					site.setName(name);
					serialize = true; // serialize if the site name has changed
				}
			}

			if (serialize) {
				// Asynchronous, so the disk write happens outside this lock.
				serializePacletSites(true);
			}
		}

		return site;
	}

	/**
	 * Updates internal paclet collection for a given site, thread-safe. May
	 * block until set-from-file is complete.
	 * 
	 * @param httpHandler
	 *            implements necessary HTTP functions
	 * @param pacletSiteBaseURL
	 *            Base URL of site to modify
	 * @param async
	 *            whether to complete the update asynchronously
	 */
	public PacletSite updatePacletSite(HttpHandler httpHandler,
			String pacletSiteBaseURL, boolean async) {
		PacletSite site = null;
		synchronized (pacletSitesLock) {
			waitForDeserialization();
			ListIterator iter = lookupSite(pacletSiteBaseURL);
			if (iter != null) {
				site = (PacletSite) iter.previous();
				site.update(httpHandler, async);
				// Will serialize in siteUpdated() callback, so don't need to do
				// it here
			}
		}

		return site;
	}

	public PacletSite renamePacletSite(String pacletSiteBaseURL, String name) {
		PacletSite site = null;
		synchronized (pacletSitesLock) {
			waitForDeserialization();
			ListIterator iter = lookupSite(pacletSiteBaseURL);
			if (iter != null) {
				site = (PacletSite) iter.previous();
				// Unlike addPacletSite(), this always sets the name, even null or unchanged, and
				// always serializes.
				site.setName(name);
				serializePacletSites(true);
			}
		}

		return site;
	}

	/**
	 * Remove site, thread-safe. May serialize list if anything changes. May
	 * block until set-from-file is complete.
	 * 
	 * @param pacletSiteBaseURL
	 *            Base URL of site to remove
	 * @return a PacletSite object corresponding to the given pacletSiteBaseURL,
	 *         null if site not present in list
	 */
	public PacletSite removePacletSite(String pacletSiteBaseURL) {
		PacletSite site = null;
		synchronized (pacletSitesLock) {
			waitForDeserialization();

			ListIterator iter = lookupSite(pacletSiteBaseURL);
			if (iter != null) {
				site = (PacletSite) iter.previous();
				// Removes the element just returned by previous().
				iter.remove();
				serializePacletSites(true);
			}
		}

		return site;
	}

	/**
	 * Serialize pacletSites list to disk
	 * 
	 * @param async
	 *            Perform serialization asynchronously
	 */
	public boolean serializePacletSites(boolean async) {
		if (async) {
			LowPriorityThread.invoke(new Runnable() {
				public void run() {
					serialize();
				}
			});

			// Reports only that the write was queued, not whether it succeeded.
			return true;
		} else {
			return serialize();
		}
	}

	public void siteUpdated(PacletSiteEvent evt) {
		logger.info("Got siteUpdated event on site "
				+ evt.getPacletSite().getDownloadURL());
		serializePacletSites(true);
	}

	public void pacletDownloaded(PacletSiteEvent evt) {
		logger.info("Got pacletDownloaded event on site "
				+ evt.getPacletSite().getDownloadURL());
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Helper functions
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Wait for deserialization to complete.
	 */
	private void waitForDeserialization() {
		synchronized (pacletSitesLock) {
			try {
				// An interrupt ends the wait early, with the interrupt status cleared, even if
				// restore() has not finished.
				while (!deserializationFinished)
					pacletSitesLock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Lookup a PacletSite object by base URL. Must be called only from within a
	 * pacletSitesLock synchronized block!
	 */
	private ListIterator lookupSite(String pacletSiteBaseURL) {
		// The base URL match ignores case and the first match wins. Callers must hold
		// pacletSitesLock.
		ListIterator iter = pacletSites.listIterator();
		while (iter.hasNext()) {
			PacletSite ps = (PacletSite) iter.next();

			if (ps.getBaseURL().equalsIgnoreCase(pacletSiteBaseURL)) {
				return iter;
			}
		}

		return null;
	}

	/**
	 * Write list of PacketSites to disk.
	 */
	private boolean serialize() {
		ObjectOutputStream os = null;
		Exception exc = null;

		long start = System.currentTimeMillis();
		logger.info("Serializing list of PacletSites");

		// Blocks until deserialization has finished, so an early write cannot overwrite the file
		// before it is read.
		List sites = getPacletSites();

		// Write to a temp file first, then copy it over the persistent file
		File pacletSitePersistentTempFile = new File(persistentDataDir,
				pacletSitePersistentFileName + ".temp");
		File pacletSitePersistentFile = new File(persistentDataDir,
				pacletSitePersistentFileName);

		synchronized (pacletSitesSerializationLock) {
			FileChannel channel = null;
			FileLock fileLock = null;

			try {
				FileOutputStream fos = new FileOutputStream(
						pacletSitePersistentTempFile);
				os = new ObjectOutputStream(new BufferedOutputStream(fos));

				channel = fos.getChannel();
				// Exclusive lock against other processes writing the same temp file.
				fileLock = channel.lock();

				// The file format is a version byte, a site count, then each site's own data. Any
				// format change needs a new SERIALIZATION_VERSION_CODE, or restore() will misread
				// old files.
				os.writeByte(SERIALIZATION_VERSION_CODE);
				os.writeInt(sites.size());

				Iterator iter = sites.iterator();
				while (iter.hasNext()) {
					PacletSite ps = (PacletSite) iter.next();
					ps.serialize(os);
				}
			} catch (Exception e) {
				exc = e;
			} finally {
				try {
					// Flush before releasing the lock so buffered bytes reach the file while it is
					// still locked.
					if (os != null)
						os.flush();
					if (fileLock != null)
						fileLock.release();
					if (os != null)
						os.close();
					if (channel != null)
						channel.close();
				} catch (IOException e) {
					exc = e;
					// Closing the channel also releases the lock and the file.
					try {
						if (channel != null)
							channel.close();
					} catch (IOException ee) {
					}
				}
			}

			// Copy only when the whole list was written.
			if (exc == null) {
				try {
					FileUtils.copy(pacletSitePersistentTempFile,
							pacletSitePersistentFile, true, true);
				} catch (IOException e) {
					exc = e;
				}
			}
		}

		if (exc == null)
			logger.info("Finished serializing PacletSites. Elapsed millis: "
					+ (System.currentTimeMillis() - start));
		else
			logger.warning("Error serializing PacletSites: " + exc);
		return (exc == null);
	}

	/**
	 * Reads the persisted list of PacletSites from disk, merges it into the
	 * current list and then marks deserialization as finished, waking up any
	 * waiting threads.
	 */
	public void restore() {
		ArrayList deserializedPacletSites = new ArrayList();
		long start = System.currentTimeMillis();

		logger.info("Starting deserialization of PacletSites.");

		synchronized (pacletSitesSerializationLock) {
			FileChannel channel = null;
			FileLock fileLock = null;

			ObjectInputStream ois = null;
			try {
				File pacletSitePersistentFile = new File(persistentDataDir,
						pacletSitePersistentFileName);

				FileInputStream fis = new FileInputStream(
						pacletSitePersistentFile);
				channel = fis.getChannel();
				ois = new ObjectInputStream(new BufferedInputStream(fis));

				// Shared lock over the whole file: concurrent readers are allowed, exclusive
				// lockers are kept out.
				fileLock = channel.lock(0L, Long.MAX_VALUE, true);

				int serializationCode = ois.readByte();
				// A mismatch is caught below and treated like a missing file. The list starts
				// empty and the next serialize rewrites it.
				if (serializationCode != SERIALIZATION_VERSION_CODE) {
					throw new InvalidClassException(
							"Paclet data was cached in a format that is not "
									+ "compatible with this version of the PacletManager. "
									+ "Paclet data will be automatically rebuilt.");
				}

				// Deserialize the Paclet collections into PacletSite objects
				// and just store the results in a temporary list
				int numSites = ois.readInt();
				// A negative count reads nothing. If a site fails mid-loop, the sites already read
				// are still merged.
				for (int i = 0; i < numSites; i++) {
					PacletSite ps = new PacletSite();
					ps.restore(ois);
					// Restored sites notify both this manager and pm.
					ps.addPacletSiteListener(this);
					ps.addPacletSiteListener(pm);
					deserializedPacletSites.add(ps);
				}
			} catch (Exception e) {
				// A missing file on first run also ends up here. It is logged and not fatal.
				logger.info("PacletSite deserialize exception: " + e.toString());
			} finally {
				try {
					if (fileLock != null)
						fileLock.release();
					if (ois != null)
						ois.close();
					if (channel != null)
						channel.close();
				} catch (IOException e) {
					logger.warning("Exception deserializing pacletSites list: "
							+ e);
				}
			}
		}

		// Restored sites go after any existing ones. An existing site is replaced only if its
		// paclet collection is empty; otherwise the in-memory one is kept.
		synchronized (pacletSitesLock) {
			// Synchronize the newly-deserialized PacletSite data with the
			// pacletSites list.

			// Copy deserialized sites listed to the main pacletSites list if
			// they're not already present.
			// If they are already present as empty PacletSite objects, then
			// replace them.
			Iterator newSitesIter = deserializedPacletSites.iterator();
			while (newSitesIter.hasNext()) {
				PacletSite newPS = (PacletSite) newSitesIter.next();

				// Check if newPS is already in main list
				ListIterator existingSitesIter = lookupSite(newPS.getBaseURL());
				if (existingSitesIter == null) {
					pacletSites.add(newPS);
				} else {
					PacletSite existingPS = (PacletSite) existingSitesIter
							.previous();
					if (existingPS.getPacletCollection().isEmpty()) {
						existingSitesIter.set(newPS);
					}
				}
			}

		}

		synchronized (pacletSitesLock) {
			// Set even when reading failed, so waiters never hang.
			deserializationFinished = true;
			pacletSitesLock.notifyAll();
		}

		logger.info("Finished deserializing PacletSites. Elapsed millis: "
				+ (System.currentTimeMillis() - start));
	} // restore()
} // class PacletSiteManager
