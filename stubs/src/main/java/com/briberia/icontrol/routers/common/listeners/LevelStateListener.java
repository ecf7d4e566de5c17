// Stands in for the platform's router library: told of each LevelStateCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.LevelStateCommand;

public interface LevelStateListener extends EventListener {
  void handleLevelState(LevelStateCommand cmd);
}
