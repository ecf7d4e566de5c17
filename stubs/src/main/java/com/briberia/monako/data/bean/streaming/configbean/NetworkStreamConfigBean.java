// Stands in for the platform's reception settings of a stream source: its name (friendly name), address, port, protocol and the slot of the network adapter card; stored as the subclass of its kind.
package com.briberia.monako.data.bean.streaming.configbean;

import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.streaming.StreamingProtocolType;

public class NetworkStreamConfigBean extends Bean {
  private static final long serialVersionUID = 1L;

  private String sourceAddress;
  private int port;
  private StreamingProtocolType protocol;
  private int networkAdapterSlotNumber;

  /** The source's name: the friendly name of the config (the column friendlyname). */
  public String getSourceFriendlyName() {
    return getFriendlyName();
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public StreamingProtocolType getProtocol() {
    return protocol;
  }

  public void setProtocol(StreamingProtocolType protocol) {
    this.protocol = protocol;
  }

  /** The hard slot id of the card that receives the stream. */
  public int getNetworkAdapterSlotNumber() {
    return networkAdapterSlotNumber;
  }

  public void setNetworkAdapterSlotNumber(int networkAdapterSlotNumber) {
    this.networkAdapterSlotNumber = networkAdapterSlotNumber;
  }
}
