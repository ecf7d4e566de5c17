// Stands in for the platform's JMX helpers: registers MBeans on the platform MBean server.
package com.briberia.commons.management;

import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.remote.JMXServiceURL;

public final class MBeanUtils {
  private MBeanUtils() {
  }

  public static MBeanServer getMBeanServer() {
    return ManagementFactory.getPlatformMBeanServer();
  }

  /** The JMX URL that the start serves at host:port; a host or port that makes no URL is an IllegalArgumentException. */
  public static JMXServiceURL getURL(String host, String port) {
    try {
      return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Registers the object under the name for the interface; an existing registration is replaced. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void registerMBean(Object mbean, String name, Class iface) throws MalformedObjectNameException,
      InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
    ObjectName objectName = new ObjectName(name);
    try {
      getMBeanServer().unregisterMBean(objectName);
    } catch (InstanceNotFoundException e) {
      // none to replace
    }
    Object wrapped = mbean instanceof NotificationEmitter
        ? new StandardEmitterMBean(mbean, iface, (NotificationEmitter) mbean)
        : new StandardMBean(mbean, iface);
    getMBeanServer().registerMBean(wrapped, objectName);
  }

  public static void unregisterMBean(String name) throws Exception {
    getMBeanServer().unregisterMBean(new ObjectName(name));
  }

  public static boolean isRegistered(String name) throws Exception {
    return getMBeanServer().isRegistered(new ObjectName(name));
  }
}
