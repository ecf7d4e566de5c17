// Stands in for the platform's router library: told of each GroupCatCommand of a router.
package com.briberia.icontrol.routers.common.listeners;

import java.util.EventListener;

import com.briberia.icontrol.routers.common.commands.GroupCatCommand;

public interface GroupCatListner extends EventListener {
  void handleGroupCat(GroupCatCommand cmd);
}
