// Stands in for the platform's system graph: an input port of an equipment.
package com.briberia.icontrol.system;

public interface Input {
  String getID();

  Equipment getEquipment();

  String getFriendlyName();
}
