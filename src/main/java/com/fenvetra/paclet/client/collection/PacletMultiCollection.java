package com.fenvetra.paclet.client.collection;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Represents the set of Paclets loaded by this PacletManager.
 * 
 */
public class PacletMultiCollection {
	private LayoutDocsPacletCollection [] layoutDocsPCs; 	//a collection of JDBM-based collections, one per
															//language (active one is listed first)
	private MemoryPacletCollection layoutPC;
	private MemoryPacletCollection legacyPC;
	private DownloadedDocsPacletCollection downloadedDocsPC;
	private MemoryPacletCollection userPC;
	private MemoryPacletCollection extraPC;
	private boolean wasRebuilt = false;
	private String language;
	/**
	 * A class literal is one object shared by every instance in this JVM. This serializes
	 * serialize() and the read in restore() across all PacletMultiCollection objects.
	 */
	private static Object serializationLock = float.class;
	private ArrayList restoreErrors = new ArrayList();
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.collection.PacletMultiCollection");

	/**
	 * Returned by {@link #remove(IPaclet)} in case the Paclet was not found in
	 * the collection.
	 */
	public static final int NOT_PRESENT = 0;

	/**
	 * Returned by {@link #remove(IPaclet)} in case the Paclet was
	 * successfully removed.
	 */
	public static final int SUCCESSFULLY_REMOVED = 1;

	/**
	 * Returned by {@link #remove(IPaclet)} in case the passed-in Paclet is
	 * a layout Paclet and therefore cannot be removed.
	 */
	public static final int CANNOT_BE_REMOVED_LAYOUT = 3;

	/**
	 * A flag for the {@link #findMatching(List, String, String, String, String, String, String, String, String, String, Boolean, String, int)}
	 * method that indicates that all collections should be searched.
	 */
	public static final int ALL_COLLECTIONS = 0;

	/**
	 * A flag for the {@link #findMatching(List, String, String, String, String, String, String, String, String, String, Boolean, String, int)}
	 * method that indicates that documentation Paclets should be skipped.
	 */
	public static final int SKIP_DOCS = 1;

	/**
	 * A flag for the {@link #findMatching(List, String, String, String,
	 * String, String, String, String, String, String, Boolean, String, int)}
	 * method indicating that Paclets from the 'extra' Paclets collection
	 * should be skipped.
	 */
	public static final int SKIP_EXTRA = 2;

	/**
	 * A flag for the {@link #findMatching(List, String, String, String,
	 * String, String, String, String, String, String, Boolean, String, int)}
	 * method indicating that only Paclets from the 'extra' Paclets collection
	 * should be returned.
	 */
	public static final int ONLY_EXTRA = 5;

	/**
	 * The version tag for the most recent serialization format of the Paclet
	 * data.  A version tag is written to the serialization file, and if a
	 * mismatch is detected, an {@link InvalidClassException} is thrown to
	 * abort deserialization and trigger a rebuild from the PacletInfo.m
	 * files.
	 */
	private static final int SERIALIZATION_VERSION_CODE = 3;

