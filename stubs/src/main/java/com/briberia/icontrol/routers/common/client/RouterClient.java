// Stands in for the platform's router library: the client side of a router found on the network.
package com.briberia.icontrol.routers.common.client;

import java.beans.PropertyChangeSupport;

import com.briberia.icontrol.routers.common.LogicalRouter;

public interface RouterClient {
  void init();

  void stop();

  /** The router, or null until it is found. */
  LogicalRouter getRouter();

  String getRouterName();

  /** Fires "<routerName>ROUTER_CLIENT_<event>" property changes. */
  PropertyChangeSupport getPropertyHandler();
}
