// Stands in for the platform's entity whose properties the card's probes measure: at "<card URI>/<id>" (a part of an entity: "<entity URI>/<id>"), properties at "<entity URI>#<name>".
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;

public class ProbingData extends AbstractData implements EntityData {
  private static final long serialVersionUID = 1L;

  private final int signalNumber;
  private final int hardSlotId;

  public ProbingData(Data parent, String id, DataClassEnum dataClass, int signalNumber, int hardSlotId) {
    super(URITreeNode.create(parent.getURI() + "/" + id), id, dataClass, parent);
    this.signalNumber = signalNumber;
    this.hardSlotId = hardSlotId;
  }

  public int getSignalNumber() {
    return signalNumber;
  }

  public int getHardSlotId() {
    return hardSlotId;
  }

  @Deprecated
  public Data getEntityPropertyData(String propertyId) {
    try {
      return DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(getURI() + "#" + propertyId));
    } catch (Exception e) {
      return null;
    }
  }

  /** The parts of the entity: none but a video's format. */
  public EntityData[] getSubEntityDataArray() {
    return new EntityData[0];
  }

  @Override
  public boolean isEntity() {
    return true;
  }
}
