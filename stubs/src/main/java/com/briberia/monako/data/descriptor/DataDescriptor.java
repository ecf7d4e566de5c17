// Stands in for the platform's description of a live data: its URI, whether it is a status, its model (sam) and the description of its parent.
package com.briberia.monako.data.descriptor;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Status;

public class DataDescriptor {
  private final Data data;
  private final Object samContext;
  private final DataDescriptor parent;

  public DataDescriptor(Data data) {
    this(data, null, null);
  }

  public DataDescriptor(Data data, Object samContext, DataDescriptor parent) {
    this.data = data;
    this.samContext = samContext;
    this.parent = parent;
  }

  public URINode getURI() {
    return data.getURI();
  }

  public boolean isStatusProperty() {
    return data instanceof Status;
  }

  /** The model of the data (a com.briberia.monako.sam object), or null. */
  public Object getSamContext() {
    return samContext;
  }

  /** The description of the data's parent, or null. */
  public DataDescriptor getParent() {
    return parent;
  }
}
