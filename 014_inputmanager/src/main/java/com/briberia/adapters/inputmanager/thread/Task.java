/*
 * Runs the subclass's run() on its own thread, named by getName(), with the thread field, guarded
 * by this object's monitor, marking the current worker; stop() clears it and wakes waiters, so a
 * run() loop checking shouldRun() ends.
 */
package com.briberia.adapters.inputmanager.thread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Task implements Runnable {
  private Thread thread = null;
  private Log log;

  public void stop() {
    synchronized (this) {
      thread = null;
      notifyAll();
    }
  }

  public synchronized void start() {
    // A second start() does nothing while a thread is recorded, even one that has finished
    // running.
    if (thread == null) {
      thread = new Thread(this);
      thread.setName(getName());
      thread.start();
    }
  }

  public String getName() {
    return getClass().getSimpleName();
  }

  public void taskStarted() {
    getLog().debug("Started.");
  }

  public void taskStopped() {
    getLog().debug("Stopped.");
    synchronized (this) {
      // Clears the field only for its own thread, so a newer thread started after stop() stays
      // recorded.
      if (thread == Thread.currentThread()) thread = null;
    }
  }

  public synchronized boolean shouldRun() {
    return Thread.currentThread() == thread;
  }

  public Log getLog() {
    if (log == null) {
      log = LogFactory.getLog(getClass());
    }
    return log;
  }
  public synchronized boolean isRunning() {
    return ((thread==null)?false:thread.isAlive());
  }
}
