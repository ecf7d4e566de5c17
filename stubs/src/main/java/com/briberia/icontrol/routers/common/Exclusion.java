// Stands in for the platform's router library: a crosspoint that may not be set.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface Exclusion extends Serializable {
  Crosspoint getCrosspoint();

  String getComment();
}
