// Stands in for the platform's model of a status that a card's probe detects (such as a signal loss): shown, an alarm.
package com.briberia.monako.sam;

public class DetectedStatusProperty extends StatusProperty {
  public DetectedStatusProperty(String id, String probeName, int probeAttributeIndex) {
    super(id, probeName, probeAttributeIndex, true, true);
  }
}
