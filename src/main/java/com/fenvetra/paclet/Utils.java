/*
 * Helper routines for paclets: choosing and ordering paclets by dotted version number, testing
 * kernel version, platform and language constraints, expanding short documentation resource names,
 * building and splitting the string keys and qualified names that identify paclets, and writing
 * and reading the compressed PacletSite.bin serialized form. All methods are static. Every version
 * ordering rests on compareVersions, which the comparator, keepOnlyLatestVersion and the '+' form
 * of kernelVersionMatches all reach. The only shared mutable state is the cache of kernel version
 * match results. The bin writer and reader must keep the same field order: format number, count,
 * then each PacletInfo's externalized form.
 */
package com.fenvetra.paclet;

import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Random utility functions.
 */
public class Utils {
	/**
	 * Separates the URL-encoded name, the optional qualifier and the version in a qualified name;
	 * qualifiedNameToPacletName splits on its first occurrence.
	 */
	private static char BLOCK_SEPARATOR_CHAR = '-';
	
	/**
	 * Used only for the warning about unparseable version specs in kernelVersionMatches.
	 */
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.Utils");
	
	/**
	 * Returns a Collection of paclets, where only the latest version of each kind of paclet remains.
	 * Multiple versions for a name may exist in the input set, but only the latest version of each 
	 * remains in the output set. This function does not mutate the input collection. The output only
	 * shares Paclet references with the input collection.
	 * 
	 * @param paclets
	 * @return
	 */
	public static Collection keepOnlyLatestVersion(Collection paclets) {
		// Maps each paclet name to the highest-version paclet seen so far. Replacement needs a
		// strictly greater version, so of two paclets with equal versions the one met first is
		// kept. The returned values() collection is backed by this local map, and its order
		// follows HashMap rather than the input order.
		HashMap map = new HashMap();
		IPaclet p;
		IPacletInfo pi;
		IPaclet existing;
		Iterator iter = paclets.iterator();
		while (iter.hasNext()) {
			p = (IPaclet) iter.next();
			pi = p.getPacletInfo();
			existing = (IPaclet) map.get(pi.getName());
			if (existing != null) {
				if (comparePacletVersions(p, existing) > 0) {
					map.put(pi.getName(), p);
				}
			} else {
				map.put(pi.getName(), p);
			}
		}
		return map.values();
	}
	
	/**
	 * Sorts a List of IPaclet objects such that the paclet with the highest version number comes first.
	 * @param paclets
	 */
	public static void sortPacletsByVersion(List paclets) {
        // The comparator negates compareVersions, so the list ends up in descending version order.
        // Collections.sort is stable, so paclets with equal versions keep their relative order.
        Collections.sort(paclets, VersionNumberComparator.getInstance());
	}
	
    /**
     * Single shared stateless instance that orders IPaclet objects by getVersion() from highest to
     * lowest by negating compareVersions; the casts in compare throw ClassCastException for
     * anything that is not an IPaclet.
     */
    private static class VersionNumberComparator implements Comparator
    {
        private static VersionNumberComparator instance = new VersionNumberComparator();

        static VersionNumberComparator getInstance()
        {
            return ( instance );
        }

        public /* instance */ int compare( Object p1, Object p2 )
        {
        	IPaclet paclet1 = (IPaclet)p1;
        	IPaclet paclet2 = (IPaclet)p2;
        	return -Utils.compareVersions(paclet1.getVersion(), paclet2.getVersion());
        }
    } // class VersionNumberComparator
	
	/**
	 * Compares the version numbers of the specified IPaclet instances.
	 * 
	 * Negative return value means p1.version < p2.version, so don't call it Strcmp...
	 * 
	 * @see compareVersions
	 * 
	 * @param p1
	 * @param p2
	 * @return negative, 0 or postive representing p1 version < or = or > p2 version.
	 */
	public static int comparePacletVersions(IPaclet p1, IPaclet p2) {
		// The comparator already negates compareVersions, so negating again restores ascending
		// sense: a positive result means p1 is newer.
		return -VersionNumberComparator.getInstance().compare(p1, p2);
	}
	
