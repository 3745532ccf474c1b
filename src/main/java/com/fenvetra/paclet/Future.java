/*
 * Runs a Runnable on its own thread at a priority offset from the inherited one, and keeps any
 * Throwable the Runnable throws for getException.
 */
package com.fenvetra.paclet;

public class Future extends Thread {
    
    
    
    /*
     *  Factory methods and constructor
     */
    public static Future invoke(Runnable runner) { return invoke(runner,-1); }
    public static Future invoke(Runnable runner, int priorityIncrement) {
	Future f = new Future(runner, priorityIncrement);
	f.start();
	return f;
    }
    
    public Future(Runnable runner, int priorityIncrement) {
	super(runner);
	// setPriority rejects values outside 1 to 10, so an increment of -1 on a priority-1 thread
	// throws IllegalArgumentException here.
	setPriority(getPriority()+priorityIncrement);
    }
    

    
    
    /*
     * Get Exceptions thrown by Runnable
     */
    private Throwable t;
    public void run() {
	try { super.run(); } catch (Throwable t) { this.t = t; }
    }
    
    public void waitForFinish() { }
    
    public boolean isFinished() { return false; }
    
    public Throwable getException() { return t; }
    
    
    
}
