// Stands in for the platform's router library: a change of a router, sent to its listeners and clients.
package com.briberia.icontrol.routers.common.commands;

import java.io.Serializable;

public interface RouterCommand extends Serializable {
  /** 0 = added, on or connected; 1 = removed, off or disconnected; a monitor's 2 = replaced. */
  int getType();
}
