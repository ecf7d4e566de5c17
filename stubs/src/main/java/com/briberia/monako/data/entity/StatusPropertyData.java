// Stands in for the platform's status property of an entity that the card's probe reports (such as a signal loss), at "<entity URI>#<name>".
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Probing;
import com.briberia.monako.data.Status;

public class StatusPropertyData extends Status implements Probing {
  private static final long serialVersionUID = 1L;

  public StatusPropertyData(URINode uri, Data entity, int stateValue) {
    super(uri.toString(), entity, stateValue);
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
