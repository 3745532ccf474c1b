package com.fenvetra.paclet.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class runs a task on a low-priority thread.
 */
public class LowPriorityThread {

	/**
	 * Counter for thread names; the first thread is named "PM LowPriorityThread 1".
	 */
	private static final AtomicInteger threadID = new AtomicInteger(1);

	/**
	 * Creates a new thread for the Runnable, attempts to set it to low priority,
	 * sets the thread name to "PM LowPriorityThread &lt;thread_id&gt;" (without
	 * quotes) and starts the thread immediately.
	 * 
	 * @param r the Runnable

	 * @return the newly created, running Thread
	 */
	public static Thread invoke(Runnable r) {
		// An increment of -1 gives priority 4, one step below normal priority 5.
		return invoke(r, -1, 0);
	}

	/**
	 * Creates a new thread for the Runnable, sets its priority to the normal
	 * priority plus priorityIncrement, sets the thread name to
	 * "PM LowPriorityThread &lt;thread_id&gt;" (without quotes) and starts the
	 * thread immediately.
	 * 
	 * @param r the Runnable
	 * 
	 * @param priorityIncrement the priority increment
	 * 
	 * @return the newly created, running Thread
	 */
	public static Thread invoke(Runnable r, int priorityIncrement) {
		return invoke(r, priorityIncrement, 0);
	}

	/**
	 * Creates a new thread for the Runnable, sets its priority to the normal
	 * priority plus priorityIncrement, sets the thread name to
	 * "PM LowPriorityThread &lt;thread_id&gt;" (without quotes) and starts the
	 * thread after delayMillis milliseconds (immediately if delayMillis is 0).
	 * 
	 * @param r the Runnable
	 * 
	 * @param priorityIncrement the priority increment
	 * 
	 * @param delayMillis the number of milliseconds to wait before starting
	 * 
	 * @return the newly created Thread
	 */
	public static Thread invoke(final Runnable r, int priorityIncrement, final int delayMillis) {
		final Thread t = new Thread(r);
		// The sum must stay within 1..10, or setPriority throws IllegalArgumentException.
		t.setPriority(Thread.NORM_PRIORITY+priorityIncrement);
		// Daemon threads never keep the JVM alive, whether their task is still waiting or running.
		t.setDaemon(true);
		t.setName("PM LowPriorityThread " + threadID.getAndIncrement());
		
		if (delayMillis == 0) {
			t.start();
		}
		else {
			// A separate daemon thread waits out the delay so the caller returns at once. If that
			// thread is interrupted, t is never started.
			Thread delayThread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delayMillis);
						t.start();
					}
					catch (InterruptedException e) {
					}
				}
			});
			delayThread.setDaemon(true);
			delayThread.start();
		}
		// When delayMillis is nonzero, the returned thread has not started yet.
		return t;
	}
	
	private LowPriorityThread() {
	}

}