	/**
	 * Creates and populates new PacletMultiCollection objects.
	 * <p>
	 * May try to populate the Paclet collection from the saved serialized source collection
	 * unless the forceRescan argument is true.  This file is written to disk
	 * on a call to {@link #serialize(File, File, File)
	 * serialize()}.
	 * <p>
	 * <b>Note that this method doesn't throw any exceptions.</b>  Any exceptions thrown
	 * while restoring or rebuilding are logged and recorded in the restore errors.
	 * 
	 * @param pacletsPersistentFile the Paclet data cache, serialized from the PacletMultiCollection
	 * @param userPacletsDir the user Paclets directory
	 * @param userSystemDocsDir the directory where documentation Paclets are downloaded.
	 * @param layoutDocsDir the directory holding the per-language layout doc Paclet data
	 * @param systemPacletsDirs the system Paclets directories
	 * @param applicationDirs the legacy application directories
	 * @param extraPacletDirs the extra Paclet directories
	 * @param language the current front end language ('English', 'German', etc.)
	 * @param kernelFullVersion a string containing the full kernel version
	 * @param forceRescan if true, force a full scan/rebuild of PacletInfo.m files
	 * @param useLayoutDocPaclets whether or not to attempt to locate doc Paclets under
	 * the layout docs directory.
	 */
	public PacletMultiCollection(File pacletsPersistentFile, File userPacletsDir, File userSystemDocsDir, File layoutDocsDir,
			File [] systemPacletsDirs, File [] applicationDirs, File [] extraPacletDirs, String language, String kernelFullVersion,
			boolean forceRescan, boolean useLayoutDocPaclets) {
		// Catches Throwable so construction never fails. The message is kept in restoreErrors, and
		// any collection not yet assigned when the error occurred stays null.
		try {
			this.restore(pacletsPersistentFile, userPacletsDir, userSystemDocsDir,
					layoutDocsDir, systemPacletsDirs, applicationDirs,
					extraPacletDirs, language, kernelFullVersion,
					forceRescan, useLayoutDocPaclets);
		} catch (Throwable t) {
			String msg = "Serious error restoring or rebuilding paclet data: " + t;
			logger.warning(msg);
			restoreErrors.add(msg);
		}
	}

	/**
	 * A shallow copy: the new object shares every collection reference with the original until the
	 * caller replaces one. wasRebuilt is false and restoreErrors starts empty.
	 */
	private PacletMultiCollection(PacletMultiCollection toCopy) {
		this.userPC = toCopy.userPC;
		this.layoutDocsPCs = toCopy.layoutDocsPCs;
		this.downloadedDocsPC = toCopy.downloadedDocsPC;
		this.layoutPC = toCopy.layoutPC;
		this.legacyPC = toCopy.legacyPC;
		this.extraPC = toCopy.extraPC;
		this.language = toCopy.language;
		this.wasRebuilt = false;
	}
	
	/**
	 * Adds the specified {@link IPaclet} to the user Paclet collection.
	 * 
	 * @param p the Paclet to add
	 */
	public void add(IPaclet p) {
		// userPC is serialized, so Paclets added here survive a restore from the cached file.
		userPC.add(p);
	}

	public void addDoc(IPaclet docPaclet) {
		// downloadedDocsPC is part of the serialized data.
		downloadedDocsPC.add(docPaclet);
	}

	public void addExtra(IPaclet extraPaclet) {
		// extraPC is never serialized; Paclets added here are lost when restore rebuilds it from
		// the extra dirs.
		extraPC.add(extraPaclet);
	}

	/**
	 * Remove the passed-in Paclet from the collection (if it is present).
	 * <p>
	 * Returns {@link #SUCCESSFULLY_REMOVED} if the Paclet was successfully removed,
	 * {@link #NOT_PRESENT} if the Paclet was not in the collection, or
	 * {@link #CANNOT_BE_REMOVED_LAYOUT} if the Paclet belongs to a layout
	 * collection and thus cannot be removed.
	 * 
	 * @param p the Paclet to remove
	 * 
	 * @return one of {@link #SUCCESSFULLY_REMOVED}, {@link #NOT_PRESENT},
	 * or {@link #CANNOT_BE_REMOVED_LAYOUT}.
	 */
	public int remove(IPaclet p) {
		// Checks the collections in a fixed order and removes from the first that holds the Paclet
		// only. A duplicate in a later collection stays present.
		boolean wasPresent =  userPC.remove(p);
		if (!wasPresent) wasPresent = legacyPC.remove(p);
		if (!wasPresent) wasPresent = downloadedDocsPC.remove(p);
		if (!wasPresent) wasPresent = extraPC.remove(p);
		if (wasPresent) return SUCCESSFULLY_REMOVED;

		// Layout and layout docs Paclets are only looked up, never removed, so a hit there reports
		// CANNOT_BE_REMOVED_LAYOUT.
		String pacletKey = Utils.constructPacletKey(p);
		if (layoutPC.get(pacletKey) != null) return CANNOT_BE_REMOVED_LAYOUT;

		for (int i = 0; i < this.layoutDocsPCs.length; i++) {
			if (layoutDocsPCs[i].get(pacletKey) != null) {
				return CANNOT_BE_REMOVED_LAYOUT;
			}
		}

		return NOT_PRESENT;
	}

