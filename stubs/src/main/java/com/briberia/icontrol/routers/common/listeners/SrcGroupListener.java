// Stands in for the platform's router library: told of each SrcGroupCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.SrcGroupCommand;

public interface SrcGroupListener extends EventListener {
  void handleSrcGroup(SrcGroupCommand cmd);
}
