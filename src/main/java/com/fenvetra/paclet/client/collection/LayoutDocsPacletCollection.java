/*
 * Read-only collection of documentation paclets for one language, read from a JDBM HTree file; the
 * name of the file's parent directory gives the language. The constructor opens the store and
 * loads the tree registered under the name "paclets", and writeDocsDBFile builds such a file by
 * keying each paclet as linkBase/resource name for every resource name it has. findForDocResource
 * is a single key lookup, while findMatching, get and getQualifiedName walk all stored values.
 * Each paclet handed out gets its location set to the file's directory, because writeDocsDBFile
 * stores them with an empty location.
 */
package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.helper.FastIterator;
import jdbm.htree.HTree;

public class LayoutDocsPacletCollection extends AbstractPacletCollection {
	
	private String language;
	private RecordManager recMgr;
	private HTree htree;
	/**
	 * Canonical path of the directory holding the db file, set as the location of every paclet
	 * returned.
	 */
	private final String parentDir;

	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.JdbmPacletCollection");	
	
	/**
	 * Constructs a LayoutDocsPacletCollection on the given file
	 * @param persistentFile the persistent file.
	 * @throws IOException if the file is not a paclet index file in the correct format
	 */
	LayoutDocsPacletCollection(File persistentFile) throws IOException {
		parentDir = FileUtils.safeCanonicalPath(persistentFile.getParentFile());
		// For a file at ".../English/x.db" the language is "English".
		this.language = persistentFile.getParentFile().getName();
		Properties props = new Properties();
        props.setProperty( "AllowWrite", "false" );
		props.setProperty("jdbm.disableTransactions", "true");
		props.setProperty( "jdbm.cache.size", "200" );
		this.recMgr = RecordManagerFactory.createRecordManager(persistentFile.getAbsolutePath(), props);
		// A recid of 0 means no object is registered under "paclets"; htree then stays null and
		// the store is closed before throwing.
		long recid = recMgr.getNamedObject("paclets");
		if (recid != 0) {
			this.htree = HTree.load(recMgr, recid);
		}
		if (htree == null) {
			recMgr.close();
			throw new IOException("File " + persistentFile + " does not appear to be a paclet index file in the correct format");
		}
	}
	

	public void add(IPaclet p) {
		throw new UnsupportedOperationException("Cannot add elements to a jdbm-based PacletCollection");
	}
	
	public boolean remove(IPaclet p) {
		throw new UnsupportedOperationException("Cannot remove elements from a jdbm-based PacletCollection");
	}

