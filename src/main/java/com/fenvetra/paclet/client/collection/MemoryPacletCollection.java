package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * A <code>PacletCollection</code> that stores its elements in memory in a <code>HashMap</code>.
 * 
 */
public class MemoryPacletCollection extends AbstractPacletCollection {
	/**
	 * This is the actual data structure that holds all the paclets.  
	 * The key is created from the paclet by <code>Utils.constructPacletKey</code>.
	 */
	private HashMap paclets = new HashMap(1);

	/**
	 * A list of errors that occurred the last time the paclet data was rebuilt.
	 */
	private ArrayList rebuildErrors = new ArrayList(2);
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.MemoryPacletCollection");	
	
	private static final int SERIALIZATION_VERSION_CODE = 1;
	
	/**
	*	Create an instance of the MemoryPacletCollection
	*/
	public MemoryPacletCollection() {
		super();
	}
	
	/* 
	 * Adds the paclet to the collection
	 * 
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#add(com.fenvetra.paclet.IPaclet)
	 */
	public synchronized void add(IPaclet p) {
		// A paclet with the same key replaces the one already stored.
		paclets.put(Utils.constructPacletKey(p), p);
	}
	
	/**
	 * Removes the paclet from the collection.
	 * 
	 * @return	true if the paclet was present in the collection, false otherwise
	 */
	public synchronized boolean remove(IPaclet p) {
		return (paclets.remove(Utils.constructPacletKey(p)) != null);
	}	

	/* 
	 * Returns a paclet from the collection given the paclet key.
	 * 
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#get(String)
	 */
	public synchronized IPaclet get(String qualifiedNameAndLocationKey) {
		return (IPaclet)paclets.get(qualifiedNameAndLocationKey);
	}

	/**
	 * Returns true if the collection contains no paclets.
	 * 
	 * @return	boolean	 True if the collection is empty, false otherwise
	 */
	public synchronized boolean isEmpty() {
		return paclets.isEmpty();
	}


	/**
	 * Returns an iterator for iterating through the paclets in this collection.
	 */
	protected PacletCollectionIterator iterator() {
		// This walks whichever map was current when the iterator was made; a later rebuild or
		// restore swaps in a new map, and this iterator keeps walking the old one.
		final Iterator iter = paclets.values().iterator();
		return new PacletCollectionIterator() {
			public IPaclet next() {
				try{
					return (IPaclet)iter.next();
				}catch(NoSuchElementException e){
					// An exhausted iterator reports the end as null, as PacletCollectionIterator
					// requires.
					return null;
				}
			}
		};
	}
	
	/**
	 * Writes the paclets to an object output stream.
	 * 
	 * @param	os	OutputStream
	 */
	public synchronized void serialize(ObjectOutputStream os) throws IOException {
		// Stream layout is a version byte, a paclet count, then each paclet's external form;
		// restore reads them in this same order.
		os.writeByte(SERIALIZATION_VERSION_CODE);
		int numPaclets = paclets.size();

		os.writeInt(numPaclets);

		Iterator iter = paclets.values().iterator();
		while(iter.hasNext()) {
			// Every stored paclet must be a Paclet, or the cast throws ClassCastException.
			Paclet p = (Paclet)iter.next();
			p.writeExternal(os);
		}
	}
	
	/**
	 * Restores the paclets from an object input stream written by <code>serialize</code>.
	 */
	public synchronized void restore(ObjectInput oi) throws IOException, ClassNotFoundException {
		// read in paclet data
		int serializationCode = oi.readByte();
		// Only newer codes are rejected; equal or older codes are read as the current layout.
		if( serializationCode>SERIALIZATION_VERSION_CODE ){
			throw new InvalidClassException("Paclet data was cached in a newer format that is not compatible with this version of the PacletManager. Paclet data will be automatically rebuilt.");
		}
		int numPaclets = oi.readInt();
		// the initial capacity here is to minimize resizing
		paclets = new HashMap((int)(1.5*numPaclets));
		for(int i=0; i<numPaclets; i++) {
			Paclet p = new Paclet();
			p.readExternal(oi);
			paclets.put(Utils.constructPacletKey(p), p);
		}

	}	
	
	void rebuild(File[] pacletLocations, List pacletLocationsToSkip) {
		ArrayList newRebuildErrors = new ArrayList(5);
		// create a new hashmap for new paclets
		HashMap newPaclets = new HashMap(100);
		// Any failure that escapes the scan is caught below, so the swap still happens: the
		// paclets found before the failure are installed and the error is recorded.
		try {
			// loop over all paclet directories
			for (int i = 0; i < pacletLocations.length; i++) {
				File dir = pacletLocations[i];
				// weed out everything that is not a real directory, or is on the skip list
				if( !dir.exists() || !dir.isDirectory() || pacletLocationsToSkip.contains(dir) ){
					continue;
				}
				// first, check if this directory itself is a paclet directory
				File piFile = new File(dir, "PacletInfo.m");
				// A location holding PacletInfo.m is itself a paclet, and its subdirectories are
				// not searched; otherwise only direct subdirectories are checked.
				if( piFile.exists() ){
					// if so, create paclet objects from the directory
					createPacletsAndAddToCollection(dir, newPaclets, newRebuildErrors);
				}
				else{
					// else, see if any of its subdirs is a paclet directory
					File[] potentialPacletDirs = dir.listFiles();
					for (int j = 0; j < potentialPacletDirs.length; j++) {
						final File potentialPacletDir = potentialPacletDirs[j];
						// weed out everything that is not a potential paclet directory, or on the skip list
						if( !potentialPacletDir.isDirectory() || pacletLocationsToSkip.contains(potentialPacletDir) ){
							continue;
						}
						// check if there's a PacletInfo.m file to determine whether this is a paclet dir
						piFile = new File(potentialPacletDir, "PacletInfo.m");
						if( piFile.exists() ){
							createPacletsAndAddToCollection(potentialPacletDir, newPaclets, newRebuildErrors);
						}
					}
				}
			}
		} catch (Throwable t) {
			newRebuildErrors.add(t.toString());
		}
		// synchronize on the whole object
		synchronized (this) {
			// switch the global paclet data structure to the new ones
			paclets = newPaclets;
			// The new map and error list are built outside the lock and swapped in together, so
			// readers never see a partly built collection.
			rebuildErrors = newRebuildErrors;
		}
	}

	/**
	 * Returns the list from the most recent rebuild, which replaces the list rather than clearing
	 * it.
	 */
	ArrayList getRebuildErrors() {
		return rebuildErrors;
	}

	private static void createPacletsAndAddToCollection(File pacletDir, HashMap paclets, List newRebuildErrors) {
		try {
			// create paclet objects from the directory
			IPaclet[] thesePaclets = PacletFactory.createPaclets(pacletDir);
			for (int i = 0; i < thesePaclets.length; i++) {
				final IPaclet p = thesePaclets[i];
				// Paclets with equal keys overwrite earlier ones, so the last directory scanned
				// wins.
				paclets.put(Utils.constructPacletKey(p), p);
			}
		}catch(Throwable t){
			// no smartness here. just log whatever exception occurred
			String msg = "Error reading PacletInfo.m file from " + pacletDir + ". Cannot get paclet information from this directory." + " Exception was " + t;
			logger.warning(msg);
			// A bad directory only adds an error; the scan goes on to the other directories.
			newRebuildErrors.add(msg);
		}
	}
}
