// Stands in for the platform's numeric property, with its unit.
package com.briberia.monako.data;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.entity.AbstractData;

public class PrimitiveProperty extends AbstractData implements EntityProperty {
  private static final long serialVersionUID = 1L;

  private final Number value;
  private final String unit;

  public PrimitiveProperty(URINode uri, Number value, String unit) {
    super(uri, uri.toString(), DataClassEnum.PROPERTY, null);
    this.value = value;
    this.unit = unit;
  }

  public Number getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }
}
