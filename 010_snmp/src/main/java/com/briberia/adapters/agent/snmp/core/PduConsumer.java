/*
 * Callback that receives each decoded SNMP PDU together with the UDP datagram it arrived in.
 */
package com.briberia.adapters.agent.snmp.core;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;

import java.net.DatagramPacket;

public interface PduConsumer {

    void process(DatagramPacket inPacket, SnmpPDU pdu) throws SnmpException;

} // end of public interface