	/**
	 * Finds all {@link IPaclet} objects supplying the passed-in doc
	 * resource and populates the 'matchingPaclets' list with them.  Will
	 * search all Paclet collections unless layoutFilesOnly is true, in which case
	 * only the layout and layout docs collections will be searched.
	 * 
	 * @param matchingPaclets matching Paclets will be stored in this list
	 * @param linkBase the link base to search
	 * @param context the context to search
	 * @param resourceName the resource name
	 * @param language the language to accept
	 * @param ignoreCase if true, ignore case when matching
	 * @param kernelVersion the current kernel version (e.g. "10.0")
	 * @param systemID the current systemID ("MacOSX-x86-64" e.g.)
	 * @param layoutFilesOnly if true, search only the layout and layout docs collections
	 */
	public void findForDocResource(List matchingPaclets, String linkBase, String context, String resourceName,
			String language, boolean ignoreCase, String kernelVersion, String systemID, boolean layoutFilesOnly) {
		//always search layout docs PCs for matches
		for (int i = 0; i < this.layoutDocsPCs.length; i++) {
			// Layout docs are searched even when layoutFilesOnly is true, and their matches are
			// appended first.
			this.layoutDocsPCs[i].findForDocResource(matchingPaclets, linkBase, context,
					resourceName, language, ignoreCase, kernelVersion, systemID);
		}
		layoutPC.findForDocResource(matchingPaclets, linkBase, context, resourceName, language, ignoreCase, kernelVersion, systemID);
		if (!layoutFilesOnly) {
			userPC.findForDocResource(matchingPaclets, linkBase, context, resourceName, language, ignoreCase, kernelVersion, systemID);
			downloadedDocsPC.findForDocResource(matchingPaclets, linkBase, context, resourceName, language, ignoreCase, kernelVersion, systemID);
			legacyPC.findForDocResource(matchingPaclets, linkBase, context, resourceName, language, ignoreCase, kernelVersion, systemID);
			extraPC.findForDocResource(matchingPaclets, linkBase, context, resourceName, language, ignoreCase, kernelVersion, systemID);
		}
	}

	/**
	 * Queries the selected collections for Paclets matching the given
	 * criteria.  The matches will be stored in the <tt>matchingPaclets</tt>
	 * list passed in by the caller.
	 * 
	 * @param matchingPaclets matching Paclets will be stored in this list
	 * @param pacletName the Paclet name
	 * @param pacletVersion the Paclet version
	 * @param context the context
	 * @param kernelVersion the kernel version
	 * @param systemID the system ID (e.g. <tt>MacOSX-x86-64</tt>)
	 * @param extensionType the extension type
	 * @param extensionLanguage the extension language
	 * @param creator the creator
	 * @param publisher the publisher
	 * @param internal the internal flag to match
	 * @param location the location
	 * @param collectionsToSearch a flag that determines which paclet collections to search.  One of
	 * {@link #ALL_COLLECTIONS}, {@link #SKIP_DOCS}, {@link #SKIP_EXTRA} and {@link #ONLY_EXTRA}.
	 */
	public void findMatching(List matchingPaclets, String pacletName, String pacletVersion,
			String context, String kernelVersion, String systemID,
			String extensionType, String extensionLanguage, String creator,
			String publisher, Boolean internal, String location, int collectionsToSearch) {
		// This is a bit test, not an equality test. SKIP_DOCS is 1 and ONLY_EXTRA is 5, and 5 & 1
		// = 1, so ONLY_EXTRA also skips the doc collections. ALL_COLLECTIONS is 0, so here it acts
		// only as the "bit clear" value.
		if ((collectionsToSearch & SKIP_DOCS) == ALL_COLLECTIONS) {
			for (int i = 0; i < this.layoutDocsPCs.length; i++) {
				this.layoutDocsPCs[i].findMatching(matchingPaclets, pacletName, pacletVersion, context,
						kernelVersion, systemID, extensionType, extensionLanguage,
						creator, publisher, internal, location);
			}
			downloadedDocsPC.findMatching(matchingPaclets, pacletName, pacletVersion, context,
					kernelVersion, systemID, extensionType, extensionLanguage,
					creator, publisher, internal, location);
		}
		// Only the exact value ONLY_EXTRA skips the user, layout and legacy collections. SKIP_DOCS
		// (1) and SKIP_EXTRA (2) still search them.
		if (collectionsToSearch != ONLY_EXTRA) {
			userPC.findMatching(matchingPaclets, pacletName, pacletVersion, context,
				kernelVersion, systemID, extensionType, extensionLanguage,
				creator, publisher, internal, location);
			layoutPC.findMatching(matchingPaclets, pacletName, pacletVersion, context,
					kernelVersion, systemID, extensionType, extensionLanguage,
					creator, publisher, internal, location);
			legacyPC.findMatching(matchingPaclets, pacletName, pacletVersion, context,
					kernelVersion, systemID, extensionType, extensionLanguage,
					creator, publisher, internal, location);
		}
		// 5 & 2 = 0, so ONLY_EXTRA still reaches this branch and searches the extra collection,
		// while SKIP_EXTRA (2) does not.
		if ((collectionsToSearch & SKIP_EXTRA) == ALL_COLLECTIONS) {
			extraPC.findMatching(matchingPaclets, pacletName, pacletVersion, context,
					kernelVersion, systemID, extensionType, extensionLanguage,
					creator, publisher, internal, location);
		}
	}

