// Stands in for the platform's status of a device: a state value at a URI; equal when the class and URI are equal.
package com.briberia.monako.data;

import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.entity.AbstractData;

public class Status extends AbstractData {
  private static final long serialVersionUID = 1L;

  private final int stateValue;
  private final long timestamp = System.currentTimeMillis();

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

  /** The name shown for the status: its id. */
  public String getFriendlyName() {
    return getId();
  }

  /** Whether the status carries a text (a TextStatus). */
  public boolean isTextual() {
    return this instanceof TextStatus;
  }

  /** When the state was reported (the status made), in milliseconds. */
  public long getTimestamp() {
    return timestamp;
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
