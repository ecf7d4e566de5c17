// Stands in for the alarm server's proxy: serves the alarm server (GSMServer) of this program as an MBean.
package com.briberia.adapter.gsmplugin.jmx;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import java.net.URI;

public class GSMProxy implements GSMProxyMBean {
  private static GSMProxy instance;

  public static synchronized GSMProxy getInstance() {
    if (instance == null) {
      instance = new GSMProxy();
    }
    return instance;
  }

  /** Registers the MBean on the platform MBean server (the start serves it over JMX on 8084). */
  public void start() throws Exception {
    MBeanUtils.registerMBean(this, MBEAN_NAME, GSMProxyMBean.class);
  }

  public void stop() throws Exception {
    MBeanUtils.unregisterMBean(MBEAN_NAME);
  }

  public Alarm getAlarm(URI uri) {
    return GSMServer.getInstance().getAlarm(uri.toString());
  }
}
