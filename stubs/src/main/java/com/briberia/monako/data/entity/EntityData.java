// Stands in for the platform's entity data: a signal of a card, its class, its input (signal number) and slot, its properties and parts.
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Data;
import com.briberia.monako.data.Entity;

public interface EntityData extends Entity {
  int getSignalNumber();

  int getHardSlotId();

  /** The current value of the entity's property, or null. */
  @Deprecated
  Data getEntityPropertyData(String propertyId);

  EntityData[] getSubEntityDataArray();
}
