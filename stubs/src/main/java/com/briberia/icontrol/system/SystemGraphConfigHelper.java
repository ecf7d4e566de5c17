// Stands in for the platform's system graph: the graph of a router configuration that has none of its own.
package com.briberia.icontrol.system;

import com.briberia.icontrol.routers.configurator.PhysicalLevelData;
import com.briberia.icontrol.routers.configurator.PhysicalRouterData;
import com.briberia.icontrol.routers.configurator.RouterManagerData;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.config.SystemGraphData;

public final class SystemGraphConfigHelper {
  private SystemGraphConfigHelper() {
  }

  /** One equipment for each level of each physical router. */
  public static SystemGraphData createSystemGraphData(RouterManagerData config) {
    SystemGraphData data = new SystemGraphData();
    for (PhysicalRouterData router : config.getPhysicalRouters()) {
      for (PhysicalLevelData level : router.getLevels()) {
        data.getEquipment().add(new PhysicalRouterLevelEquipmentData("local", level.getLevelId(), level.getInputs(),
            level.getOutputs()));
      }
    }
    return data;
  }
}