	/**
	 * Gets the Paclet with the specified name and location (constructed using
	 * {@link Utils#constructPacletKey(IPaclet)}).  Returns null if not found.
	 * 
	 * @param qualifiedNameAndLocationKey the key to use to find the Paclet
	 */
	public IPaclet get(String qualifiedNameAndLocationKey) {
		// Lookup priority is user, downloaded docs, layout, legacy, extra, then layout docs in
		// array order. A Paclet in user shadows one with the same key elsewhere.
		IPaclet p = userPC.get(qualifiedNameAndLocationKey);
		if (p == null) p = downloadedDocsPC.get(qualifiedNameAndLocationKey);
		if (p == null) p = layoutPC.get(qualifiedNameAndLocationKey);
		if (p == null) p = legacyPC.get(qualifiedNameAndLocationKey);
		if (p == null) p = extraPC.get(qualifiedNameAndLocationKey);
		for (int i = 0; p == null && i < this.layoutDocsPCs.length; i++) {
			p = layoutDocsPCs[i].get(qualifiedNameAndLocationKey);
		}

		return p;
	}

	/**
	 * Gets the Paclet with the specified name.  If more than one collection
	 * holds a Paclet with that name, the first one found is returned.
	 * 
	 * @param qualifiedName the qualified name of the Paclet to get
	 * 
	 * @return the Paclet with the specified name, if found, otherwise null.
	 */
	public synchronized IPaclet getQualifiedName(String qualifiedName) {
		// Uses the same priority order as get(), so the first collection that matches wins.
		IPaclet p = userPC.getQualifiedName(qualifiedName);
		if (p == null) p = downloadedDocsPC.getQualifiedName(qualifiedName);
		if (p == null) p = layoutPC.getQualifiedName(qualifiedName);
		if (p == null) p = legacyPC.getQualifiedName(qualifiedName);
		if (p == null) p = extraPC.getQualifiedName(qualifiedName);
		for (int i = 0; p == null && i < layoutDocsPCs.length; i++) {
			p = layoutDocsPCs[i].getQualifiedName(qualifiedName);
		}
		return p;
	}

	/**
	 * Returns an array of {@link Expr} objects representing the Paclet
	 * collection.
	 * 
	 * @param includeDocs if true, documentation Paclets are included
	 * @return an array of {@link Expr} objects representing the Paclet
	 * collection.
	 */
	public Expr[] getExpressions(boolean includeDocs) {
		// The capacity is only a sizing hint; the list grows past it as needed.
		ArrayList exprs = new ArrayList(includeDocs ? 10000 : 500);
		userPC.getExpressions(exprs);
		layoutPC.getExpressions(exprs);
		legacyPC.getExpressions(exprs);
		extraPC.getExpressions(exprs);
		if (includeDocs) {
			downloadedDocsPC.getExpressions(exprs);
			for (int i = 0; i < layoutDocsPCs.length; i++) {
				layoutDocsPCs[i].getExpressions(exprs);
			}
		}
		return (Expr[]) exprs.toArray(new Expr[exprs.size()]);
	}
	
