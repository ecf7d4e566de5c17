// Stands in for the outside SNMP library's value of a variable binding, held as an SNMP4J Variable.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Variable;

public class SnmpVar {
  private final Variable variable;

  SnmpVar(Variable variable) {
    this.variable = variable;
  }

  /** A value of the SMI type (its BER tag, e.g. 2 Integer32, 4 OCTET STRING, 6 OID, 64 IpAddress, 67 TimeTicks) from its text. */
  public static SnmpVar createVariable(String value, byte type) throws SnmpException {
    try {
      Variable v = AbstractVariable.createFromSyntax(type & 0xFF);
      if (v instanceof IpAddress) {
        v = new IpAddress(value);
      } else if (v instanceof AssignableFromString) {
        ((AssignableFromString) v).setValue(value);
      } else {
        throw new SnmpException("Cannot make a value of type " + type + " from text");
      }
      return new SnmpVar(v);
    } catch (RuntimeException e) {
      throw new SnmpException("Bad value " + value + " for type " + type + ": " + e.getMessage());
    }
  }

  static SnmpVar of(Variable v) {
    return v instanceof Integer32 ? new SnmpInt(((Integer32) v).getValue())
        : v instanceof Null ? new SnmpNull((byte) v.getSyntax()) : new SnmpVar(v);
  }

  Variable toVariable() {
    return variable;
  }

  /** The value as Integer, Long or String, or null for a null value. */
  public Object getVarObject() {
    if (variable instanceof Integer32) {
      return ((Integer32) variable).getValue();
    } else if (variable instanceof UnsignedInteger32) {
      return ((UnsignedInteger32) variable).getValue();
    } else if (variable instanceof Counter64) {
      return ((Counter64) variable).getValue();
    } else if (variable instanceof OID) {
      return "." + ((OID) variable).toDottedString();
    } else if (variable instanceof Null) {
      return null;
    }
    return variable.toString();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SnmpVar && variable.equals(((SnmpVar) other).variable);
  }

  @Override
  public int hashCode() {
    return variable.hashCode();
  }

  @Override
  public String toString() {
    return variable.toString();
  }
}
