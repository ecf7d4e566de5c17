// Stands in for the platform's general audio/video interface of a routing switcher with aliases.
package com.briberia.icontrol.generalAVInterfaces;

public interface RoutingSwitcherAliasInterface {
  int getNumberOfDestinations();

  int getNumberOfSources();

  int[] getLevelIds();
}
