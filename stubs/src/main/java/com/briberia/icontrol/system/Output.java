// Stands in for the platform's system graph: an output port of an equipment.
package com.briberia.icontrol.system;

public interface Output {
  String getID();

  Equipment getEquipment();

  /** The number in the output's ID (OUT.3 is 3), -1 for none. */
  int getOutputNo();

  String getFriendlyName();
}
