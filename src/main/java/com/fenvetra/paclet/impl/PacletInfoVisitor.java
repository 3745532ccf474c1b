/*
 * Builds PacletInfo objects by walking an expression tree as a visitor, keeping its results and
 * any error in public fields. The first MNormal seen must be headed by Paclet, PacletGroup or
 * PacletSite. A Paclet head creates one PacletInfo and asks for its parts to be visited. The group
 * heads give each element to a fresh visitor and collect that visitor's single result. Later
 * MNormal visits are read as "key -> value" rules that fill fields of the current PacletInfo. No
 * error escapes visit, so callers must check exc after accept.
 */
package com.fenvetra.paclet.impl;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.ExtensionFactory;

public class PacletInfoVisitor implements MExprVisitor {

	/**
	 * Starts empty, so a caller reading the results after a failed or unmatched visit sees zero
	 * entries.
	 */
	public PacletInfo[] pacletInfos = new PacletInfo[0];
	String location = null;
	/**
	 * Cleared once a Paclet head is seen, so every later MNormal is handled as a property rule
	 * rather than a top-level head.
	 */
	boolean isTopLevel = true;
	/**
	 * The object that rule entries write into; it stays null until a Paclet head has been visited.
	 */
	private PacletInfo thisPi;
	/**
	 * Holds the failure from visit, which catches everything and returns false instead of
	 * throwing.
	 */
	public PacletInfoException exc;

	// ------------------------------------------------------------------------
	public PacletInfoVisitor( String location ) {
		this.location = location;
	}

