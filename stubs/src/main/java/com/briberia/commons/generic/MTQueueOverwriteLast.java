// Stands in for the platform's thread-safe queue where a new "overwrite" item replaces one still waiting.
package com.briberia.commons.generic;

import java.util.LinkedList;

public class MTQueueOverwriteLast {
  private final LinkedList<Object> items = new LinkedList<Object>();
  /** The overwrite item still waiting, or null. */
  private Object overwrite;
  private boolean closed;

  /** Thrown by get() once the queue is closed. */
  public static class Closed extends Exception {
    private static final long serialVersionUID = 1L;
  }

  public synchronized void send(Object item) {
    items.add(item);
    notifyAll();
  }

  /** Queues the item in place of the overwrite item still waiting, if any. */
  public synchronized void sendOverwrite(Object item) {
    int waiting = overwrite == null ? -1 : items.indexOf(overwrite);
    if (waiting < 0) {
      items.add(item);
    } else {
      items.set(waiting, item);
    }
    overwrite = item;
    notifyAll();
  }

  /** The next item, waiting for one. */
  public synchronized Object get() throws InterruptedException, Closed {
    while (items.isEmpty() && !closed) {
      wait();
    }
    if (closed) {
      throw new Closed();
    }
    Object item = items.removeFirst();
    if (item == overwrite) {
      overwrite = null;
    }
    return item;
  }

  public synchronized void close() {
    closed = true;
    notifyAll();
  }
}
