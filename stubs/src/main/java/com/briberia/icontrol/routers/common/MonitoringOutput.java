// Stands in for the platform's router library: a monitor that follows a destination on a level.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface MonitoringOutput extends Serializable {
  int getDest();

  int getLevel();

  String getComment();
}
