// Stands in for the platform's status property of an entity that a probe reports: its level, its time and its text (null: none).
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.TextStatus;

public class StatusPropertyData extends AbstractData implements TextStatus {
  private static final long serialVersionUID = 1L;

  private final int stateValue;
  private final String text;
  private final long timestamp = System.currentTimeMillis();

  public StatusPropertyData(URINode uri, Data entity, int stateValue, String text) {
    super(uri, uri.toString().substring(uri.toString().indexOf('#') + 1), DataClassEnum.STATUS, entity);
    this.stateValue = stateValue;
    this.text = text;
  }

  public int getStateValue() {
    return stateValue;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean isTextual() {
    return text != null;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public boolean isProbingData() {
    return true;
  }

  @Override
  public boolean isEntityProperty() {
    return true;
  }
}
