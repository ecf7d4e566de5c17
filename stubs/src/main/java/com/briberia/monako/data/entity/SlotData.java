// Stands in for the platform's slot entity (the DAQ's Slot is one).
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;

public interface SlotData extends Data {
  int getLogicalId();
}
