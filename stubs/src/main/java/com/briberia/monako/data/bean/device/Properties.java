// Stands in for the platform's list of the properties of a device.
package com.briberia.monako.data.bean.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Properties implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<Property> properties = new ArrayList<Property>();

  public List<Property> getProperties() {
    return properties;
  }
}
