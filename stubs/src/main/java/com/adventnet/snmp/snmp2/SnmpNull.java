// Stands in for the outside SNMP library's null value, and the exceptions noSuchObject, noSuchInstance and endOfMibView by their tag.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Null;

public class SnmpNull extends SnmpVar {
  public SnmpNull() {
    super(Null.instance);
  }

  /** A null value with the tag, e.g. -127 (0x81) noSuchInstance, -126 (0x82) endOfMibView. */
  public SnmpNull(byte tag) {
    super(tag == 5 ? Null.instance : new Null(tag & 0xFF));
  }
}
