// Stands in for the platform's system graph: makes the equipment of one or more kinds from its data.
package com.briberia.icontrol.system;

import com.briberia.icontrol.system.config.EquipmentData;

public interface EquipmentFactory {
  /** The equipment, or null when the data is of a kind this factory does not make. */
  Equipment createEquipment(EquipmentData data);
}
