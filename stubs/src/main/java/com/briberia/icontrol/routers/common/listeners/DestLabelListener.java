// Stands in for the platform's router library: told of each DestLabelCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.DestLabelCommand;

public interface DestLabelListener extends EventListener {
  void handleDestLabel(DestLabelCommand cmd);
}
