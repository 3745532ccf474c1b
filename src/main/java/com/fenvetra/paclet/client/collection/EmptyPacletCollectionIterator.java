/*
 * Iterator over nothing: next() returns null on every call.
 */
package com.fenvetra.paclet.client.collection;

import com.fenvetra.paclet.IPaclet;

public class EmptyPacletCollectionIterator implements PacletCollectionIterator {
	public IPaclet next() {
		return null;
	}
}
