// Stands in for the platform's entity whose properties the card's probes measure: at "<card URI>/<id>", properties at "<entity URI>#<name>".
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;

public class ProbingData extends AbstractData implements EntityData {
  private static final long serialVersionUID = 1L;

  private final int signalNumber;
  private final int hardSlotId;

  public ProbingData(Card card, String id, DataClassEnum dataClass, int signalNumber, int hardSlotId) {
    super(URITreeNode.create(card.getURI() + "/" + id), id, dataClass, card);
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

  /** The parts of the entity: none in this equipment. */
  public EntityData[] getSubEntityDataArray() {
    return new EntityData[0];
  }

  @Override
  public boolean isEntity() {
    return true;
  }
}
