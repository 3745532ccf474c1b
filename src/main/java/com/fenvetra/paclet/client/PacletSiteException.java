/*
 * Checked exception with a message and optional cause, built by PacletSite when a site update
 * fails.
 */
package com.fenvetra.paclet.client;

public class PacletSiteException extends Exception {
	static final long serialVersionUID = 123456;
	
	public PacletSiteException(String arg0) {
		super(arg0);
	}

	public PacletSiteException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
