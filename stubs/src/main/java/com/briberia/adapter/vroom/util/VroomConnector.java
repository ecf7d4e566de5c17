// Stands in for the display server's connector: proxies of its managers over JMX at the display server's URL.
package com.briberia.adapter.vroom.util;

import com.briberia.adapter.vroom.server.mbeans.ChannelManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;

public final class VroomConnector {
  /** The display server's JMX URL (conf/system.properties); else this machine's port 8086. */
  public static final String URL_PROPERTY = "com.briberia.adapters.vroom.jmxurl";
  /** Bounds the wait for the JMX connection, in ms. */
  static final int CONNECT_TIMEOUT = 5000;

  private static final VroomConnector instance = new VroomConnector();

  private VroomConnector() {
  }

  public static VroomConnector getInstance() {
    return instance;
  }

  public RoomsManagerMBean getRoomsManager() throws ServiceException {
    return (RoomsManagerMBean) proxy(RoomsManagerMBean.MBEAN_NAME, RoomsManagerMBean.class);
  }

  public LayoutManagerMBean getLayoutManager() throws ServiceException {
    return (LayoutManagerMBean) proxy(LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
  }

  public ChannelManagerMBean getChannelManager() throws ServiceException {
    return (ChannelManagerMBean) proxy(ChannelManagerMBean.MBEAN_NAME, ChannelManagerMBean.class);
  }

  private static Object proxy(String name, Class<?> iface) throws ServiceException {
    String url = System.getProperty(URL_PROPERTY, "service:jmx:rmi:///jndi/rmi://"
        + NativeInfo.getFrameIPAddress() + ":8086/jmxrmi");
    return JmxConnectionManager.getInstance().getMBeanProxy(url, name, iface, CONNECT_TIMEOUT);
  }
}
