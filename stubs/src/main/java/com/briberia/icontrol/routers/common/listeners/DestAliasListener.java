// Stands in for the platform's router library: told of each DestAliasCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.DestAliasCommand;

public interface DestAliasListener extends EventListener {
  void handleDestAlias(DestAliasCommand cmd);
}
