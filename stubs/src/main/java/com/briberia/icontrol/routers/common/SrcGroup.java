// Stands in for the platform's router library: a named group of sources.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface SrcGroup extends Serializable {
  String getGroupName();
}
