// Stands in for the alarm server's proxy: serves the alarm server (GSMServer) of this program as an MBean.
package com.briberia.adapter.gsmplugin.jmx;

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

  /** Nothing to start: the program's start registers it under MBEAN_NAME and serves it over JMX. */
  public void start() throws Exception {
  }

  public void stop() throws Exception {
  }

  public Alarm getAlarm(URI uri) {
    return GSMServer.getInstance().getAlarm(uri.toString());
  }
}
