// Stands in for the platform's router library: several commands sent as one.
package com.briberia.icontrol.routers.common.commands;

import java.util.Arrays;

public class GroupCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final RouterCommand[] commands;

  public GroupCommand(RouterCommand[] commands) {
    super(0);
    this.commands = commands;
  }

  public RouterCommand[] getCommands() {
    return commands;
  }

  @Override
  String fields() {
    return ", commands=" + Arrays.toString(commands);
  }
}