	/**
	 * Checks whether the paclet identified by the passed-in key belongs to the
	 * 'extra' Paclets collection.
	 *  
	 * @param qualifiedNameAndLocationKey the key of the paclet in question
	 * @return true if the paclet is in the 'extra' Paclets collection, false otherwise.
	 */
	public boolean isTransient(String qualifiedNameAndLocationKey) {
		// Only the extra collection is consulted. A Paclet with the same key in another collection
		// still gives false.
		IPaclet p = extraPC.get(qualifiedNameAndLocationKey);
		return (p != null);
	}
	
	public PacletMultiCollection cloneAndRebuildLegacy(File [] applicationDirs) {
		PacletMultiCollection newPC = new PacletMultiCollection(this);
		newPC.legacyPC = new MemoryPacletCollection();
		// Rebuild errors from this scan are not copied into the clone's restoreErrors.
		newPC.legacyPC.rebuild(applicationDirs, new ArrayList(0));
		return newPC;
	}

	public PacletMultiCollection cloneAndRebuildExtra(File [] extraPacletDirs) {
		PacletMultiCollection newPC = new PacletMultiCollection(this);
		newPC.extraPC = new MemoryPacletCollection();
		newPC.extraPC.rebuild(extraPacletDirs, new ArrayList(0));
		return newPC;
	}
	
	/**
	 * Returns the non-internal Paclets from the user, legacy and extra collections,
	 * excluding any whose name also matches a Paclet in the layout collection.
	 */
	public ArrayList getUserPaclets(String kernelVersion, String systemID) {
		ArrayList userPaclets = new ArrayList();
		
		userPC.findMatching(userPaclets, null, null, null, kernelVersion, systemID,
				null, null, null, null, Boolean.FALSE, null);
		legacyPC.findMatching(userPaclets, null, null, null, kernelVersion, systemID,
				null, null, null, null, Boolean.FALSE, null);
		extraPC.findMatching(userPaclets, null, null, null, kernelVersion, systemID,
				null, null, null, null, Boolean.FALSE, null);
		// Each user, legacy or extra Paclet whose name also matches a non-internal layout Paclet
		// is dropped. Removal goes through the iterator, which avoids a
		// ConcurrentModificationException.
		Iterator iter = userPaclets.iterator();
		ArrayList matchingLayoutPaclets = new ArrayList();
		while (iter.hasNext()) {
			IPaclet p = (IPaclet) iter.next();
			layoutPC.findMatching(matchingLayoutPaclets, p.getName(), null, null,
					kernelVersion, systemID, null, null, null, null, Boolean.FALSE, null);
			if (matchingLayoutPaclets.size() > 0) {
				iter.remove();
				// The list is cleared only after a hit, because a miss leaves it empty already.
				matchingLayoutPaclets.clear();
			}
		}
		
		return userPaclets;
	}

