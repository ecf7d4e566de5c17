// Stands in for the platform's router control protocols: serves the logical routers of this machine's router manager.
package com.briberia.icontrol.ndac.router.server;

import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.routers.common.service.LogicalRouterImpl;
import com.briberia.icontrol.routers.common.service.RouterManager;

public class LocalRouterCommandHandler extends AbstractRouterCommandHandler {
  /** The router whose router ID is the matrix ID. */
  public LogicalRouter getLogicalRouter(int matrixID) {
    for (LogicalRouterImpl router : RouterManager.getInstance().getLogicalRouters()) {
      if (router.getRouterId() == matrixID) {
        return router;
      }
    }
    return null;
  }
}