	// ------------------------------------------------------------------------
	public boolean visit( MNormal e ) {
		boolean visitDeeper = false;
		String symName, lhs, loading;
		MExpr head, rhs;
		PacletInfo pi;
		int numPaclets, numSystemIDs, extensionCnt, i;

		try {

			head = e.head(); // get the expr's head
			// we shouldn't be dealing with non-symbol's, only the head "Paclet[...]",
			// "PacletGroup" or "PacletSite"
			if (isTopLevel) {
				if (head instanceof MSymbol) {
					symName = ((MSymbol) head).symbolName();
					if (symName.equals("Paclet"))	{
						isTopLevel = false;
						pacletInfos = new PacletInfo[1];
						thisPi = new PacletInfo();
						pacletInfos[0] = thisPi;
						visitDeeper = true;
					} else if (symName.equals("PacletGroup") || symName.equals("PacletSite")) {
						// we should run through each of the Paclet[] expr's in the PacletGroup/Paclet object and try to re-create
						// the PacletInfo object
						numPaclets = e.length();
						// One slot per element, while the loop reads parts from index 1, since
						// part numbering starts at 1.
						pacletInfos = new PacletInfo[numPaclets];

						for (i = 0; i < numPaclets; i++) {
							// A new visitor starts with isTopLevel true and no shared state, so
							// each element must itself be a Paclet expression.
							PacletInfoVisitor piv = new PacletInfoVisitor( location );
							e.part( i + 1 ).accept( piv );
							// Rethrowing the child's error lands it in this method's catch, so it
							// ends up in this visitor's exc.
							if ( piv.exc != null ) throw piv.exc;
							// An element that is not a Paclet, for example a nested PacletGroup
							// with two entries, yields a count other than one and is rejected.
							if ( piv.pacletInfos.length != 1 ) { // a Paclet obj which constructs multiple PacletInfo objects? no way!
								throw new PacletInfoException( PacletInfoException.BAD_PACLET_ELEMENT, location );
							}

							pi = piv.pacletInfos[0];
							pacletInfos[i] = pi;
						}
					}
					else throw new PacletInfoException( PacletInfoException.BAD_EXPRESSION, location );
				}
				else throw new PacletInfoException( PacletInfoException.BAD_EXPRESSION, location );
			} else {
				// a rule expr "property -> value"?
				if (head.sameQ(MExpr.RULEexpr) && e.length() == 2) {
					// The key is matched on its text form, and both the short and long spellings
					// are accepted; keys not listed below are ignored.
					lhs = e.part(1).toString();
					rhs = e.part(2);
					if (lhs.equals("N") || lhs.equals("Name")) {
						thisPi.name = ((MString) rhs).toJavaString();
					} else if (lhs.equals("V") || lhs.equals("Version")) {
						thisPi.version = Utils.trimQuotes( rhs.toString() );
					} else if (lhs.equals("E") || lhs.equals("Extensions")) {
						// the RHS of the rule should be a list of extension expressions, each of which is turned
						// into an Extension by the ExtensionFactory
						if (rhs.head().sameQ(MExpr.LISTexpr) && (extensionCnt = rhs.length()) > 0) {
							// Reached only for a non-empty list, so an empty list or a non-list
							// value leaves extensions unchanged.
							thisPi.extensions = new Extension[extensionCnt];
							for (i = 0; i < extensionCnt; i++)
								thisPi.extensions[i] = ExtensionFactory.createExtension( rhs.part( i+1 ), location );
						}
					} else if (lhs.equals("D") || lhs.equals("Description")) {
						thisPi.description = ((MString) rhs).toJavaString();
					} else if (lhs.equals("R") || lhs.equals("Root")) {
						thisPi.root = ((MString) rhs).toJavaString();
					} else if (lhs.equals("CR") || lhs.equals("Creator")) {
						thisPi.creator = ((MString) rhs).toJavaString();
					} else if (lhs.equals("MV") || lhs.equals("MathematicaVersion")) {
						thisPi.mathematicaVersion = Utils.trimQuotes(rhs.toString());
					} else if (lhs.equals("IDR") || lhs.equals("InstallFromDocRequest")) {
						// Only the exact text True gives Boolean.TRUE; any other value, including
						// a string, gives FALSE.
						thisPi.installFromDocRequest = rhs.toString().equals("True") ? Boolean.TRUE : Boolean.FALSE;
					} else if (lhs.equals("BC") || lhs.equals("BackwardCompatible")) {
						thisPi.backwardCompatible = ((MString) rhs).toJavaString();
					} else if (lhs.equals("TH") || lhs.equals("Thumbnail")) {
						thisPi.thumbnailFile = ((MString) rhs).toJavaString();
					} else if (lhs.equals("U") || lhs.equals("URL")) {
						thisPi.url = ((MString) rhs).toJavaString();
					} else if (lhs.equals("SU") || lhs.equals("Support")) {
						thisPi.supportContact = ((MString) rhs).toJavaString();
					} else if (lhs.equals("P") || lhs.equals("Publisher")) {
						thisPi.publisher = ((MString) rhs).toJavaString();
					} else if (lhs.equals("LD") || lhs.equals("Loading")) {
						loading =  Utils.trimQuotes( rhs.toString() );
						// "Startup" gives 1, "Manual" gives 3 and "None" gives -1, with case
						// ignored; any other text, such as "Automatic", falls through to 2.
						thisPi.loadingState = loading.equalsIgnoreCase( "Startup" ) ? 1 : loading.equalsIgnoreCase( "Manual" ) ?
																		3 : loading.equalsIgnoreCase("None") ? -1 : 2;
					} else if (lhs.equals("L") || lhs.equals("License")) {
						thisPi.licenseFile = ((MString) rhs).toJavaString();
					} else if (lhs.equals("CY") || lhs.equals("Copyright")) {
						thisPi.copyrightFile = ((MString) rhs).toJavaString();
					} else if (lhs.equals("PQ") || lhs.equals("PlatformQualifier")) {
						thisPi.qualifier = ((MString) rhs).toJavaString();
					} else if (lhs.equals("S") || lhs.equals("SystemID")) {
						// the value of "SystemID" -> .. may be a single MString or a list of them, so we need to
						// check if the value is an MString to determine how to interpret the stored values
						if (rhs instanceof MString) {
							thisPi.systemIDs = new String[1];
							thisPi.systemIDs[0] = ((MString) rhs).toJavaString();
						} else {
							// A non-string value is taken as a list; a non-list or an empty list
							// leaves systemIDs unchanged, and a non-string element throws.
							numSystemIDs = rhs.length();
							if (rhs.head().sameQ(MExpr.LISTexpr) && numSystemIDs > 0) {
								thisPi.systemIDs = new String[numSystemIDs];
								for (i = 0; i < numSystemIDs; i++)
									thisPi.systemIDs[i] = ((MString) rhs.part(i+1)).toJavaString();
							}
						}
					} else if (lhs.equals("ID")) {
						thisPi.id = ((MString) rhs).toJavaString();
					} else if (lhs.equals("B") || lhs.equals("BuildNumber")) {
						// A value that is not a plain integer makes parseInt throw, and that error
						// is wrapped by the generic handler below.
						thisPi.buildNumber = Integer.parseInt( Utils.trimQuotes( rhs.toString() ) );
					} else if (lhs.equals("IN") || lhs.equals("Internal")) {
						thisPi.isInternal = rhs.toString().equals("True");
					}
				} else
					throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
			}
		} catch (PacletInfoException pie) {
			// Keeps the specific error code, such as BAD_EXPRESSION, rather than wrapping it.
			exc = pie;
			visitDeeper = false;
		} catch (Exception ex) {
			// Catches failures such as a ClassCastException when a value expected to be a string
			// is not one, and records them with the location.
			exc = new PacletInfoException("Error reading paclet information from " + location, ex);
			visitDeeper = false;
		}
		// True only after a Paclet head has been read successfully.
		return visitDeeper;
	}

	// ------------------------------------------------------------------------
	public void visit( MTypeset e ) {
	}

	// ------------------------------------------------------------------------
	public void visit( MInteger e ) {
	}

	// ------------------------------------------------------------------------
	public void visit( MSymbol e ) {
	}

	// ------------------------------------------------------------------------
	public void visit( MString e ) {
	}

	// ------------------------------------------------------------------------
	public void visit( MReal e ) {
	}

}