	/**
	 * Serializes the user, layout and downloaded docs Paclet collections,
	 * along with a hash of the names in the user Paclets directory.
	 * <p>
	 * Returns true if the serialization succeeded, or false if a serialization
	 * error occurred.
	 * 
	 * @param pacletsPersistentFile the persistent file to write the paclet data to
	 * @param persistentDataDir where to place the temporary serialization file
	 * @param userPacletsDir the user Paclets directory whose entries are hashed
	 * @return true if the serialization succeeded, false if it failed.
	 */
	public boolean serialize(File pacletsPersistentFile, File persistentDataDir, File userPacletsDir) {
		Exception exc = null;
		long start = System.currentTimeMillis();
		logger.info("Serializing PacletMultiCollection");
		synchronized (PacletMultiCollection.serializationLock) {
			FileOutputStream fos = null;
			ObjectOutputStream os = null;
			FileChannel channel = null;
			FileLock fileLock = null;
			// Data is written to a temporary file first and copied over the persistent file only
			// when no exception occurred. A failed or partial write therefore never replaces the
			// last good file.
			File pacletsPersistentTempFile = new File(persistentDataDir, pacletsPersistentFile.getName() + ".temp");
			try {
				fos = new FileOutputStream(pacletsPersistentTempFile);
				os = new ObjectOutputStream(new BufferedOutputStream(fos));
				channel = fos.getChannel();
				// Holds an exclusive lock on the temporary file for the whole write. The static
				// serializationLock only excludes threads in this JVM.
				fileLock = channel.lock();
				// The version byte must come first, because restore reads it before anything else.
				// The write order (version, userPC, layoutPC, downloadedDocsPC, hash) must match
				// the read order in restore. Changing the layout requires raising
				// SERIALIZATION_VERSION_CODE so old files are rejected.
				os.writeByte(SERIALIZATION_VERSION_CODE);
				userPC.serialize(os);
				layoutPC.serialize(os);
				downloadedDocsPC.serialize(os);
				//store hash code for all the dirs in userPacletsDir
				String [] pacletDirs = userPacletsDir.list();
				// The hash is an order-independent sum of String.hashCode over the entry names.
				// For example, names "A" (65) and "B" (66) give 131 in either listing order. It
				// must stay identical to the computation in restore. If userPacletsDir is not a
				// directory, list() returns null, the loop throws, and serialize returns false.
				long hash = 0;
				for (int i = 0; i < pacletDirs.length; i++) {
					hash += pacletDirs[i].hashCode();
				}
				os.writeLong(hash);
				//the 'extra' and legacy Paclets are not serialized; they are rebuilt on every restore
			} catch (Exception e) {
				exc = e;
			} finally {
				try {
					// Flushes the buffered stream while the lock is still held, so every byte
					// reaches the file before the lock is released.
					if (os != null) os.flush();
					if (fileLock != null) {
						fileLock.release();
					}
					if (os != null) os.close();
					if (channel != null) channel.close();
				} catch (IOException e) {
					// An IOException here replaces any exception caught above, so only the last
					// one is logged.
					exc = e;
					// Closing the channel also releases the lock and the file.
					try {
						if (channel != null) channel.close();
					} catch (IOException ee) {
					}
				}
			}
			if (exc == null) {
				try {
					FileUtils.copy(pacletsPersistentTempFile, pacletsPersistentFile, true, true);
				} catch (IOException e) {
					exc = e;
				}
			}
		}

		if (exc == null)
			logger.info("Finished serializing Paclets. Elapsed millis: " + (System.currentTimeMillis() - start));
		else
			logger.warning("Error serializing Paclets: " + exc);

		return (exc == null);
	}
	
