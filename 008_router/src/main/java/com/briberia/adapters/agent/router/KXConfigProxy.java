/*
 * Proxy built around a ConfigProxy_RI backend; all behaviour comes from ConfigProxy, and
 * KXConfigProxyJini is added as an extra implemented type.
 */
package com.briberia.adapters.agent.router;

import com.briberia.icontrol.routers.configurator.proxy.ConfigProxy;
import com.briberia.icontrol.routers.configurator.proxy.ConfigProxy_RI;

public class KXConfigProxy extends ConfigProxy implements KXConfigProxyJini  {

  private static final long serialVersionUID = 9117831898029473651L;

  public KXConfigProxy(ConfigProxy_RI aBackend) {
    super(aBackend);
  }
}
