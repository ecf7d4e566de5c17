// Stands in for the outside SNMP library's API handle; the work is done by SNMP4J, where OID strings are always absolute.
package com.adventnet.snmp.snmp2;

public class SnmpAPI {
  private static SnmpOID oidPrefix = new SnmpOID(".");

  public SnmpAPI() {
  }

  /** The prefix of relative OIDs; only "." (absolute OIDs) is used, so it is kept for reference only. */
  public static void setOIDPrefix(SnmpOID prefix) {
    oidPrefix = prefix;
  }

  public static SnmpOID getOIDPrefix() {
    return oidPrefix;
  }

  public void close() {
  }
}
