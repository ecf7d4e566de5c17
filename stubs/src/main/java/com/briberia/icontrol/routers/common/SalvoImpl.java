// Stands in for the platform's router library: a salvo.
package com.briberia.icontrol.routers.common;

import java.util.ArrayList;
import java.util.Collection;

public class SalvoImpl implements Salvo {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final Collection crosspoints;

  public SalvoImpl(String name, Collection crosspoints) {
    this.name = name;
    this.crosspoints = new ArrayList(crosspoints);
  }

  public String getSalvoName() {
    return name;
  }

  public Collection getCrosspoints() {
    return crosspoints;
  }
}
