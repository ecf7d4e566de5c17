// Stands in for the alarm server's proxy MBean: the current alarm of a URI.
package com.briberia.adapter.gsmplugin.jmx;

import com.briberia.icontrol.gsm.common.Alarm;

import java.net.URI;

public interface GSMProxyMBean {
  String MBEAN_NAME = "com.briberia.adapter.gsmplugin:type=GSMProxy";

  /** The current alarm of the URI, or null. */
  Alarm getAlarm(URI uri);
}
