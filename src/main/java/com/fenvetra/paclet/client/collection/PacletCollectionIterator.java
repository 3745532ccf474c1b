package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;

/**
 * A <code>PacletCollectionIterator</code> can be used to iterate through all paclets contained in
 * a <code>PacletCollection</code>.
 */
public interface PacletCollectionIterator {
	/**
	 * Returns the next element, or null if the end has been reached.
	 */
	IPaclet next();
}
