/*
 * Implements the lookup and query methods of PacletCollection once, on top of the single abstract
 * iterator() that each subclass supplies. Every method walks that iterator until next() returns
 * null, so a subclass iterator must report its end by returning null. get and getQualifiedName
 * return the first hit in iteration order, while getExpressions, findMatching and
 * findForDocResource append to a list the caller passes in and never clear it. All of these
 * methods are synchronized on the collection instance.
 */
package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPacletCollection implements PacletCollection {
	
	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#get(java.lang.String)
	 */
	public synchronized IPaclet get(String qualifiedNameAndLocationKey) {
		PacletCollectionIterator iter = iterator();
		IPaclet p = null;
		while ((p = iter.next()) != null) {
			// The key is rebuilt from each paclet and compared exactly, so the caller's key must
			// be built the same way; if two paclets share a key, only the one reached first is
			// ever returned.
			if (Utils.constructPacletKey(p).equals(qualifiedNameAndLocationKey)) {
				return p;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#getQualifiedName(java.lang.String)
	 */
	public synchronized IPaclet getQualifiedName(String qualifiedName) {
		PacletCollectionIterator iter = iterator();
		IPaclet p = null;
		while ((p = iter.next()) != null) {
			if (p.getPacletInfo().getQualifiedName().equals(qualifiedName)) {
				return p;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#getExpressions(java.util.List)
	 */
	public synchronized void getExpressions(List exprs) {
		PacletCollectionIterator iter = iterator();
		IPaclet p = null;
		while ((p = iter.next()) != null) {
			// Appends in iteration order, after whatever the list already holds.
			exprs.add(p.toExpressionForm());
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#findMatching(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.String)
	 */
	public synchronized void findMatching(List matchingPaclets, String pacletName, String pacletVersion, String context, String kernelVersion, String systemID, String extensionType, String extensionLanguage, String creator, String publisher, Boolean internal, String location) {
		// Only name and version treat an empty string as "match all"; for the other filters "" is
		// a real value, so location "" matches only paclets whose location equals "".
		boolean matchAllNames = pacletName == null || pacletName.length() == 0;
		boolean matchAllVersions = pacletVersion == null || pacletVersion.length() == 0;
		boolean matchAllKernelVersions = kernelVersion == null;
		boolean matchAllSystemIDs = systemID == null;
		boolean matchAllContexts = context == null;
		boolean matchAllExtensions = extensionType == null;
		boolean matchAllCreators = creator == null;
		boolean matchAllPublishers = publisher == null;
		boolean matchAllLocations = location == null;
		boolean matchAllInternals = internal == null;
		
		PacletCollectionIterator iter = iterator();
		IPaclet p = null;
		while ((p = iter.next()) != null) {
			IPacletInfo pi = p.getPacletInfo();
			if (!matchAllNames) {
				// pacletName is a regular expression, compiled again for each paclet, and
				// matches() needs the whole name to match: "Foo" rejects "FooBar" while "Foo.*"
				// accepts it.
				Pattern namePattern = Pattern.compile(pacletName);
				Matcher nameMatcher = namePattern.matcher(pi.getName());
				if (!nameMatcher.matches()) {
					continue;
				}
			}
			// Any failing filter skips the paclet; the extension test passes kernelVersion and
			// systemID through as given, even when they are null.
			if ((!matchAllContexts && !p.hasContext(context))
				|| (!matchAllSystemIDs && !pi.matchesSystemID(systemID))
				|| (!matchAllKernelVersions && !pi.matchesMathematicaVersion(kernelVersion))
				|| (!matchAllExtensions && (p.getExtension(extensionType, kernelVersion, systemID, extensionLanguage).size() == 0))
				|| (!matchAllLocations && !location.equals(p.getLocation()))
			) {
				continue;
			}
			if (!matchAllCreators) {
				// Creator and publisher are full-match regular expressions, in the same way as the
				// name.
				Pattern creatorPattern = Pattern.compile(creator);
				Matcher creatorMatcher = creatorPattern.matcher(pi.getCreator());
				if (!creatorMatcher.matches()) {
					continue;
				}
			}
			if (!matchAllPublishers) {
				Pattern publisherPattern = Pattern.compile(publisher);
				Matcher publisherMatcher = publisherPattern.matcher(pi.getPublisher());
				if (!publisherMatcher.matches()) {
					continue;
				}
			}
			// Version is exact string equality rather than a range, and a non-null internal must
			// equal isInternal().
			if ((!matchAllVersions && !pi.getVersion().equals(pacletVersion)) 
				|| (!matchAllInternals && (pi.isInternal() != internal.booleanValue()))	
			) {
				continue;
			} else {
				matchingPaclets.add(p);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetra.paclet.client.collection.PacletCollection#findForDocResource(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.lang.String, java.lang.String)
	 */
	public synchronized void findForDocResource(List matchingPaclets, String linkBase, String context, String resourceName, String language, boolean ignoreCase, String kernelVersion, String systemID) {
		IPaclet p = null;
		PacletCollectionIterator iter = iterator();
		while ((p = iter.next()) != null) {
			IPacletInfo pi = p.getPacletInfo();
			// Unlike findMatching, there are no "match all" shortcuts here: kernelVersion and
			// systemID always go to the match methods, and a paclet is added only when it has at
			// least one matching doc resource.
			if (pi.matchesMathematicaVersion(kernelVersion)
					&& pi.matchesSystemID(systemID)
					&& p.getDocResource(linkBase, context, resourceName, language, ignoreCase).size() > 0	
			) {
				matchingPaclets.add(p);
			}
		}
	}
	
	/**
	 * Each call must return a fresh walk whose next() gives null after the last paclet.
	 */
	protected abstract PacletCollectionIterator iterator();

}
