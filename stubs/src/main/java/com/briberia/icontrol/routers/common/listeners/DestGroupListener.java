// Stands in for the platform's router library: told of each DestGroupCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.DestGroupCommand;

public interface DestGroupListener extends EventListener {
  void handleDestGroup(DestGroupCommand cmd);
}
