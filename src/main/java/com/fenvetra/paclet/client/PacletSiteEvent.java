package com.fenvetra.paclet.client;

/**
 * PacletSiteEvent is a container class which describes the event which
 *   took place.
 */

public class PacletSiteEvent {
    
    PacletSite ps;
    /**
     * Holds SITEEVENT_UPDATE or SITEEVENT_GETPACLET; the constructor does not check the value.
     */
    int type;
    public static final int SITEEVENT_UPDATE = 0;
    public static final int SITEEVENT_GETPACLET = 1;
    
    public PacletSiteEvent(PacletSite ps, int eventType) {
        this.ps = ps;
        this.type = eventType;
    }
    
    public PacletSite getPacletSite() {
        return ps;
    }
    
    public int getEventType() {return type;}
    
}
