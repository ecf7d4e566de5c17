// Stands in for the platform's router library: a named group of destinations.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface DestGroup extends Serializable {
  String getGroupName();
}
