// Stands in for the platform's GSM: told of the routers found, lost and in error.
package com.briberia.icontrol.gsm.common;

public interface RouterDiscoveryListener {
  void routerAdded(RouterInterface router);

  void routerRemoved(RouterInterface router);

  void routerError(RouterInterface router);
}