	/**
	 * The constructor throws whenever no tree is found, so this is false for any constructed
	 * instance.
	 */
	public boolean isEmpty() {
		return htree == null;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#findForDocResource(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	public void findForDocResource(List matchingPaclets, String linkBase, String context, String resourceName, String language, boolean ignoreCase, String kernelVersion, String systemID) {
		// Each file serves a single language, and a null language never equals it.
		if (!this.language.equals(language)) {
			return;
		}
		// The context takes precedence over linkBase: a context of "MyPkg`" gives the link base
		// "MyPkg".
		if (context != null) {
			// the context without its trailing character serves as the link base
			linkBase = context.substring(0, context.length() - 1);
		} else if (linkBase == null) { 
			return; 
		} 
		// The key has the same shape as the keys writeDocsDBFile stores, so the lookup is an exact
		// key match.
		String hashKey = createDocPacletKey(linkBase, resourceName);
		try {
			Paclet p = (Paclet)htree.get(hashKey);			
			if (p != null) {
				p.setLocation(parentDir);
				matchingPaclets.add(p);
			}
		} catch (IOException e) {
			logger.warning("Exception looking up doc resource " + hashKey + " in db file: " + e);
		}
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#findMatching(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.String)
	 */
	synchronized public void findMatching(List matchingPaclets, String pacletName, String pacletVersion, String context, String kernelVersion, String systemID, String extensionType, String extensionLanguage, String creator, String publisher, Boolean internal, String location) {
		 // Queries that cannot match this file return at once: for language "English", the name
		 // "SystemDocs_French", extension type "Code", language "French" or any non-null context
		 // all find nothing.
		 if (((pacletName == null) || pacletName.equals("") || pacletName.startsWith("SystemDocs_" + language)) 
			&& ((extensionType == null) || extensionType.equals("Documentation")) 
			&& ((extensionLanguage == null) || extensionLanguage.equals(language))
			&& (context == null)
		) {	 
			// Call to super.findMatching will call the nonPublic iterator method of this class		
			List matchesFromThisCollection =  new ArrayList(4);
			// Matches are collected in a list of their own, so that the location loop touches only
			// this collection's results and not entries already in the caller's list.
			super.findMatching(matchesFromThisCollection, pacletName, pacletVersion, context, kernelVersion, systemID, extensionType, extensionLanguage, creator, publisher, internal, location);
			// Set the file location for any matches
			Iterator iter = matchesFromThisCollection.iterator();
			while (iter.hasNext()) {
				((Paclet)iter.next()).setLocation(parentDir);
			}
			matchingPaclets.addAll(matchesFromThisCollection);
		} 
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.AbstractPacletCollection#iterator()
	 */
	protected PacletCollectionIterator iterator() {
		try {
			// FastIterator.next() returns null at the end, which fits the contract of
			// AbstractPacletCollection; if the walk cannot be opened, queries see an empty
			// collection instead of an exception.
			final FastIterator fiter = htree.values();
			return new PacletCollectionIterator() {
				public IPaclet next() {
					Paclet p = (Paclet)fiter.next();
					if (p != null) {
						p.setLocation(parentDir);
					}
					return p;
				}
			};
		} catch (IOException e) {
			return new EmptyPacletCollectionIterator();
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#get(java.lang.String)
	 */
	public IPaclet get(String qualifiedNameAndLocationKey) {
		// Only keys whose qualified name starts with "SystemDocs_" plus this language are
		// searched; location is set before the key is built from each paclet.
		if (Utils.qualifiedNameFromPacletKey(qualifiedNameAndLocationKey).startsWith("SystemDocs_" + language)) {
			try {
				FastIterator iter = htree.values();
				Paclet p = null;
				while ((p = (Paclet)iter.next()) != null) {
					p.setLocation(parentDir);
					if (Utils.constructPacletKey(p).equals(qualifiedNameAndLocationKey)) {
						return p;
					}
				}
				return null;
			} catch (IOException e) {
				return null;
			}
		} 
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#getQualifiedName(java.lang.String)
	 */
	public IPaclet getQualifiedName(String qualifiedName) {
		if (qualifiedName.startsWith("SystemDocs_" + language)) {
			try {
				FastIterator iter = htree.values();
				Paclet p = null;
				while ((p = (Paclet)iter.next()) != null) {
					// Here only the matching paclet gets its location set.
					if (p.getPacletInfo().getQualifiedName().equals(qualifiedName)) {
						p.setLocation(parentDir);
						return p;
					}
				}
				return null;
			} catch (IOException e) {
				return null;
			}
		} 
		return null;
	}

	/**
	 * Utility method for writing a .db file of documentation paclets in this format.
	 */
	public static void writeDocsDBFile(Paclet[] paclets, String file) throws IOException, PacletException {
		Properties props = new Properties();
		props.setProperty("jdbm.disableTransactions", "true");
		props.setProperty( "jdbm.cache.size", "200" );
	
		// Transactions are disabled, so the single commit below writes the whole batch.
		RecordManager recman = RecordManagerFactory.createRecordManager(file, props);
		HTree htree = HTree.createInstance(recman);
		recman.setNamedObject("paclets", htree.getRecid());		
		for (int i = 0; i < paclets.length; i++) {
			// Location is cleared before storing; readers restore it from their own directory.
			paclets[i].setLocation("");
			IPacletInfo pi = paclets[i].getPacletInfo();
			Extension[] exts = pi.getExtensions();
			// A paclet must have exactly one extension, a DocumentationExtension with at least one
			// resource name; otherwise the store is closed and MALFORMED_SYSTEMDOCS_PACLET is
			// thrown with the paclet's name.
			if (exts.length != 1 || !(exts[0] instanceof DocumentationExtension)) {
				recman.close();
				throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pi.getName());
			}
			DocumentationExtension d = (DocumentationExtension)exts[0];
			String[] resNames = d.getResourceNames();	
			if (resNames.length < 1) {
				recman.close();
				throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pi.getName());
			}
			// Each resource name gets its own entry pointing to the same paclet, and a later
			// paclet with the same key replaces the earlier one.
			for (int j = 0; j < resNames.length; j++) {
				htree.put(createDocPacletKey(d.linkBase, resNames[j]), paclets[i]);	
			}
		}
		recman.commit();
		recman.close();
		// Clean up the lg file created when JDBM is used
		try {
			// JDBM leaves a ".lg" file beside the db file; any failure to delete it is ignored.
			File lgFile = new File(file + ".lg");
			lgFile.delete();
		} catch (Exception e) {
			// ignore
		}
	}
	
	private final static String createDocPacletKey(String linkBase, String resourceName) {
		// The same key builder serves writing and lookup, and both sides convert the resource name
		// to long form, so the two agree on one form.
		return linkBase + "/" + Utils.convertResourceNameToLongForm(resourceName);
	}
}
