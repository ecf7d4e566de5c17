// Stands in for the platform's model of a status of an entity: whether it is shown and whether it raises an alarm.
package com.briberia.monako.sam;

public class StatusProperty extends ProbingProperty {
  private final boolean visible;
  private final boolean status;

  public StatusProperty(String id, String probeName, int probeAttributeIndex, boolean visible, boolean status) {
    super(id, probeName, probeAttributeIndex);
    this.visible = visible;
    this.status = status;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isStatus() {
    return status;
  }
}
