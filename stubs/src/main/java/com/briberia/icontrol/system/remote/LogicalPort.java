// Stands in for the platform's system graph: a logical router port (router, level, source or destination number).
package com.briberia.icontrol.system.remote;

import java.io.Serializable;

public class LogicalPort implements Serializable {
  private static final long serialVersionUID = 1L;

  public String logicalRouterName;
  public int logicalLevelID;
  public int logicalPortNo;

  public LogicalPort(String logicalRouterName, int logicalLevelID, int logicalPortNo) {
    this.logicalRouterName = logicalRouterName;
    this.logicalLevelID = logicalLevelID;
    this.logicalPortNo = logicalPortNo;
  }
}
