// Stands in for the platform's status of a device: a state value at a URI; equal when the class and URI are equal.
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class Status extends AbstractData {
  private static final long serialVersionUID = 1L;

  private final int stateValue;

  public Status(String uri, Data parent, int stateValue) {
    super(URITreeNode.create(uri), uri.substring(uri.lastIndexOf('#') + 1), DataClassEnum.STATUS, parent);
    this.stateValue = stateValue;
  }

  public int getStateValue() {
    return stateValue;
  }

  public StatusState getStatusState() {
    return StatusState.valueOf(stateValue);
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && ((Status) other).getURI().equals(getURI());
  }

  @Override
  public int hashCode() {
    return getURI().hashCode();
  }

  @Override
  public String toString() {
    return super.toString() + " = " + stateValue;
  }
}
