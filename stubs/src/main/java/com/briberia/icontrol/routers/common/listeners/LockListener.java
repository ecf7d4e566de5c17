// Stands in for the platform's router library: told of each LockCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.LockCommand;

public interface LockListener extends EventListener {
  void handleLock(LockCommand cmd);
}