	private void restore(File pacletsPersistentFile, File userPacletsDir,
			File userSystemDocsDir, File layoutDocsDir, File [] systemPacletsDirs, 
			File [] applicationDirs, File [] extraPacletsDirs, String language,
			String kernelFullVersion, boolean forceRebuild, boolean useLayoutDocPaclets) {
		long start = System.currentTimeMillis();
		logger.info("Restoring Paclet data from disk.");
		restoreErrors.clear();
		// The layout docs collections are never serialized; they are reopened from disk on every
		// restore.
		if (useLayoutDocPaclets) {
			ArrayList jdbmCollections = new ArrayList(2);
			String [] languages;
			// The active language comes first, with English as a fallback. The order matters
			// because get() and getQualifiedName() return the first hit in array order. A missing
			// language dir is skipped silently, and a failed open drops that language, so the
			// array may be empty.
			if (language.equals("English")) languages = new String [] {"English"};
			else languages = new String [] {language, "English"}; 
			
			for (int i = 0; i < languages.length; i++) {
				File languageDir = new File(layoutDocsDir, languages[i]);
				if (languageDir.exists()) {
					File jdbmFile = new File(languageDir, "PacletInfo.db");
					if (jdbmFile.exists()) {
						try {
							logger.info("Reading doc paclet data from " + jdbmFile);
							// Presence is checked through PacletInfo.db, but the collection is
							// given the path without the extension.
							jdbmCollections.add(new LayoutDocsPacletCollection(new File(languageDir, "PacletInfo")));
						} catch (Throwable t) {
							logger.warning("Error reading jdbm file from " + languageDir + ". Exception was: " + t);
						}
					} else {
						logger.warning("Dir " + languageDir + " has no PacletInfo.db file; it will be skipped.");
					}
				}
			}
			// This array is empty when no language dir yielded a collection, and loops over it
			// then do nothing.
			layoutDocsPCs = (LayoutDocsPacletCollection []) jdbmCollections.toArray(new LayoutDocsPacletCollection [jdbmCollections.size()]);
		} else {
			layoutDocsPCs = new LayoutDocsPacletCollection [0];
		}
		// These flags start true and are cleared only after the matching collection is read
		// successfully. Any failure therefore leaves the failed collection, and every one after
		// it, marked for rebuild.
		boolean forceRebuildOfUserPC = true;
		boolean forceRebuildOfLayoutPC = true;
		boolean forceRebuildOfDownloadedDocsPC = true;
		if (!forceRebuild) {
			synchronized (PacletMultiCollection.serializationLock) {
				FileChannel channel = null;
				FileLock fileLock = null;
				ObjectInput oi = null;
				try {
					FileInputStream fis = new FileInputStream(pacletsPersistentFile);
					channel = fis.getChannel();
					oi = new ObjectInputStream(new BufferedInputStream(fis));
					// Asks for a shared (read) lock over the whole file. The first attempt plus up
					// to 20 retries 100 ms apart gives about 2 seconds of waiting, after which it
					// falls back to a blocking lock.
					fileLock = channel.tryLock(0, Long.MAX_VALUE, true);
					int tries = 1;
					while (fileLock == null && tries++ <= 20) {
						Thread.sleep(100);
						fileLock = channel.tryLock(0, Long.MAX_VALUE, true);
					}
					if (fileLock == null) {
						logger.warning("Timeout expired waiting for another process to release lock on the paclet serialization file.");
						fileLock = channel.lock(0, Long.MAX_VALUE, true);
					}
					//check to make sure that the serialization version is OK
					int serializationCode = oi.readByte();
					// Any version other than exactly 3 aborts the read. The exception is caught
					// below with all three rebuild flags still true, so everything is rebuilt.
					if (serializationCode < SERIALIZATION_VERSION_CODE) {
						throw new InvalidClassException("Paclet data was cached in an older format that is not compatible with this version of the PacletManager. Paclet data will be automatically rebuilt.");
					} else if (serializationCode > SERIALIZATION_VERSION_CODE) {
						throw new InvalidClassException("Paclet data was cached in a newer format that is not compatible with this version of the PacletManager. Paclet data will be automatically rebuilt.");
					}
					logger.info("Restoring userPC from serialized file");
					userPC = new MemoryPacletCollection();
					try {
						userPC.restore(oi);
						forceRebuildOfUserPC = false;
					} catch (Exception e) {
						logger.warning("Exception while restoring user paclet collection: " + e + ". Will be rebuilt from PacletInfo.m files.");
						// Rethrown so the remaining reads never run on a stream left mid-record.
						// Collections restored before this point keep their cleared flags.
						throw e;
					}
					logger.info("Finished restoring userPC");
					logger.info("Restoring layoutPC from serialized file");
					layoutPC = new MemoryPacletCollection();
					try {
						layoutPC.restore(oi);
						forceRebuildOfLayoutPC = false;
					} catch (Exception e) {
						logger.warning("Exception while restoring layout paclet collection: " + e + ". Will be rebuilt from PacletInfo.m files.");
						throw e;
					}
					logger.info("Finished restoring layoutPC");
					logger.info("Restoring downloadedDocsPC from serialized file");
					downloadedDocsPC = new DownloadedDocsPacletCollection(userSystemDocsDir, kernelFullVersion);
					try {
						downloadedDocsPC.restore(oi);
						forceRebuildOfDownloadedDocsPC = false;
					} catch (Exception e) {
						logger.warning("Exception while restoring downloaded docs paclet collection: " + e + ". Will be rebuilt from PacletInfo.m file.");
						throw e;
					}
					logger.info("Finished restoring downloadedDocsPC");
					//compute a hash of all the names of all the dirs in userPacletsDir now, to compare with
					//the hash that's stored in the serialization file
					String [] pacletDirs = userPacletsDir.list();
					long hash = 0;
					for (int i = 0; i < pacletDirs.length; i++) {
						hash += pacletDirs[i].hashCode();
					}
					long storedHash = oi.readLong();
					// A mismatch rebuilds only userPC. The layout and downloaded docs collections
					// already restored are kept.
					if (hash != storedHash) {
						logger.info("Looks like paclets have been installed by hand, or by another PM, into userPacletsDir; will rebuild.");
						forceRebuildOfUserPC = true;
					}
				} catch (Throwable t) {
					String msg = "Exception deserializing paclet data: " + t;
					logger.warning(msg);
					restoreErrors.add(msg);
				} finally {
					try {
						if (fileLock != null) fileLock.release();
						if (oi != null) oi.close();
						if (channel != null) channel.close();
					} catch (IOException e) {
						String msg = "Exception deserializing paclet data: " + e;
						logger.warning(msg);
						restoreErrors.add(msg);
					}
				}
			}
		}

		if (forceRebuildOfUserPC) {
			logger.info("Rebuilding userPC from PacletInfo.m files");
			//skip the SystemDocumentation dir within the User Paclets dir
			ArrayList locationsToSkip = new ArrayList(1);
			// The SystemDocumentation dir is excluded from the user scan.
			locationsToSkip.add(new File(userPacletsDir, "SystemDocumentation"));
			userPC = new MemoryPacletCollection();
			userPC.rebuild(new File [] {userPacletsDir}, locationsToSkip);
			restoreErrors.addAll(userPC.getRebuildErrors());
			// wasRebuilt is set only by the three serialized collections. The legacy and extra
			// rebuilds below happen every time and do not set it.
			wasRebuilt = true;
			logger.info("Finished rebuilding userPC");
		}
	
		if (forceRebuildOfLayoutPC) {
			logger.info("Rebuilding layoutPC from PacletInfo.m files");
			layoutPC = new MemoryPacletCollection();
			layoutPC.rebuild(systemPacletsDirs, new ArrayList(0));
			restoreErrors.addAll(layoutPC.getRebuildErrors());
			wasRebuilt = true;
			logger.info("Finished rebuilding layoutPC");
		}

		if (forceRebuildOfDownloadedDocsPC) {
			logger.info("Rebuilding downloadedDocsPC from PacletInfo.m file");
			downloadedDocsPC = new DownloadedDocsPacletCollection(userSystemDocsDir, kernelFullVersion);
			downloadedDocsPC.rebuild();
			restoreErrors.addAll(this.downloadedDocsPC.getRebuildErrors());
			wasRebuilt = true;
			logger.info("Finished rebuilding downloadedDocsPC");
		}
		//now rebuild the legacy app dirs and the extra Paclet dirs; we do this every time
		this.legacyPC = new MemoryPacletCollection();
		this.legacyPC.rebuild(applicationDirs, new ArrayList(0));
		restoreErrors.addAll(this.legacyPC.getRebuildErrors());

		this.extraPC = new MemoryPacletCollection();	//the extra Paclet info is not saved; it is rebuilt here
		this.extraPC.rebuild(extraPacletsDirs, new ArrayList(0));
		restoreErrors.addAll(this.extraPC.getRebuildErrors());

		logger.info("Finished deserializing or rebuilding local Paclets. Elapsed millis: " + (System.currentTimeMillis() - start));
	}

	/**
	 * Checks whether any part of the Paclet data was rebuilt rather than read
	 * from the serialization file.
	 */
	public boolean wasRebuilt() {
		return this.wasRebuilt;
	}

	/**
	 * Returns a list of human-readable error messages generated while
	 * restoring or rebuilding this {@link PacletMultiCollection}.
	 */
	public ArrayList getRestoreErrors() {
		return this.restoreErrors;
	}
}
