// Stands in for the platform's probed numeric property (a measured value).
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;

public class ProbingPrimitivePropertyData extends AbstractData implements Status {
  private static final long serialVersionUID = 1L;

  private final Number value;

  public ProbingPrimitivePropertyData(String uri, Number value) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('#') + 1), DataClassEnum.PROPERTY, null);
    this.value = value;
  }

  public Number getValue() {
    return value;
  }

  public int getStateValue() {
    return value.intValue();
  }

  /** A measure has no level. */
  public StatusState getStatusState() {
    return null;
  }

  @Override
  public boolean isProbingProperty() {
    return true;
  }
}
