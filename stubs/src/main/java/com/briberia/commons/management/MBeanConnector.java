// Stands in for the platform's JMX connector: a background client that finds an MBean, proxies it and reconnects.
package com.briberia.commons.management;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MBeanConnector<T> {
  private static final Log log = LogFactory.getLog(MBeanConnector.class);
  /** Pause between two looks for the MBean, in ms. */
  static final long POLL_PERIOD = 500;

  private final JMXServiceURL url;
  private final String objectName;
  private final Class<T> iface;
  private final List<MBeanConnectorListener<T>> listeners = new CopyOnWriteArrayList<MBeanConnectorListener<T>>();
  private volatile T mbean;
  /** Set when the server tells that the MBean found was unregistered, even if one of that name is back since. */
  private volatile boolean unregistered;
  private volatile boolean running;
  private Thread thread;
  private JMXConnector connector;

  public MBeanConnector(String host, String port, String objectName, Class<T> iface) {
    this(MBeanUtils.getURL(host, port), objectName, iface);
  }

  public MBeanConnector(JMXServiceURL url, String objectName, Class<T> iface) {
    this.url = url;
    this.objectName = objectName;
    this.iface = iface;
  }

  public synchronized void start() {
    if (running) {
      return;
    }
    running = true;
    thread = new Thread(this::run, "MBeanConnector " + objectName);
    thread.start();
  }

  public synchronized void abort() {
    running = false;
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
    lost();
  }

  /** The proxy of the MBean, or null until it is found. */
  public T getMBean() {
    return mbean;
  }

  public void addMBeanConnectorListener(MBeanConnectorListener<T> listener) {
    listeners.add(listener);
    T found = mbean;
    if (found != null) {
      listener.mbeanFound(found);
    }
  }

  public void removeMBeanConnectorListener(MBeanConnectorListener<T> listener) {
    listeners.remove(listener);
  }

  /** Called once the MBean is found on the connection and published, before the listeners. */
  protected void found(MBeanServerConnection connection, ObjectName name) throws Exception {
  }

  /** Called once the MBean or the connection is lost. */
  protected void lostConnection() {
  }

  private void run() {
    while (running) {
      try {
        if (mbean == null) {
          connect();
        } else if (unregistered || !connector.getMBeanServerConnection().isRegistered(new ObjectName(objectName))) {
          lost();
        }
      } catch (Exception e) {
        if (mbean != null) {
          log.info("Lost " + objectName + " at " + url + ": " + e);
        }
        lost();
      }
      try {
        Thread.sleep(POLL_PERIOD);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void connect() throws Exception {
    if (connector == null) {
      connector = JMXConnectorFactory.connect(url);
    }
    MBeanServerConnection connection = connector.getMBeanServerConnection();
    ObjectName name = new ObjectName(objectName);
    if (!connection.isRegistered(name)) {
      return;
    }
    boolean emitter = connection.isInstanceOf(name, "javax.management.NotificationBroadcaster");
    T proxy = JMX.newMBeanProxy(connection, name, iface, emitter);
    unregistered = false;
    MBeanServerNotificationFilter filter = new MBeanServerNotificationFilter();
    filter.disableType(MBeanServerNotification.REGISTRATION_NOTIFICATION);
    filter.disableAllObjectNames();
    filter.enableObjectName(name);
    connection.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, (notification, handback) -> unregistered = true, filter, null);
    mbean = proxy;
    found(connection, name);
    log.info("Found " + objectName + " at " + url);
    for (MBeanConnectorListener<T> listener : listeners) {
      listener.mbeanFound(proxy);
    }
  }

  private synchronized void lost() {
    boolean wasFound = mbean != null;
    mbean = null;
    if (connector != null) {
      try {
        connector.close();
      } catch (IOException e) {
        // closing anyway
      }
      connector = null;
    }
    if (wasFound) {
      lostConnection();
      for (MBeanConnectorListener<T> listener : listeners) {
        listener.mbeanLost();
      }
    }
  }
}
