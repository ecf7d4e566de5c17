// Stands in for the platform's router library: a named view of a router.
package com.briberia.icontrol.routers.common;

import java.io.Serializable;

public interface RouterView extends Serializable {
  String getViewName();
}
