// Stands in for the outside SNMP library's variable binding: an OID and its value (null allowed).
package com.adventnet.snmp.snmp2;

public class SnmpVarBind {
  private SnmpOID objectID;
  private SnmpVar variable;

  public SnmpVarBind(SnmpOID objectID, SnmpVar variable) {
    this.objectID = objectID;
    this.variable = variable;
  }

  public SnmpOID getObjectID() {
    return objectID;
  }

  public void setObjectID(SnmpOID objectID) {
    this.objectID = objectID;
  }

  public SnmpVar getVariable() {
    return variable;
  }

  public void setVariable(SnmpVar variable) {
    this.variable = variable;
  }

  @Override
  public String toString() {
    return objectID + " = " + variable;
  }
}
