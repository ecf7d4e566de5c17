// Stands in for the platform's JMX connector that also forwards the MBean's notifications across reconnects.
package com.briberia.commons.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

public class NotificationEmitterMBeanConnector<T> extends MBeanConnector<T> {
  private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();
  private final List<LostNotification> lostListeners = new CopyOnWriteArrayList<LostNotification>();
  private boolean foundBefore;

  public NotificationEmitterMBeanConnector(String host, String port, String objectName, Class<T> iface) {
    super(host, port, objectName, iface);
  }

  public NotificationEmitterMBeanConnector(JMXServiceURL url, String objectName, Class<T> iface) {
    super(url, objectName, iface);
  }

  public void addNotificationListener(NotificationListener listener) {
    listeners.add(listener);
  }

  public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
    if (!listeners.remove(listener)) {
      throw new ListenerNotFoundException("Not a listener: " + listener);
    }
  }

  public void addLostListener(LostNotification listener) {
    lostListeners.add(listener);
  }

  public void removeLostListener(LostNotification listener) {
    lostListeners.remove(listener);
  }

  @Override
  protected void found(MBeanServerConnection connection, ObjectName name) throws Exception {
    connection.addNotificationListener(name, this::forward, null, null);
    if (foundBefore) {
      // Notifications sent while the connection was down are lost.
      for (LostNotification listener : lostListeners) {
        listener.lostNotification();
      }
    }
    foundBefore = true;
  }

  private void forward(Notification notification, Object handback) {
    for (NotificationListener listener : listeners) {
      listener.handleNotification(notification, handback);
    }
  }
}
