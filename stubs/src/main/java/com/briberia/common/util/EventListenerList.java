// Stands in for the platform's listener list: tells each listener of a given type, in order.
package com.briberia.common.util;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventListenerList {
  private static final Log log = LogFactory.getLog(EventListenerList.class);

  public interface Callback {
    void invoke(EventListener listener);
  }

  private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

  public void add(EventListener listener) {
    listeners.add(listener);
  }

  public void remove(EventListener listener) {
    listeners.remove(listener);
  }

  /** Calls back each listener that is of the type; one that fails is logged and the others are still told. */
  public void fireEvent(Class<?> listenerType, Callback callback) {
    for (EventListener listener : listeners) {
      if (listenerType.isInstance(listener)) {
        try {
          callback.invoke(listener);
        } catch (RuntimeException e) {
          log.error("Listener " + listener + " failed", e);
        }
      }
    }
  }
}
