// Stands in for the platform's router library: told of each RouterViewCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.RouterViewCommand;

public interface RouterViewListener extends EventListener {
  void handleRouterView(RouterViewCommand cmd);
}
