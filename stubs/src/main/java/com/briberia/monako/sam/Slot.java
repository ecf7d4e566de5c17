// Stands in for the platform's model of a slot: its name, the cardware it takes, the offset of its card's probes, and
// its logical and hard ids.
package com.briberia.monako.sam;

import java.io.Serializable;

public class Slot implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String cardwareId;
  private final Integer cardOffset;
  private final int logicalId;
  private final int hardId;

  public Slot(String name, String cardwareId, Integer cardOffset, int logicalId, int hardId) {
    this.name = name;
    this.cardwareId = cardwareId;
    this.cardOffset = cardOffset;
    this.logicalId = logicalId;
    this.hardId = hardId;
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

  public int getLogicalId() {
    return logicalId;
  }

  public int getHardId() {
    return hardId;
  }
}
