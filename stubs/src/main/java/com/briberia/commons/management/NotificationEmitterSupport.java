// Stands in for the platform's notification emitter base class.
package com.briberia.commons.management;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

public class NotificationEmitterSupport extends NotificationBroadcasterSupport {
  private final java.util.List<NotificationListener> listeners =
      new java.util.concurrent.CopyOnWriteArrayList<NotificationListener>();

  @Override
  public void addNotificationListener(NotificationListener listener, javax.management.NotificationFilter filter,
      Object handback) {
    super.addNotificationListener(listener, filter, handback);
    listeners.add(listener);
  }

  /** Removes every listener. */
  public void clearListenerList() {
    for (NotificationListener listener : listeners) {
      try {
        removeNotificationListener(listener);
      } catch (ListenerNotFoundException e) {
        // already gone
      }
    }
    listeners.clear();
  }
}
