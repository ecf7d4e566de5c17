// Stands in for the platform's probed numeric property (a measured value).
package com.briberia.monako.data.entity;

import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;

public class ProbingPrimitivePropertyData extends Status {
  private static final long serialVersionUID = 1L;

  private final Number value;

  public ProbingPrimitivePropertyData(String uri, Number value) {
    super(uri, null, value.intValue());
    this.value = value;
  }

  public Number getValue() {
    return value;
  }

  /** A measure has no level. */
  @Override
  public StatusState getStatusState() {
    return null;
  }

  @Override
  public boolean isProbingProperty() {
    return true;
  }
}
