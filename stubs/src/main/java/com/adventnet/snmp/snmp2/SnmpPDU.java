// Stands in for the outside SNMP library's PDU: an SNMP4J PDU with the message's version and community, and its own bindings.
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {
  private final PDU pdu;
  private final Vector<SnmpVarBind> bindings = new Vector<SnmpVarBind>();
  private int version;
  private String community;
  private int trapType;
  private UDPProtocolOptions options;

  public SnmpPDU() {
    this(new PDU());
  }

  SnmpPDU(PDU pdu) {
    this.pdu = pdu;
  }

  /** The PDU type as a signed byte: -96 GET, -95 GETNEXT, -94 RESPONSE, -93 SET, -91 GETBULK, -89 SNMPv2 trap. */
  public byte getCommand() {
    return (byte) pdu.getType();
  }

  public void setCommand(byte command) {
    pdu.setType(command);
  }

  /** 0 for SNMPv1, 1 for SNMPv2c. */
  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getCommunity() {
    return community;
  }

  public void setCommunity(String community) {
    this.community = community;
  }

  public int getReqid() {
    return pdu.getRequestID().getValue();
  }

  public void setReqid(int reqid) {
    pdu.setRequestID(new Integer32(reqid));
  }

  public Vector getVariableBindings() {
    return bindings;
  }

  public void addVariableBinding(SnmpVarBind binding) {
    bindings.add(binding);
  }

  public int getErrstat() {
    return pdu.getErrorStatus();
  }

  public void setErrstat(int status) {
    pdu.setErrorStatus(status);
  }

  public int getErrindex() {
    return pdu.getErrorIndex();
  }

  public void setErrindex(int index) {
    pdu.setErrorIndex(index);
  }

  /** The generic trap type; an SNMPv2 trap carries its type in snmpTrapOID.0, so it is only kept. */
  public void setTrapType(int trapType) {
    this.trapType = trapType;
  }

  public int getTrapType() {
    return trapType;
  }

  public UDPProtocolOptions getProtocolOptions() {
    return options;
  }

  public void setProtocolOptions(UDPProtocolOptions options) {
    this.options = options;
  }

  /** The message is decoded whole by {@link SnmpMessage}; nothing is left to do. */
  public void decode() {
  }

  /** The SNMP4J PDU with the current bindings, a null value sent as NULL. */
  PDU toPDU() {
    List<VariableBinding> list = new ArrayList<VariableBinding>();
    for (SnmpVarBind b : bindings) {
      SnmpVar v = b.getVariable();
      list.add(new VariableBinding(b.getObjectID().toOID(), v == null ? Null.instance : v.toVariable()));
    }
    pdu.setVariableBindings(list);
    return pdu;
  }

  @Override
  public String toString() {
    return "v" + version + " " + community + " " + PDU.getTypeString(pdu.getType()) + " " + pdu.getRequestID()
        + " " + bindings;
  }
}
