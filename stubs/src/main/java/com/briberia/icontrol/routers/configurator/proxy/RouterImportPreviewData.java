// Stands in for the platform's router library: a level of a router that an import would bring in.
package com.briberia.icontrol.routers.configurator.proxy;

import java.io.Serializable;

public class RouterImportPreviewData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String routerName;
  private final int levelId;
  private final String label;

  public RouterImportPreviewData(String routerName, int levelId, String label) {
    this.routerName = routerName;
    this.levelId = levelId;
    this.label = label;
  }

  public String getRouterName() {
    return routerName;
  }

  public int getLevelId() {
    return levelId;
  }

  public String getLabel() {
    return label;
  }
}
