package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.client.ScheduledAction;
import com.fenvetra.paclet.client.Scheduler;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * A PacletCollection holding in-memory information about the documentation Paclets
 * downloaded by the PacletManager. This collection is kept in memory and also written to disk
 * shortly after any paclets are added or removed from the collection.
 * Supports a rebuild operation for rebuilding this information from the PacletInfo files on disk.
 *
 */
public class DownloadedDocsPacletCollection extends AbstractPacletCollection {

	/**
	 * Keyed by "language/linkBase/resourceName" from the paclet's first extension; one paclet per
	 * key, and a later put replaces an earlier one.
	 */
	private HashMap paclets;
	private File userSystemDocsDir;
	private String kernelFullVersion;
	private String pacletInfoFileName;
	private ArrayList rebuildErrors;
	private Scheduler systemDocsGroupScheduler;
	

	/**
	 * Static, so file writes from every instance are serialized on this one object; it is always
	 * taken while the instance lock is already held.
	 */
	private static Object pacletInfoLock = Byte.TYPE;
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.DownloadedDocsPacletCollection");	
	/**
	 * 10 * 1000 = 10,000, given to the Scheduler as the interval for SerializeAction.
	 */
	private final static long SYSTEMDOCS_GROUP_INTERVAL = 10 * 1000;  
	private final static int SERIALIZATION_VERSION_CODE = 1;
	
	/**
	 * Constructs an empty DownloadedDocsPacletCollection.
	 * 
	 * @param userSystemDocsDir the User Mathematica Documentation directory
	 * @param kernelFullVersion the full version number (including time stamp) of the 
	 * kernel for which documentation data is being considered.
	 */
	public DownloadedDocsPacletCollection(File userSystemDocsDir, String kernelFullVersion) {
		this.userSystemDocsDir = userSystemDocsDir;
		this.kernelFullVersion = kernelFullVersion;
		this.pacletInfoFileName = null; // created on demand: see getPacletInfoFileName
		this.paclets = new HashMap(100);
		this.rebuildErrors = new ArrayList(2);
		// SerializeAction holds only a weak reference, so a pending action does not keep this
		// collection reachable.
		systemDocsGroupScheduler = new Scheduler(new DownloadedDocsPacletCollection.SerializeAction(this), SYSTEMDOCS_GROUP_INTERVAL, -1);
	}
	
	// METHODS FROM PACLETCOLLECTION INTERFACE THAT MODIFY THE UNDERLYING STRUCTURE OF THE COLLECTION
	// ===============================================================================
	
	/**
	 * Adds the paclet to the collection.
	 * @param p the paclet to add.
	 */
	public synchronized void add(IPaclet p) {
		// A paclet yields no key unless its first extension is a DocumentationExtension with at
		// least one resource name; such a paclet is logged and not added.
		String hashKey = createDocResourceHashKeyFromPaclet(p);
		if (hashKey == null) {
			logger.warning("Attempting to add a paclet to the downloadedDocsPC that does not have the proper structure for a documentation paclet: " + p);
		} else {
			paclets.put(hashKey, p);
			systemDocsGroupScheduler.schedule();
		}
	}

