// Stands in for the platform's router library: told of each SourceLabelCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SourceLabelCommand;

public interface SourceLabelListener extends EventListener {
  void handleSourceLabel(SourceLabelCommand cmd);
}
