// Stands in for the platform's router library: told of each SalvoCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SalvoCommand;

public interface SalvoListener extends EventListener {
  void handleSalvo(SalvoCommand cmd);
}
