// Stands in for the platform's general audio/video interface of a routing switcher.
package com.briberia.icontrol.generalAVInterfaces;

public interface RoutingSwitcherInterface {
  /** [level index][output] = input. */
  int[][] getAllCrossPointsStatus();

  /** One row a level: {inputs, outputs}. */
  int[][] getMatrixLayout();

  String[] getLevelLabels();

  String[][] getSourceLabels();

  String[][] getDestinationLabels();

  String[] getSrcAliases(int levelId, int src);

  String[] getDestAliases(int levelId, int dest);
}
