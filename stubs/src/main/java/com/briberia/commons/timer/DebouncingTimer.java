// Stands in for the platform's debouncing timer: the task runs once, the delay after the last delayExecution().
package com.briberia.commons.timer;

import java.util.Timer;
import java.util.TimerTask;

public class DebouncingTimer {
  private static final Timer TIMER = new Timer("DebouncingTimer", true);

  private final TimerTask task;
  private final long delay;
  private TimerTask pending;

  public DebouncingTimer(TimerTask task, long delay) {
    this.task = task;
    this.delay = delay;
  }

  /** (Re)arms the timer; a java.util.Timer runs a TimerTask once only, so each firing gets a fresh wrapper. */
  public synchronized void delayExecution() {
    if (pending != null) {
      pending.cancel();
    }
    pending = new TimerTask() {
      public void run() {
        task.run();
      }
    };
    TIMER.schedule(pending, delay);
  }

  public synchronized void cancel() {
    if (pending != null) {
      pending.cancel();
      pending = null;
    }
  }
}
