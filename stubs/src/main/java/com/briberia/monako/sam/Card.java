// Stands in for the platform's model of a card: the offset of its probes.
package com.briberia.monako.sam;

public class Card {
  private final int offset;

  public Card(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }
}
