// Stands in for the platform's card: its model id, its heads, model and entities from the equipment, its live properties at "<card URI>#<name>".
package com.briberia.monako.data;

import java.util.ArrayList;
import java.util.List;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.entity.AbstractData;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.data.entity.VideoData;
import com.briberia.monako.data.types.VideoFormats;

public class Card extends AbstractData {
  private static final long serialVersionUID = 1L;

  private transient EntityData[] entities;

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

  /**
   * Its entities (equipment settings): a router card's crosspoints (card.ID.xpoint=true, at XPoint.uriOf, none
   * reported yet), then its videos 1..card.ID.videos, each received in the format card.ID.format (a VideoFormats name).
   */
  public synchronized EntityData[] getEntityDataArray() {
    if (entities == null) {
      List<EntityData> all = new ArrayList<EntityData>();
      if (Boolean.parseBoolean(setting("xpoint", "false"))) {
        all.add(new XPoint(this, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE));
      }
      VideoFormats format = VideoFormats.valueOf(setting("format", VideoFormats.UNKNOWN.name()));
      for (int n = 1; n <= Integer.parseInt(setting("videos", "0")); n++) {
        all.add(new VideoData(this, n, format));
      }
      entities = all.toArray(new EntityData[0]);
    }
    return entities;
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
