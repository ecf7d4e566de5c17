// Stands in for the platform's router library: a source routed to a destination on some levels.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface Crosspoint extends Serializable {
  int getSource();

  int getDest();

  int[] getLevels();
}
