// Stands in for the platform's model of a slot: its name, the cardware it takes and the offset of its card's probes.
package com.briberia.monako.sam;

public class Slot {
  private final String name;
  private final String cardwareId;
  private final Integer cardOffset;

  public Slot(String name, String cardwareId, Integer cardOffset) {
    this.name = name;
    this.cardwareId = cardwareId;
    this.cardOffset = cardOffset;
  }

  public String getName() {
    return name;
  }

  public String getCardwareId() {
    return cardwareId;
  }

  public Integer getCardOffset() {
    return cardOffset;
  }
}
