// Stands in for the platform's card: its model id, its heads, model and entities from the equipment, its live properties at "<card URI>#<name>".
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.entity.CardData;
import com.briberia.monako.data.entity.EntityData;

public class Card extends AbstractData implements CardData {
  private static final long serialVersionUID = 1L;

  public Card(String uri, String cardId, Slot slot) {
    super(URITreeNode.create(uri), cardId, DataClassEnum.CARD, slot);
  }

  /** The card model id, the same as getId(). */
  public String getCardId() {
    return getId();
  }

  /** The current value of the property, or null. */
  public EntityProperty getProperty(String name) {
    try {
      Data data = DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(getURI() + "#" + name));
      return data instanceof EntityProperty ? (EntityProperty) data : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** The heads, numbered from 0 (equipment setting card.ID.heads). */
  public Head[] getHeads() {
    Head[] heads = new Head[Integer.parseInt(setting("heads", "0"))];
    for (int i = 0; i < heads.length; i++) {
      heads[i] = new Head(this, i);
    }
    return heads;
  }

  /** The card's entities (equipment setting card.ID.entities). */
  public EntityData[] getEntityDataArray() {
    try {
      return ((LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge()).getEntityDataArray(getURI());
    } catch (Exception e) {
      return new EntityData[0];
    }
  }

  /** The firmware's device model (equipment setting card.ID.model, else the card id). */
  public Object getFwDeviceModel() {
    return setting("model", getId());
  }

  private String setting(String name, String fallback) {
    try {
      String value = ((LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge()).getCardSetting(getId(), name);
      return value == null ? fallback : value;
    } catch (Exception e) {
      return fallback;
    }
  }
}
