package com.fenvetra.paclet.client;

/**
 * Callback run by Scheduler. Returning false ends the scheduler thread.
 */
public interface ScheduledAction {

  /**
   * Perform the scheduled action.
   * 
   * @return <code>true</code> if the scheduler should stay alive, else
   *         <code>false</code> to cancel it
   */
  public boolean doAction();
}
