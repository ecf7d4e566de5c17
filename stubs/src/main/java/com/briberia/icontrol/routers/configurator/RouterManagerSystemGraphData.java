// Stands in for the platform's router library: the router manager configuration with its system graph, for the configurator.
package com.briberia.icontrol.routers.configurator;

import com.briberia.icontrol.system.config.SystemGraphData;

public class RouterManagerSystemGraphData extends RouterManagerData {
  private static final long serialVersionUID = 1L;

  private final SystemGraphData m_systemGraphData;
  private final String codebase;

  public RouterManagerSystemGraphData(RouterManagerData data, SystemGraphData systemGraphData, String codebase) {
    super(data);
    this.m_systemGraphData = systemGraphData;
    this.codebase = codebase;
  }

  public SystemGraphData getM_systemGraphData() {
    return m_systemGraphData;
  }

  public String getCodebase() {
    return codebase;
  }
}
