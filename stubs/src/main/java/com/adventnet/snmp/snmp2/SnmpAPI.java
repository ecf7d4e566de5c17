// Stands in for the outside SNMP library's API handle; the work is done by SNMP4J, where OID strings are always absolute.
package com.adventnet.snmp.snmp2;

public class SnmpAPI {
  public SnmpAPI() {
  }

  /** The prefix of relative OIDs; only "." (absolute OIDs) is used, so nothing changes. */
  public static void setOIDPrefix(SnmpOID prefix) {
  }

  public void close() {
  }
}
