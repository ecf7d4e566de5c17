// Stands in for the outside SNMP library's session: a UDP socket that sends each encoded PDU to its remote host and port.
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SnmpSession {
  private UDPProtocolOptions options = new UDPProtocolOptions();
  private DatagramSocket socket;

  public SnmpSession(SnmpAPI api) {
  }

  public void setProtocolOptions(UDPProtocolOptions options) {
    this.options = options;
  }

  /** Binds an ephemeral port on the first local address ("" or none: any address). */
  public synchronized void open() throws SnmpException {
    String[] local = options.getLocalAddresses();
    try {
      InetAddress address = local == null || local.length == 0 || local[0] == null || local[0].isEmpty()
          ? null : InetAddress.getByName(local[0]);
      socket = new DatagramSocket(new InetSocketAddress(address, 0));
    } catch (IOException e) {
      throw new SnmpException("Cannot open the session: " + e.getMessage());
    }
  }

  /** Sends the PDU to the remote host and port of its options, else of the session's; no answer is awaited. */
  public void send(SnmpPDU pdu) throws SnmpException {
    UDPProtocolOptions to = pdu.getProtocolOptions() != null ? pdu.getProtocolOptions() : options;
    DatagramSocket s = socket;
    if (s == null || s.isClosed()) {
      throw new SnmpException("Session not open");
    }
    byte[] data = SnmpMessage.encode(pdu);
    try {
      s.send(new DatagramPacket(data, data.length, InetAddress.getByName(to.getRemoteHost()), to.getRemotePort()));
    } catch (IOException e) {
      throw new SnmpException("Cannot send to " + to.getRemoteHost() + ":" + to.getRemotePort() + ": " + e.getMessage());
    }
  }

  public synchronized void close() {
    if (socket != null) {
      socket.close();
    }
  }

  public boolean isAlive() {
    return socket != null && !socket.isClosed();
  }

  public boolean isSessionEstablished() {
    return isAlive();
  }
}
