// Stands in for the platform's model of a measured value of an entity.
package com.briberia.monako.sam;

public class MeasurementProperty extends ProbingProperty {
  public MeasurementProperty(String id, String probeName, int probeAttributeIndex) {
    super(id, probeName, probeAttributeIndex);
  }
}
