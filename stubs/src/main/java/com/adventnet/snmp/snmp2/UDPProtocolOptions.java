// Stands in for the outside SNMP library's UDP options: the remote host and port, and the local addresses ("" for any).
package com.adventnet.snmp.snmp2;

public class UDPProtocolOptions {
  private String remoteHost;
  private int remotePort;
  private int localPort;
  private String[] localAddresses;

  public UDPProtocolOptions() {
  }

  public UDPProtocolOptions(String remoteHost, int remotePort) {
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  /** Kept only: a PDU leaves from its session's socket. */
  public void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  public int getLocalPort() {
    return localPort;
  }

  public String[] getLocalAddresses() {
    return localAddresses;
  }

  public void setLocalAddresses(String[] localAddresses) {
    this.localAddresses = localAddresses;
  }
}
