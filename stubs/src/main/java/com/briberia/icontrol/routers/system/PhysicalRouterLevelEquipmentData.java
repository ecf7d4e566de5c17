// Stands in for the platform's router library: the system-graph data of one level of a physical router.
package com.briberia.icontrol.routers.system;

import com.briberia.icontrol.system.config.EquipmentData;

public class PhysicalRouterLevelEquipmentData extends EquipmentData {
  private static final long serialVersionUID = 1L;
  public static final String TYPE = "PhysicalRouterLevel";

  public PhysicalRouterLevelEquipmentData(String host, int levelId, int inputs, int outputs) {
    super(getEquipmentUUID(host, levelId), TYPE);
    setProperty("inputs", inputs);
    setProperty("outputs", outputs);
  }

  public static String getEquipmentUUID(String host, int levelId) {
    return "PhysicalRouterLevel." + host + "." + levelId;
  }
}
