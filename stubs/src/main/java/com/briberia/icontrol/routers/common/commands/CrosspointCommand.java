// Stands in for the platform's router library: a crosspoint set (type 0) or left (type 1) on a level.
package com.briberia.icontrol.routers.common.commands;

public interface CrosspointCommand extends RouterCommand {
  int getSource();

  int getDest();

  int getLevel();
}
