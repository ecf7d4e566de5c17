// Stands in for the platform's router library: a named set of crosspoints taken at once.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;
import java.util.Collection;

public interface Salvo extends Serializable {
  String getSalvoName();

  /** The crosspoints (of type Crosspoint) that taking the salvo sets. */
  Collection getCrosspoints();
}
