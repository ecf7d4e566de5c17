// Stands in for the platform's router manager: the logical routers of the system by name.
package com.briberia.icontrol.routers.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.briberia.icontrol.routers.common.LogicalRouter;

public class RouterManager {
  private static final RouterManager instance = new RouterManager();

  private final Map<String, LogicalRouter> logicalRouters = new ConcurrentHashMap<String, LogicalRouter>();

  public static RouterManager getInstance() {
    return instance;
  }

  /** The logical router of that name, or null. */
  public LogicalRouter getLogicalRouter(String name) {
    return name == null ? null : logicalRouters.get(name);
  }

  public void addLogicalRouter(LogicalRouter router) {
    logicalRouters.put(router.getRouterName(), router);
  }

  public List<String> getLogicalRouterNames() {
    return new ArrayList<String>(logicalRouters.keySet());
  }
}
