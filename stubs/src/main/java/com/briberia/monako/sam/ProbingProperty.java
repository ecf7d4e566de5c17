// Stands in for the platform's model of a property that a card's probe measures: the probe and its attribute index (-1: none).
package com.briberia.monako.sam;

public class ProbingProperty extends Property {
  private final String probeName;
  private final int probeAttributeIndex;

  public ProbingProperty(String id, String probeName, int probeAttributeIndex) {
    super(id);
    this.probeName = probeName;
    this.probeAttributeIndex = probeAttributeIndex;
  }

  public String getProbeName() {
    return probeName;
  }

  public int getProbeAttributeIndex() {
    return probeAttributeIndex;
  }
}