	/**
	 *  Removes the paclet from the collection, if present.
	 *  
	 * @param p the paclet to remove.
	 */
	public synchronized boolean remove(IPaclet p) {
		boolean wasPresent = false;
		
		// Removal is by key, so any paclet sharing the key is removed, not only this object; a
		// write is scheduled only when something was removed.
		String hashKey = createDocResourceHashKeyFromPaclet(p);
		if (hashKey != null) {
			wasPresent = (paclets.remove(hashKey) != null);
		}

		if (wasPresent) {
			systemDocsGroupScheduler.schedule();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if the paclet collection contains no paclets.
	 */
	public synchronized boolean isEmpty() {
		return paclets.isEmpty();
	}	
	
	// SOME OVERRIDDEN ACCESSOR METHODS
	// ===============================================================================

	public synchronized void findMatching(List matchingPaclets, String pacletName, String pacletVersion, String context, String kernelVersion, String systemID, String extensionType, String extensionLanguage, String creator, String publisher, Boolean internal, String location) { 
		// only SystemDocs documentation paclets are held here, so skip queries that cannot match
		if (((pacletName == null) || pacletName.equals("") || pacletName.startsWith("SystemDocs_"))
			&& ((extensionType == null) || extensionType.equals("Documentation")) 
			&& (context == null)
		) {
			super.findMatching(matchingPaclets, pacletName, pacletVersion, context, kernelVersion, systemID, extensionType, extensionLanguage, creator, publisher, internal, location);
		} 
	}
	
	/* 
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#findForDocResource(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	public synchronized void findForDocResource(List matchingPaclets, String linkBase, String context, String resourceName, String language, boolean ignoreCase, String kernelVersion, String systemID) {
		// For example, the context "Foo`" gives the link base "Foo"; an empty context throws
		// StringIndexOutOfBoundsException.
		if (context != null) {
			// the context without its trailing character serves as the link base
			linkBase = context.substring(0, context.length() - 1);
		} else if (linkBase == null) { 
			return; 
		} 
		// This lookup uses the long form of the resource name, while keys from
		// createDocResourceHashKeyFromPaclet use the stored first name as is.
		IPaclet p = (IPaclet)paclets.get(createDocResourceHashKey(language, linkBase, Utils.convertResourceNameToLongForm(resourceName)));
		if (p != null) {
			matchingPaclets.add(p);
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.AbstractPacletCollection#iterator()
	 */
	protected PacletCollectionIterator iterator() {
		// next() turns exhaustion into null to fit the iterator contract; the inherited queries
		// use it while holding this lock, which add and remove also take.
		final Iterator iter = paclets.values().iterator();
		return new PacletCollectionIterator() {
			public IPaclet next() {
				try {
					return (IPaclet)iter.next();
				} catch (NoSuchElementException e) {
					return null;
				}
			}
		};
	}
	
	// PRIVATE UTILITY METHODS
	// ===============================================================================
	
	private static String createDocResourceHashKeyFromPaclet(IPaclet p) {
		// only the first extension is considered, and it must be a DocumentationExtension
		Extension[] extensions = p.getPacletInfo().getExtensions();
		if (extensions.length > 0) {
			Extension e = extensions[0];
			if (e instanceof DocumentationExtension) {
				DocumentationExtension de = (DocumentationExtension)e;
				String lang = de.getLanguage();
				String linkBase = de.getLinkBase();
				String[] resourceNames = de.getResourceNames();
				if (resourceNames.length > 0) {
					return createDocResourceHashKey(lang, linkBase, resourceNames[0]);
				}
			}
		}
		return null;		
	}
	
	/**
	 * For example, ("English", "Foo", "ref/Bar") gives "English/Foo/ref/Bar".
	 */
	private static String createDocResourceHashKey(String language, String linkBase, String resourceName) {
		return language + "/" + linkBase + "/" + resourceName;
	}
	
	private synchronized String getPacletInfoFileName() {
		if (pacletInfoFileName == null) {
			pacletInfoFileName = "PacletInfo_" + kernelFullVersion + ".m";
		}
		return pacletInfoFileName;
	}	

	// SERIALIZATION SUPPORT
	// ===============================================================================

	/**
	 * 	Does custom java serialization of the paclets in the collection. 
	 */
	/*package private*/  synchronized void serialize(ObjectOutputStream output) throws IOException {
		// Layout: one version byte, an int count, then each paclet's writeExternal data, read back
		// by restore in the same order; every element must be a Paclet, or the cast fails.
		output.writeByte(SERIALIZATION_VERSION_CODE);
		int numPaclets = paclets.size();
		output.writeInt(numPaclets);
		Iterator iter = paclets.values().iterator();
		while (iter.hasNext()) {			
			Paclet p = (Paclet)iter.next();
			p.writeExternal(output);			
		}		
	}
	
	/**
	 * Does custom java deserialization of the paclets in the collection
	 */
	void restore(ObjectInput input) throws IOException, ClassNotFoundException {
		// Codes equal to or below SERIALIZATION_VERSION_CODE are read in this layout; only larger
		// ones are rejected.
		int serializationCode = input.readByte();
		if (serializationCode > SERIALIZATION_VERSION_CODE) {
			// paclets were serialized by a more recent version of this class
			throw new InvalidClassException("Paclet data was cached in a newer format that is not compatible with this version of the PacletManager. Paclet data will be automatically rebuilt.");
		}
		int numPaclets = input.readInt();
		// Capacity is 1.5 times the count, so 200 records give 300. Records without a key are
		// dropped, and later duplicates replace earlier ones.
		paclets = new HashMap((int)(1.5 * numPaclets));
		for (int i = 0; i < numPaclets; i++) {
			IPaclet p = new Paclet();
			p.readExternal(input);
			String hashKey = createDocResourceHashKeyFromPaclet(p);
			if (hashKey != null) {
				paclets.put(hashKey, p);
			}
		}
	}
	
	// REBUILD SUPPORT
	// ===============================================================================
	
	/**
	 * Reads the contents of the system docs paclets from the PacletInfo files in the downloaded docs directory
	 * and store them in memory.
	 */ 
	void rebuild() {
		// The new map is built without the lock and swapped in at the end, so readers see the old
		// map or the new one whole.
		HashMap newPaclets = new HashMap(100);
		boolean usingLegacyFile = false;
		ArrayList piFilesToRead = new ArrayList();
		
		// First we build a list of the correct PacletInfo files to read based on the kernel version.
		// If we find a PacletInfo file of the correct name, use it.
		// Otherwise we add all the PacletInfo files in the directory.
		File f = new File(userSystemDocsDir, getPacletInfoFileName());
		
		// Without the version-specific file, every PacletInfo*.m is read, including other kernel
		// versions' files; the version filter below keeps only matching paclets. The ".m.temp"
		// file does not end in ".m" and is skipped.
		if (f.exists()) {
			piFilesToRead.add(f);
		} else {
			// listFiles returns null for a missing or unreadable directory; nothing is then read
			// and the map becomes empty.
			File[] possibleFiles = userSystemDocsDir.listFiles();
			if (possibleFiles != null) {
				for (int i = 0; i < possibleFiles.length; i++) {
					File thisFile = possibleFiles[i];
					String name = thisFile.getName();
					if (name.startsWith("PacletInfo") && name.endsWith(".m")) {
						piFilesToRead.add(thisFile);
					}
				}
			}
		}
		IPaclet[] docPaclets = null;
		Iterator iter = piFilesToRead.iterator();
		while (iter.hasNext()) {					
			f = (File)iter.next();
			try {
				docPaclets = PacletFactory.createPaclets(f);
			} catch (Throwable t) {
				String msg = "Error reading information for System documentation paclets in file " + f + ". Exception was " + t.toString();
				logger.warning(msg);
				rebuildErrors.add(msg);
				continue;				
			}
			
			for (int pacletIndex = 0; pacletIndex < docPaclets.length; pacletIndex++) {
				IPaclet p = docPaclets[pacletIndex];
				// Check to see if the paclet supports the current Mathematica version.
				if (Utils.kernelVersionMatches(kernelFullVersion, p.getPacletInfo().getMathematicaVersion())) {
					String key = createDocResourceHashKeyFromPaclet(p);
					if (key != null) {
						IPaclet existingPaclet = (IPaclet)newPaclets.get(key);
						// For a shared key, the higher version per Utils.comparePacletVersions
						// wins; on equal versions the first one read stays.
						if ((existingPaclet == null) || ((existingPaclet != null) && (Utils.comparePacletVersions(p, existingPaclet) > 0))) {
							newPaclets.put(key, p);
						}
					}
				}				
			}					
		}
		synchronized (this) {
			this.paclets = newPaclets;
		}
	}
	
	/**
	 * Errors accumulate across rebuilds; nothing in this class clears the list.
	 */
	ArrayList getRebuildErrors() { return rebuildErrors; }
	
	// FILE IO
	// ===============================================================================
		
	
	private synchronized void writeToPacletInfoFile() {
		// Writes to a temp file first, then copies it onto the real file.
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		FileChannel channel = null;
		FileLock fileLock = null;
		Exception exc = null;
		File systemDocsPacletInfoTempFile = new File(userSystemDocsDir, getPacletInfoFileName() + ".temp");
		File systemDocsPacletInfoFile = new File(userSystemDocsDir, getPacletInfoFileName());
		logger.info("Writing SystemDocs group file: " + getPacletInfoFileName());
		synchronized (pacletInfoLock) {			
			try {
				fos = new FileOutputStream(systemDocsPacletInfoTempFile);
				channel = fos.getChannel();
				// The FileLock on the temp file also excludes other processes that lock the same
				// file.
				fileLock = channel.lock();
				dos = new DataOutputStream(fos);
				// Output is "PacletGroup[\n", entries joined by ",\n", then "\n]"; an empty
				// collection writes "PacletGroup[\n\n]".
				dos.writeBytes("PacletGroup[\n");
				// The following code writes out all the paclets individually, and separates
				// them with commas. Note that the final paclet is not followed by a comma,
				// as is necessary for valid Mathematica code syntax
				Iterator iter = paclets.values().iterator();
				StringBuffer s = new StringBuffer();
				boolean isFirst = true;
				while (iter.hasNext()) {
					s.setLength(0);
					IPaclet p = (IPaclet)iter.next();					
					p.getPacletInfo().toFormattedString(s, 1, false); 					
					if (!isFirst) {
						dos.writeBytes(",\n");
					}
					dos.writeBytes(s.toString());					
					isFirst = false;
				}
				dos.writeBytes("\n");
				dos.writeBytes("]");
			} catch (Exception e) {
				logger.warning("Exception writing SystemDocs group PacletInfo.m file: " + e);
				exc = e;				
			} finally {
				// The lock is released before fos.close(), which also closes the channel; release
				// on a closed channel throws ClosedChannelException.
				try {
					if (dos != null) {
						dos.flush();
					}
					if (fileLock != null) {
						fileLock.release();
					}
					if (fos != null) {
						fos.close();
					}
					if (channel != null) {
						channel.close();
					}
				} catch (IOException e) {
					exc = e;
				}
			}				
			// The copy runs only when writing and closing succeeded, so a failed write leaves the
			// real file as it was.
			if (exc == null) {				
				// Copy the temp file onto the real file					
				try {
					FileUtils.copy(systemDocsPacletInfoTempFile, systemDocsPacletInfoFile, true, true);				
				} catch (IOException e) {
					exc = e;
				}				
			}
		}
		if (exc == null) {
			logger.info("Finished writing SystemDocs group file: " + getPacletInfoFileName());
		} else {
			logger.warning("Error writing SystemDocs group file " + getPacletInfoFileName() + ": " + exc);
		}
	}
	
	// INNER UTILITY CLASSES
	// ===============================================================================
	
	private static class SerializeAction  implements ScheduledAction {
		WeakReference weakPC;
		SerializeAction(DownloadedDocsPacletCollection pc) {
			this.weakPC = new WeakReference(pc);
		}		
		public boolean doAction() {
			// Once the collection has been garbage collected, nothing is written and false is
			// returned.
			DownloadedDocsPacletCollection pc = (DownloadedDocsPacletCollection)weakPC.get();						
			if (pc != null) {							
				try {
					pc.writeToPacletInfoFile();	
				} catch (Exception e) {
					logger.warning("Exception writing PacletInfo.m for SystemDocs group: " + e);					
 				}
			}
			return (pc != null);
		}
	}	
}
