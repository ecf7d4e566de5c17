// Stands in for the outside SNMP library's OID, held as an SNMP4J OID and printed with a leading dot.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID {
  private final OID oid;

  public SnmpOID(String text) {
    this(new OID(text));
  }

  public SnmpOID(int[] arcs) {
    this(new OID(arcs));
  }

  SnmpOID(OID oid) {
    this.oid = oid;
  }

  OID toOID() {
    return oid;
  }

  public int[] toIntArray() {
    return oid.getValue();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SnmpOID && oid.equals(((SnmpOID) other).oid);
  }

  @Override
  public int hashCode() {
    return oid.hashCode();
  }

  @Override
  public String toString() {
    return "." + oid.toDottedString();
  }
}
