// Stands in for the platform's JMX client: one connection a server URL, kept while it lives, and proxies of the MBeans there.
package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public final class JmxConnectionManager {
  private static final JmxConnectionManager instance = new JmxConnectionManager();

  private final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

  private JmxConnectionManager() {
  }

  public static JmxConnectionManager getInstance() {
    return instance;
  }

  /**
   * A proxy of the MBean registered under the name at the server; the timeout (ms, 0 for none)
   * bounds the connection. No server or no such MBean: ServiceException.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized Object getMBeanProxy(String url, String name, Class iface, int timeout)
      throws ServiceException {
    try {
      MBeanServerConnection connection = connection(url, timeout);
      ObjectName objectName = new ObjectName(name);
      if (!connection.isRegistered(objectName)) {
        throw new ServiceException("No " + name + " at " + url);
      }
      return JMX.newMBeanProxy(connection, objectName, iface);
    } catch (ServiceException e) {
      throw e;
    } catch (Exception e) {
      throw new ServiceException("Cannot reach " + name + " at " + url, e);
    }
  }

  /** The same, for the server's JMX URL. */
  @SuppressWarnings("rawtypes")
  public Object getMBeanProxy(JMXServiceURL url, String name, Class iface, int timeout) throws ServiceException {
    return getMBeanProxy(url.toString(), name, iface, timeout);
  }

  private MBeanServerConnection connection(String url, int timeout) throws Exception {
    JMXConnector connector = connectors.get(url);
    if (connector != null) {
      try {
        connector.getConnectionId();
        return connector.getMBeanServerConnection();
      } catch (IOException lost) {
        connectors.remove(url);
      }
    }
    JMXServiceURL serviceUrl = new JMXServiceURL(url);
    FutureTask<JMXConnector> connecting = new FutureTask<JMXConnector>(() -> JMXConnectorFactory.connect(serviceUrl));
    if (timeout > 0) {
      new Thread(connecting, "JMX connection to " + url).start();
      connector = connecting.get(timeout, TimeUnit.MILLISECONDS);
    } else {
      connecting.run();
      connector = connecting.get();
    }
    connectors.put(url, connector);
    return connector.getMBeanServerConnection();
  }
}
