// Stands in for the platform's router library: a lock of a destination on a level.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;
import java.util.Calendar;

public interface Lock extends Serializable {
  int getDestId();

  int getLevelId();

  String getComment();

  /** When the lock ends, null for never. */
  Calendar getExpiration();
}
