// Stands in for the platform's timed queue: each period, the items queued are sorted, the last of equal ones kept, and handed to every sink.
package com.briberia.commons.util.queue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimerTickQueue implements TickQueue {
  private static final Log log = LogFactory.getLog(TimerTickQueue.class);

  private final Comparator comparator;
  private final long period;
  private final List<TickQueueDataSink> sinks = new CopyOnWriteArrayList<TickQueueDataSink>();
  private List<Object> items = new ArrayList<Object>();
  private Timer timer;

  public TimerTickQueue(Comparator comparator, long period) {
    this.comparator = comparator;
    this.period = period;
  }

  public synchronized void add(Object item) {
    items.add(item);
  }

  public void addDataSink(TickQueueDataSink sink) {
    sinks.add(sink);
  }

  public synchronized void start() {
    if (timer == null) {
      timer = new Timer("TimerTickQueue", true);
      timer.schedule(new TimerTask() {
        public void run() {
          tick();
        }
      }, period, period);
    }
  }

  /** Stops the ticks; what is still queued is handed on once more. */
  public void stop() {
    synchronized (this) {
      if (timer == null) {
        return;
      }
      timer.cancel();
      timer = null;
    }
    tick();
  }

  @SuppressWarnings("unchecked")
  private void tick() {
    List<Object> taken;
    synchronized (this) {
      if (items.isEmpty()) {
        return;
      }
      taken = items;
      items = new ArrayList<Object>();
    }
    // Items that compare equal are one setting: the last one queued takes the place of the others.
    TreeSet<Object> merged = new TreeSet<Object>(comparator);
    for (Object item : taken) {
      merged.remove(item);
      merged.add(item);
    }
    List<Object> sorted = new ArrayList<Object>(merged);
    for (TickQueueDataSink sink : sinks) {
      try {
        sink.unqueue(sorted);
      } catch (RuntimeException e) {
        log.error("Tick queue sink failed", e);
      }
    }
  }
}
