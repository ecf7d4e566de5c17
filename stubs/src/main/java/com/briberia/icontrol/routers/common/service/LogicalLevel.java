// Stands in for the platform's router library: a level of a logical router, mapped onto ports of the system graph.
package com.briberia.icontrol.routers.common.service;

import com.briberia.icontrol.routers.common.Level;
import com.briberia.icontrol.system.Input;
import com.briberia.icontrol.system.Output;

public interface LogicalLevel extends Level {
  /** The input of the source, null when the level is not mapped. */
  Input getLSourceMapping(int source);

  /** The output of the destination, null when the level is not mapped. */
  Output getLDestMapping(int dest);

  /** A copy of the status: [dest] = source, -1 for none. */
  int[] getStatus();

  int getNumberOfDestinations();

  int getNumberOfSources();
}
