// Stands in for the platform's router library: told of each CrosspointCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.CrosspointCommand;

public interface CrosspointListener extends EventListener {
  void handleCrosspoint(CrosspointCommand cmd);
}
