// Stands in for the platform's bean of an SNMP trap target: a host address and a UDP port.
package com.briberia.monako.data.bean.snmp;

import com.briberia.monako.data.bean.Bean;

public class SnmpTrapTargetBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String targetHostAddress;
  private int targetPort;

  public String getTargetHostAddress() {
    return targetHostAddress;
  }

  public void setTargetHostAddress(String targetHostAddress) {
    this.targetHostAddress = targetHostAddress;
  }

  public int getTargetPort() {
    return targetPort;
  }

  public void setTargetPort(int targetPort) {
    this.targetPort = targetPort;
  }

  @Override
  public String toString() {
    return targetHostAddress + ":" + targetPort;
  }
}