	/**
	 * Compares the specified version number strings following Mathematica's versioning convention.
	 * <p>
	 * Does not require that both version number strings have the same number of dot separated components.
	 * 
	 * Negative return value means v1 is less than v2, so don't call it strcmp!
	 * 
	 * @param v1
	 * @param v2
	 * @return negative, 0, or positive representing v1 < or = or > v2.
	 */
	public static int compareVersions(String v1, String v2) {
		String[] parts1 = v1.split("\\."); // the parameter is a regular expression, so the '.' must be escaped
		String[] parts2 = v2.split("\\."); // same here
		int digits1;
		int digits2;
		// Missing trailing components count as zero, so "5.1" and "5.1.0" compare equal. Each part
		// is compared as an integer, so "5.10" is greater than "5.9". A non-numeric or empty part
		// makes Integer.parseInt throw NumberFormatException to the caller.
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			digits1 = 0;
			digits2 = 0;
			if (parts1.length > i) {
				digits1 = Integer.parseInt(parts1[i]);
			}
			if (parts2.length > i) {
				digits2 = Integer.parseInt(parts2[i]);
			}
			if (digits1 > digits2) {
				return 1;
			} else if (digits1 < digits2) {
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Cache of kernelVersionMatches results keyed by "kernelVersion?spec". Entries are only added,
	 * one per distinct pair, including each component of a comma list checked through recursion.
	 */
	private static HashMap matchingPacletSpecs = new HashMap();
	
	/**
	 * Given a specific kernel version, return whether it "matches" the given version specification.
	 * 
	 * @param kernelFullVersion -- the specific kernel version
	 * @param versionSpec -- the version constraint to check against kernelFullVersion, or null to indicate
	 * 						 that any version should match. For example "5.1.1+" to match against 
	 * 						 version 5.1.1 or later, "5.1.*" to match against version 5.1.x in general,
	 * 						 "5.1.1,5.1.2" to match either versions 5.1.1 or 5.1.2 but no others, etc.
	 * 						
	 * @return true if kernelFullVersion matches versionSpec
	 */
	public static boolean kernelVersionMatches(String kernelFullVersion, String versionSpec) {
		if (versionSpec == null) {
			return true;
		}
		// A null spec returns before this point, so only real specs are cached.
		String key = new StringBuffer().append(kernelFullVersion).append("?").append(versionSpec).toString();
		Boolean result = (Boolean) matchingPacletSpecs.get(key);
		if (result != null) {
			return (result.booleanValue());
		}
		boolean matches = false;
		// Example: spec "5.1.*,5.2.*" against kernel "5.2.3": the first component fails, the
		// second matches, and the loop stops. Each recursive call caches its own component result
		// as well as the one for the whole list.
		String[] components = versionSpec.split(",");
		if (components.length > 1) {
			// The user specified something like "5.1.*,5.2.*" and we simply recurse for each apparent component:
			for (int i = 0; i < components.length; i++) {
				if (kernelVersionMatches(kernelFullVersion, components[i].trim())) {
					matches = true; // This matches.
					break; // We can stop now. We don't need to run any more checks.
				}
			}
		} else {
			// The version spec was passed either as a single wildcard like "*" or "*.*.*", or as a single
			// version number like "5.*" or "5.1.1".
			try {
				// Example: "5.1+" with kernel "5.2.0" compares "5.2.0" to "5.1". At the second
				// component 2 > 1, so the result is 1 and the spec matches. Kernel "5.1" gives 0
				// and also matches.
				if (versionSpec.endsWith("+")) {
					// The user specified something like "5.1+".
					matches = (compareVersions(kernelFullVersion, versionSpec.substring(0, versionSpec.length()-1)) >= 0);
				} else {
					// Only the spec's components are checked, so "5" matches any 5.x kernel. A
					// kernel shorter than the spec is padded with zeros, so spec "5.0" matches
					// kernel "5". Example: "5.1.*" against "5.1.3" compares 5 and 1, skips the
					// star and stays true.
					String[] specComponents = versionSpec.split("\\.");
					String[] kernelComponents = kernelFullVersion.split("\\.");
					// Assume true, so you get the right result if versionSpec is just "*":
					matches = true;
					for (int i = 0; i < specComponents.length; i++) {
						if (!specComponents[i].equals("*")) {
							int kernelDigit = 0;
							if (i < kernelComponents.length) {
								kernelDigit = Integer.parseInt(kernelComponents[i]);
							}
							int specDigit = Integer.parseInt(specComponents[i]);
							if (kernelDigit != specDigit) {
								matches = false;
								break; // We can stop now. We don't need to run any more checks.
							}
						}
					}
				}
			} catch (Exception e) { 
				// Any parse failure, such as a non-numeric component in either string, makes the
				// spec not match. That false result is cached too, so the warning is logged once
				// per pair.
				logger.warning("Bad versionSpec string passed in to kernelVersionMatches(): "+versionSpec);
				matches = false;
			}
		}
		// Add to cache:
		matchingPacletSpecs.put(key, matches ? Boolean.TRUE : Boolean.FALSE);
		return (matches);
	}

	/**
	 * Given a specific SystemID, return whether it "matches" the given SystemID specification.
	 * 
	 * @param systemID -- the specific platform
	 * @param allowedIDs -- a list of allowed platforms, or an empty array to indicate that any platform should match.
	 * @return true if systemID matches
	 */
	public static boolean systemIDMatches(String systemID, String[] allowedIDs) {
		// An empty array means no restriction. A null array is not handled and throws. IDs compare
		// case-insensitively.
		if (allowedIDs.length == 0) {
			return true;
		}
		for (int i = 0; i < allowedIDs.length; i++) {
			if (allowedIDs[i].equalsIgnoreCase(systemID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Given a specific language, return whether it "matches" the given language specification.
	 * 
	 * @param language -- the specific language like "English"
	 * @param allowedLanguage -- the allowed language string, or "All" or null
	 * @return true if language matches
	 */
	public static boolean languageMatches(String language, String allowedLanguage) {
		// Null or "All" (in any case) accepts every language. Otherwise the comparison ignores
		// case, and a null language does not match.
		if (allowedLanguage == null) {
			return true;
		} else if (allowedLanguage.equalsIgnoreCase("All")) {
			return true;
		} else {
			return allowedLanguage.equalsIgnoreCase(language);
		}
	}
	
	/**
	 * Takes a short form style resource name and returns the long form name.
	 * For example "ref/Integrate" -> "ReferencePages/Symbols/Integrate".
	 * 
	 * If the given name is already in long form, it is returned as-is.
	 * 
	 * Getting the long or short forms right is important when resolving qualified
	 * resource names, since external apps just specify "ref/Integrate" and if a
	 * doc extension advertised the long form "ReferencePages/Symbols/Integrate" instead,
	 * then we might not find the help page the user asks for... 
	 * 
	 * @param resourceName
	 * @return
	 */
	public static String convertResourceNameToLongForm(String resourceName) {
		String result = resourceName;
		// A name with no '/' cannot be short form. Longer names whose first part is none of the
		// known prefixes fall through and are returned unchanged; this is how long forms such as
		// "ReferencePages/Symbols/Integrate" pass through.
		String[] parts = resourceName.split("/");
		if (parts.length < 2) {
			// not in short form -- see code below. Just return what was passed in.
			return result;
		}
		
	    String first = parts[0];
	    if (first.equalsIgnoreCase("ref")) {
	    	// Exactly two parts is the plain symbol case. With more parts, the second part picks
	    	// the category and everything after it is kept as the path, e.g.
	    	// "ref/message/General/foo" becomes "ReferencePages/Messages/General/foo".
	    	if (parts.length == 2) {
	    		result = new StringBuffer().append("ReferencePages/Symbols/").append(parts[1]).toString();
	    	} else {
	    		String subdir = parts[1];
	    		if (subdir.equalsIgnoreCase("message")) {
	    			result = new StringBuffer().append("ReferencePages/Messages/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("character")) {
	    			result = new StringBuffer().append("ReferencePages/Characters/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("format")) {
	    			result = new StringBuffer().append("ReferencePages/Formats/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("menuitem")) {
	    			result = new StringBuffer().append("ReferencePages/MenuItems/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("net")) {
	    			result = new StringBuffer().append("ReferencePages/NET/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("program")) {
	    			result = new StringBuffer().append("ReferencePages/Programs/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("frontendobject")) {
	    			result = new StringBuffer().append("ReferencePages/FrontEndObjects/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("applescript")) {
	    			result = new StringBuffer().append("ReferencePages/AppleScript/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("method")) {
	    			result = new StringBuffer().append("ReferencePages/Methods/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("file")) {
	    			result = new StringBuffer().append("ReferencePages/Files/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("service")) {
	    			result = new StringBuffer().append("ReferencePages/Services/").append(resourceFromParts(parts,2)).toString();
	    		} else if (subdir.equalsIgnoreCase("indicator")) {
	    			result = new StringBuffer().append("ReferencePages/Indicators/").append(resourceFromParts(parts,2)).toString();
	    		} else {
	    			// Default:
	    			if (subdir.length() > 0) {
	    				// Unlisted categories are capitalised, so "ref/widget/X" gives
	    				// "ReferencePages/Widget/X". An empty category, as in "ref//X", leaves the
	    				// name unchanged.
	    				result = new StringBuffer().append("ReferencePages/").append(Character.toUpperCase(subdir.charAt(0))).append(subdir.substring(1)).append("/").append(resourceFromParts(parts,2)).toString();
	    			}
	    		}
	    	}
	    } else if (first.equalsIgnoreCase("guide")) {
	    	// Everything after the prefix is kept, so "guide/Lists" becomes "Guides/Lists".
	    	result = new StringBuffer().append("Guides/").append(resourceFromParts(parts,1)).toString();
	    } else if (first.equalsIgnoreCase("tutorial")) {
	    	result = new StringBuffer().append("Tutorials/").append(resourceFromParts(parts,1)).toString();
	    } else if (first.equalsIgnoreCase("note")) {
	    	result = new StringBuffer().append("Notes/").append(resourceFromParts(parts,1)).toString();
	    } else if (first.equalsIgnoreCase("howto")) {
	    	result = new StringBuffer().append("HowTos/").append(resourceFromParts(parts,1)).toString();
	    }
	    return result;
	}
	
	/**
	 * Helper for convertResourceNameToLongForm().
	 */
	private static String resourceFromParts(String[] parts, int startIndex) {
		// Joins parts from startIndex onward with '/'. Both callers pass an index below
		// parts.length, because they reach here only when there is at least one part after the
		// prefix.
		if (parts.length == startIndex+1) {
			return parts[startIndex];
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = startIndex; i < parts.length; i++) {
				sb.append(parts[i]);
				if (i < parts.length - 1) {
					sb.append("/");
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Detects whether a paclet is a system documentation paclet.
	 * @param pi
	 * @return
	 */
	public static boolean isSystemDocsGroup(IPacletInfo pi) {
		boolean isSystemDocsGroup = false;
	    // A name starting with "SystemDocs_" qualifies only if every extension is a
	    // DocumentationExtension, so a paclet with no extensions at all counts as one.
	    if (pi.getName().startsWith("SystemDocs_")) {
	    	// Now check each extension:
	    	isSystemDocsGroup = true; // assume true
	    	Extension[] exts = pi.getExtensions();
	    	for (int i=0; i<exts.length; i++) {
	    		if (!(exts[i] instanceof DocumentationExtension)) {
	    			// Any non-Documentation extension means we stop the search, since this
	    			// means that you can't have other extensions in an SystemDocs_ group
	    			// besides the common DocumentationExtension
	    			isSystemDocsGroup = false;
	    			break;
	    		}
	    	}
	    }
	    return isSystemDocsGroup;
	}
	
	/**
	 * The paclet key is used by the PacletManager as a HashMap key.
	 * 
	 * @param p
	 * @return
	 */
	public static String constructPacletKey(IPaclet p) {
		// Key format is qualifiedName + "<>" + location, e.g. "Foo-1.0<>loc". The parsers below
		// split at the first "<>", so they rely on the qualified name not containing "<>".
		return new StringBuffer().append(p.getPacletInfo().getQualifiedName()).append("<>").append(p.getLocation()).toString();
	}
	
	public static String constructPacletKey(String qualifiedName, String location) {
		return new StringBuffer().append(qualifiedName).append("<>").append(location).toString();
	}
	
	public static String qualifiedNameFromPacletKey(String pacletKey) {
		// Throws if the key has no "<>", since indexOf then returns -1.
		return pacletKey.substring(0, pacletKey.indexOf("<>"));
	}
	
	public static String locationFromPacletKey(String pacletKey) {
		// Skips the two separator characters; anything after them, including a further "<>", is
		// kept as the location.
		return pacletKey.substring(pacletKey.indexOf("<>")+2);
	}
	
	public static String pacletNameToQualifiedName(String pacletName, String qualifier, String version) {
		String result = null;
		// The paclet name is URL-encoded as UTF-8 so that non-ASCII characters
		// survive in the qualified name.
		try {
			// Example: name "Foo", qualifier null and version "1.0" give "Foo-1.0"; with qualifier
			// "Q" the result is "Foo-Q-1.0".
			result = new StringBuffer().append(URLEncoder.encode(pacletName,"UTF-8")).append(qualifier==null ? "" : new StringBuffer().append(BLOCK_SEPARATOR_CHAR).append(qualifier).toString()).append(BLOCK_SEPARATOR_CHAR).append(version).toString();
		} catch (UnsupportedEncodingException e) {}
		return result;
	}
	
	public static String qualifiedNameToPacletName(String qualifiedName) {
	    // Takes everything before the first '-' and URL-decodes it, so "Foo-Q-1.0" yields "Foo".
	    // The name must contain a '-', or substring throws.
	    int firstDashIndex = qualifiedName.indexOf(BLOCK_SEPARATOR_CHAR); 
		String pacletName = qualifiedName.substring(0, firstDashIndex);
		try {
		    pacletName = URLDecoder.decode(pacletName, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return pacletName;
	}
	
	/**
	 * Written first into every PacletSite.bin. The reader rejects files with a higher number and
	 * accepts this number or a lower one.
	 */
	private static int PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER = 1;
	
	/**
	 * Creates a binary file as Java serialized objects of the specified Paclet array.
	 * 
	 * @param paclets
	 * @param filePath
	 * @throws IOException
	 */
	public static void writePacletSiteBinFile(Paclet[] paclets, String filePath) throws IOException {
		ObjectOutputStream os = null;
		try {
			// Objects are serialized, then deflated, then buffered into the file, which matches
			// the InflaterInputStream the reader wraps around its input.
			OutputStream dos = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
		    os = new ObjectOutputStream(dos);
		    
		    // Header is the format number, then the paclet count, read back in this order by
		    // readPacletSiteBinFile.
		    os.writeInt(PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER);
		    os.writeInt(paclets.length);
			
		    for (int i = 0; i < paclets.length; i++) {
		    	paclets[i].getPacletInfo().writeExternal(os);
		    	// Reset the stream every once and while, or you could run out
		    	// of memory on large sites:
		    	if (i%500 == 0) {
		            // reset() clears the stream's table of already written objects, which
		            // otherwise keeps every written object reachable until the stream closes. It
		            // runs at i = 0, 500, 1000 and so on.
		            os.reset();
		    	}
		    }
		} finally {
	        if (os != null) {
	        	// Closing the ObjectOutputStream also closes the deflater, which writes its
	        	// remaining compressed data, and then the file. The nested finally still closes
	        	// when flush throws.
	        	try { os.flush(); } finally { os.close(); }
	        }
		}
	    
	}
	
	/**
	 * Reads an array of IPacletInfo objects from the specified PacletSite.bin file.
	 * @param is
	 * @return
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static IPacletInfo[] readPacletSiteBinFile(InputStream is) throws ClassNotFoundException, IOException {
		ObjectInputStream ois = null;
		
		try {
		    // The ObjectInputStream constructor reads the serialization header at once, so input
		    // that is not deflated serialized data fails here.
		    ois = new ObjectInputStream(new InflaterInputStream(is));
		    
		    int formatVersionNumber = ois.readInt();
		    // Lower numbers pass, so older files are read with this same layout.
		    if (formatVersionNumber > PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER) {
		    	throw new IOException("PacletSite.bin file on server is in a newer format not supported by this version of the PacletManager.");
		    }
		    
		    int numPaclets = ois.readInt();
		    
			// Each entry is filled by readExternal on a fresh PacletInfo, in the same order the
			// writer used writeExternal.
			IPacletInfo[] result = new PacletInfo[numPaclets];
			
		    for (int i = 0; i < numPaclets; i++) {
		    	PacletInfo pi = new PacletInfo();
		    	pi.readExternal(ois);
		    	result[i] = pi;
		    }
		    
		    return result;
		} finally {
	        if (ois != null) {
	        	// Closing also closes the caller's InputStream, on both the normal and the
	        	// exception path.
	        	ois.close();
	        }
		}
	}
	
	/**
	 * Strips surrounding quotes. Will return an unmodified string if the string
	 * does not contain one or both of the leading and trailing quotation marks.
	 * @param a_StringWithQuotes 
	 * @return a_StringWithQuotes with the surrounding quotes removed, or the original string if it didn't have them.
	 */
	public static String trimQuotes(String a_StringWithQuotes) {
		// The length check makes a string of one quote character come back unchanged instead of
		// reaching substring(1, 0), which would throw. "\"abc\"" becomes abc, while "\"abc" is
		// returned as is.
		if (a_StringWithQuotes.length() > 1 && a_StringWithQuotes.startsWith("\"") && a_StringWithQuotes.endsWith("\"")) {
			return a_StringWithQuotes.substring(1, a_StringWithQuotes.length()-1);
		} else {
			return a_StringWithQuotes;
		}
	}

	/**
	 * Appends indentLevel tab characters to sbResult.
	 * @param sbResult
	 * @param indentLevel
	 */
	public static void indent(StringBuffer sbResult, int indentLevel) {
		// A zero or negative level appends nothing.
		for (int i = 0; i < indentLevel; i++) {
			sbResult.append("\t");
		}
	}
	
	/**
	 * Converts from a context name, like 'BioInformatics`Sequences`', to a file path, like 'BioInformatics/Sequences.m'.
	 * @param a_ContextName
	 * @return
	 */
	public static String contextToPath(String a_ContextName) {
		// Drops the final character, taken to be the trailing backtick, then adds ".m" and turns
		// every remaining backtick into '/': "BioInformatics`Sequences`" becomes
		// "BioInformatics/Sequences.m". An empty string makes substring throw.
		return a_ContextName.substring(0, a_ContextName.length()-1).concat(".m").replace('`', '/');
	}
	
}
