// Stands in for the outside SNMP library's message: the BER coding of an SNMPv1/v2c message, done with SNMP4J.
package com.adventnet.snmp.snmp2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpMessage {
  private final SnmpPDU pdu;

  /** Decodes SEQUENCE { version, community, PDU }. */
  public SnmpMessage(byte[] data) throws SnmpException {
    try {
      BERInputStream in = new BERInputStream(ByteBuffer.wrap(data));
      BER.MutableByte type = new BER.MutableByte();
      BER.decodeHeader(in, type);
      if (type.getValue() != BER.SEQUENCE) {
        throw new SnmpException("Not an SNMP message");
      }
      int version = BER.decodeInteger(in, type);
      byte[] community = BER.decodeString(in, type);
      PDU decoded = new PDU();
      decoded.decodeBER(in);
      pdu = new SnmpPDU(decoded);
      pdu.setVersion(version);
      pdu.setCommunity(new String(community, "ISO-8859-1"));
      for (VariableBinding vb : decoded.getVariableBindings()) {
        pdu.addVariableBinding(new SnmpVarBind(new SnmpOID(vb.getOid()), SnmpVar.of(vb.getVariable())));
      }
    } catch (IOException | RuntimeException e) {
      throw new SnmpException("Cannot decode the message: " + e.getMessage());
    }
  }

  public SnmpPDU getPDU() {
    return pdu;
  }

  /** Encodes the PDU as SEQUENCE { version, community, PDU }. */
  static byte[] encode(SnmpPDU snmpPdu) throws SnmpException {
    try {
      PDU pdu = snmpPdu.toPDU();
      Integer32 version = new Integer32(snmpPdu.getVersion());
      OctetString community = new OctetString(snmpPdu.getCommunity() == null ? "" : snmpPdu.getCommunity());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BER.encodeHeader(out, BER.SEQUENCE, version.getBERLength() + community.getBERLength() + pdu.getBERLength());
      version.encodeBER(out);
      community.encodeBER(out);
      pdu.encodeBER(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new SnmpException("Cannot encode " + snmpPdu + ": " + e.getMessage());
    }
  }
}
