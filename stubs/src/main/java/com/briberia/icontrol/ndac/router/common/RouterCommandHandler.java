// Stands in for the platform's router control protocols: what the protocol servers ask the logical routers through.
package com.briberia.icontrol.ndac.router.common;

import com.briberia.icontrol.routers.common.LogicalRouter;

public interface RouterCommandHandler {
  /** The logical router of the matrix (router) ID, null when none. */
  LogicalRouter getLogicalRouter(int matrixID);

  void dispose();
}
