// Stands in for the platform's router library: told of each ExclusionCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.ExclusionCommand;

public interface ExclusionListener extends EventListener {
  void handleExclusion(ExclusionCommand cmd);
}
