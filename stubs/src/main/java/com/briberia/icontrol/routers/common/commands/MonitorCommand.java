// Stands in for the platform's router library: a monitor added (0), removed (1) or replaced (2).
package com.briberia.icontrol.routers.common.commands;

import com.briberia.icontrol.routers.common.MonitoringOutput;

public class MonitorCommand extends BaseCommand implements RouterCommand {
  private static final long serialVersionUID = 1L;

  private final MonitoringOutput monitoringOutput;

  public MonitorCommand(MonitoringOutput monitoringOutput, int type) {
    super(type);
    this.monitoringOutput = monitoringOutput;
  }

  public MonitoringOutput getMonitoringOutput() {
    return monitoringOutput;
  }

  @Override
  String fields() {
    return "" + ", monitoringOutput=" + monitoringOutput;
  }
}
