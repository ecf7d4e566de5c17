// Stands in for the platform's base of live data: a URI, an id, a class and a parent.
package com.briberia.monako.data.entity;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;

public abstract class AbstractData implements Data, java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private URINode uri;
  private String id;
  private DataClassEnum dataClass;
  private Data parent;
  private boolean disabled;

  protected AbstractData() {
  }

  protected AbstractData(URINode uri, String id, DataClassEnum dataClass, Data parent) {
    this.uri = uri;
    this.id = id;
    this.dataClass = dataClass;
    this.parent = parent;
  }

  public URINode getURI() {
    return uri;
  }

  protected void setURI(URINode uri) {
    this.uri = uri;
  }

  public String getId() {
    return id;
  }

  public DataClassEnum getDataClassEnum() {
    return dataClass;
  }

  public Data getParent() {
    return parent;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void disable() {
    disabled = true;
  }

  public void enable() {
    disabled = false;
  }

  public boolean isProbingData() {
    return false;
  }

  public boolean isEntity() {
    return false;
  }

  public boolean isEntityProperty() {
    return false;
  }

  public boolean isProbingProperty() {
    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + uri;
  }
}
