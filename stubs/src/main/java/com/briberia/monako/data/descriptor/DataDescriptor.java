// Stands in for the platform's description of a live data: its URI and whether it is a status.
package com.briberia.monako.data.descriptor;

import com.briberia.commons.util.URINode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.Status;

public class DataDescriptor {
  private final Data data;

  public DataDescriptor(Data data) {
    this.data = data;
  }

  public URINode getURI() {
    return data.getURI();
  }

  public boolean isStatusProperty() {
    return data instanceof Status;
  }
}
