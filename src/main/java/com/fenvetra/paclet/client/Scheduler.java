package com.fenvetra.paclet.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for scheduling actions on a background thread.
 */
public class Scheduler {
  /**
   * The first scheduler is named "PacletManager Scheduler 1".
   */
  private String name = "PacletManager Scheduler " + threadID.getAndIncrement();
  private static final AtomicInteger threadID = new AtomicInteger(1);
  Runner runner;

  /**
   * Build a Scheduler. It is initially unscheduled.
   * 
   * @param action
   *          action to perform when scheduled
   * @param intervalInMillis
   *          scheduling delay in milliseconds
   * @param priorityIncrement
   *          increment added to the normal priority of the scheduler thread
   *          while the action is performed. May be positive or negative.
   */
  public Scheduler(ScheduledAction action, long intervalInMillis,
      int priorityIncrement) {
    // The thread starts at once but stays idle until schedule() or scheduleNow().
    runner = new Runner(action, name, intervalInMillis, priorityIncrement);
  }

  public synchronized void schedule() {
    runner.schedule();
  }

  /**
   * Schedule the action to run with no delay. Useful for reacting to
   * external conditions that indicate something has changed (e.g., a file has
   * been updated)
   */
  public synchronized void scheduleNow() {
    runner.scheduleNow();
  }

  /**
   * Actually do the action, now, on the calling thread, blocking until done.
   * Any pending schedule is cleared; if the action returns false the
   * scheduler is cancelled.
   */
  public void invoke() {
    runner.invoke();
  }

  public synchronized void suspend() {
    runner.suspend();
  }

  public synchronized void resume() {
    runner.resume();
  }

  public synchronized void cancel() {
    runner.cancel();
  }

  /**
   * Cancels so the daemon thread exits once this Scheduler is collected.
   */
  protected void finalize() throws Throwable {
    super.finalize();
    runner.cancel();
  }

  /*************************************************************************
   * Runner - implements scheduling functionality.
   ************************************************************************/
  private static class Runner implements Runnable {
    private Thread thread;
    private ScheduledAction action;
    private long delay;
    private long interval;
    private boolean scheduled;
    private boolean suspended;
    private boolean cancelled;
    private long lastInvokeTime;
    private long nextInvokeTime;
    private int priorityIncrement;
    private String name;

    public Runner(ScheduledAction action, String name, long intervalInMillis,
        int priorityIncrement) {
      this.action = action;
      // delay is the scheduling delay. interval is only the wait timeout, where 0 means wait until
      // notified.
      delay = intervalInMillis;
      this.priorityIncrement = priorityIncrement;
      suspended = false;
      cancelled = false;
      lastInvokeTime = 0;
      this.name = name;
      reset();
      thread = new Thread(this);
      thread.setDaemon(true); // Don't keep JVM alive if this is the only thread
      // running
      thread.setName(name);
      thread.start();
    }

    public synchronized void schedule() {
      // A pending schedule is left alone, not pushed later.
      if (scheduled || cancelled)
        return;
      scheduled = true;
      nextInvokeTime = lastInvokeTime > 0 ? lastInvokeTime + delay : System
          .currentTimeMillis();
      // The loop is not notified when nextInvokeTime passes, so it rechecks once a second.
      interval = 1000;
      notify();
    }

    public synchronized void scheduleNow() {
      if (cancelled)
        return;
      scheduled = true;
      // Replaces any pending time.
      nextInvokeTime = System.currentTimeMillis();
      notify();
    }

    public void invoke() {
      // This does not take the runner lock, so it can overlap an action already running on the
      // scheduler thread.
      reset();
      if (!action.doAction())
        cancel();
    }

    public synchronized void suspend() {
      // An action already running is not stopped. Later runs wait for resume().
      suspended = true;
    }

    public synchronized void resume() {
      suspended = false;
      notify();
    }

    public synchronized void cancel() {
      // The loop exits at its next check. A running action still completes.
      cancelled = true;
      notify();
    }

    private synchronized void reset() {
      scheduled = false;
      // Long.MAX_VALUE keeps the loop waiting until the next schedule.
      nextInvokeTime = Long.MAX_VALUE;
      interval = 0;
    }

    public void run() {
      while (true) {
        synchronized (this) {
          while (!cancelled
              && (nextInvokeTime > System.currentTimeMillis() || suspended)) {
            try {
              wait(interval);
            } catch (InterruptedException e) {
            }
          }
          if (cancelled)
            break;
          // Clears the schedule before running, so a schedule() made during the action queues
          // exactly one more run.
          reset();
        }
        // Thread priority must stay within 1..10. With NORM_PRIORITY 5, the increment must lie in
        // -4..5 or setPriority throws.
        thread.setPriority(Thread.NORM_PRIORITY + priorityIncrement);
        if (!action.doAction())
          break; // Notify action of invocation
        thread.setPriority(Thread.NORM_PRIORITY);
      }
    }

  }
}
