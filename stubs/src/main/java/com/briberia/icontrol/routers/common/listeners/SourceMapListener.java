// Stands in for the platform's router library: told of each SourceMapCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SourceMapCommand;

public interface SourceMapListener extends EventListener {
  void handleSourceMap(SourceMapCommand cmd);
}
