// Stands in for the platform's system graph: makes equipment through the factory named by a system property, then its own.
package com.briberia.icontrol.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipment;
import com.briberia.icontrol.routers.system.PhysicalRouterLevelEquipmentData;
import com.briberia.icontrol.system.config.EquipmentData;

public final class EquipmentFactoryManager {
  public static final String FACTORY_PROPERTY = "com.briberia.icontrol.system.EquipmentFactoryManager.factoryImpl";
  private static final Log log = LogFactory.getLog(EquipmentFactoryManager.class);

  private EquipmentFactoryManager() {
  }

  /** The equipment of the data, or null when no factory makes its kind. */
  public static Equipment createEquipment(EquipmentData data) {
    String factory = System.getProperty(FACTORY_PROPERTY);
    if (factory != null) {
      try {
        Equipment made = ((EquipmentFactory) Class.forName(factory).getDeclaredConstructor().newInstance())
            .createEquipment(data);
        if (made != null) {
          return made;
        }
      } catch (Exception e) {
        log.error("Equipment factory " + factory + " failed on " + data.getUUID(), e);
      }
    }
    if (PhysicalRouterLevelEquipmentData.TYPE.equals(data.getType())) {
      return new PhysicalRouterLevelEquipment(data);
    }
    return null;
  }
}
