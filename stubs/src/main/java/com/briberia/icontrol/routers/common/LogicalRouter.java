// Stands in for the platform's logical router: levels, sources and their labels.
package com.briberia.icontrol.routers.common;

public interface LogicalRouter {
  String getRouterName();

  int getNumberOfSources();

  int[] getLevelIds();

  /** Labels by level index, then by source index (from 0). */
  String[][] getSourceLabels();
}
