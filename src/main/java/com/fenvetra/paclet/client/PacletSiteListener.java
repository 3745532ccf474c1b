/*
 * Callback for objects that react to a paclet site's updates and to downloads finished from it.
 */
package com.fenvetra.paclet.client;

/**
 * Told by a PacletSite when it has been updated and when a paclet has been
 * downloaded from it.
 */
public interface PacletSiteListener {

    public void siteUpdated(PacletSiteEvent evt);

    public void pacletDownloaded(PacletSiteEvent evt);

}
