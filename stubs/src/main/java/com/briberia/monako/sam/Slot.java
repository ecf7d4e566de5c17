// Stands in for the platform's system abstract model slot: a slot with a card, its cardware (card family) and its ids.
package com.briberia.monako.sam;

import java.io.Serializable;

public class Slot implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String cardwareId;
  private final int logicalId;
  private final int hardId;

  public Slot(String cardwareId, int logicalId, int hardId) {
    this.cardwareId = cardwareId;
    this.logicalId = logicalId;
    this.hardId = hardId;
  }

  public String getCardwareId() {
    return cardwareId;
  }

  public int getLogicalId() {
    return logicalId;
  }

  public int getHardId() {
    return hardId;
  }
}
