// Stands in for the platform's router library: told of each SalvoCatCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SalvoCatCommand;

public interface SalvoCatListener extends EventListener {
  void handleSalvoCat(SalvoCatCommand cmd);
}
