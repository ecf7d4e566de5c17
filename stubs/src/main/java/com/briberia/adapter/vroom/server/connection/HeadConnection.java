// Stands in for the display server's connection to a head (display) and its proxy.
package com.briberia.adapter.vroom.server.connection;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;

public class HeadConnection {
  private final HeadProxyMBean proxy;

  public HeadConnection(HeadProxyMBean proxy) {
    this.proxy = proxy;
  }

  public HeadProxyMBean getHeadProxyMBean() {
    return proxy;
  }
}
