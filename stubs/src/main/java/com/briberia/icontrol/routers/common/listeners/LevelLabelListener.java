// Stands in for the platform's router library: told of each LevelLabelCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.LevelLabelCommand;

public interface LevelLabelListener extends EventListener {
  void handleLevelLabel(LevelLabelCommand cmd);
}
