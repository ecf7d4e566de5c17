// Stands in for the platform's router library: told of each DestMapCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.DestMapCommand;

public interface DestMapListener extends EventListener {
  void handleDestMap(DestMapCommand cmd);
}
