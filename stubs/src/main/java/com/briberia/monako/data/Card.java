// Stands in for the platform's card: its model id and its live properties at "<card URI>#<name>".
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.entity.AbstractData;

public class Card extends AbstractData {
  private static final long serialVersionUID = 1L;

  public Card(String uri, String cardId, Slot slot) {
    super(URITreeNode.create(uri), cardId, DataClassEnum.CARD, slot);
  }

  /** The current value of the property, or null. */
  public Data getProperty(String name) {
    try {
      return DAQManager.getDAQFactory().getDAQBridge().getCurrentData(URITreeNode.create(getURI() + "#" + name));
    } catch (Exception e) {
      return null;
    }
  }
}
