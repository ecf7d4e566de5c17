// Stands in for the platform's router library: told of each SourceAliasCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SourceAliasCommand;

public interface SourceAliasListener extends EventListener {
  void handleSourceAlias(SourceAliasCommand cmd);
}
