// Stands in for the platform's physical configuration of the frame: the card ID in each hard slot.
package com.briberia.monako.sam.hat.spi;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class EquipmentPhysicalConfiguration {
  private final Map<Integer, String> cards;

  public EquipmentPhysicalConfiguration(Map<Integer, String> cards) {
    this.cards = Collections.unmodifiableMap(new TreeMap<Integer, String>(cards));
  }

  /** Card ID by hard slot ID, for the slots that hold a card. */
  public Map<Integer, String> getCards() {
    return cards;
  }
}
