// Stands in for the platform's router library: told of each MonitorCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.MonitorCommand;

public interface MonitorListener extends EventListener {
  void handleMonitor(MonitorCommand cmd);
}
