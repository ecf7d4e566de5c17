// Stands in for the outside SNMP library's failure.
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {
  private static final long serialVersionUID = 1L;

  public SnmpException() {
  }

  public SnmpException(String message) {
    super(message);
  }
}
