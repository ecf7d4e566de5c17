// Stands in for the platform's router library: the configuration of a logical router.
package com.briberia.icontrol.routers.configurator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class LogicalRouterData implements Serializable {
  private static final long serialVersionUID = 1L;

  private int routerId;
  private final String name;
  /** The LogicalRouterImpl class that runs it; null for the library's own. */
  private final String className;
  private final int sources;
  private final int destinations;
  private final Collection<LogicalLevelData> levels = new ArrayList<LogicalLevelData>();

  public LogicalRouterData(int routerId, String name, String className, int sources, int destinations) {
    this.routerId = routerId;
    this.name = name;
    this.className = className;
    this.sources = sources;
    this.destinations = destinations;
  }

  public int getRouterId() {
    return routerId;
  }

  public void setRouterId(int routerId) {
    this.routerId = routerId;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  public int getSources() {
    return sources;
  }

  public int getDestinations() {
    return destinations;
  }

  public Collection<LogicalLevelData> getLevels() {
    return levels;
  }
}
