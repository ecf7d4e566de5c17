/*
 * Turns the device parameters into a listening network transport whose received data comes back to
 * this agent. init runs the DeviceAgent checks, parses packet length, protocol and port, and
 * closes any transport left from an earlier init. It then opens a UDPProtocol or TCPProtocol and
 * registers this agent as its listener, so subclasses receive data through handleUDP or handleTCP.
 * stop runs the DeviceAgent shutdown first and then closes the transport.
 */
package com.briberia.adapters.agent.spi;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The agent is used to store the code that is common to all the agents that receive network data
 * from sub-devices.
 * 
 */
public abstract class NetworkAgent extends DeviceAgent implements
                                                       NetworkDataSourceListener {

  public enum Protocol {
    UDP, TCP
  }

  private static final Logger log =
                                  Logger.getLogger(NetworkAgent.class);

  private String ipAddress;

  private String port;

  private Protocol mode;

  private int maxPacketLength;

  private NetworkProtocol networkProtocol;

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#init(java.util.Map)
   */
  public void init(Map params) throws ServiceException {
    super.init(params);

    // Required for both protocols, though only the UDP transport is given it. A missing or
    // non-numeric value throws NumberFormatException rather than ServiceException.
    this.maxPacketLength =
                           Integer.parseInt(((String) params.get("MaxPacketLength")));

    final String networkType = (String) params.get("network");
    // Matching is exact and case-sensitive, so 'tcp' or a missing value is rejected.
    if ("TCP".equals(networkType)) {
      this.mode = Protocol.TCP;
    } else if ("UDP".equals(networkType)) {
      this.mode = Protocol.UDP;
    } else {
      throw new ServiceException("Invalid NetworkProtocol : "
                                 + networkType);
    }

    this.ipAddress = (String) params.get("ip");
    this.port = (String) params.get("port");

    if (log.isDebugEnabled()) {
      log.debug("Starting network agent: "
                + this.ipAddress + ":" + this.port + " using " + this.mode);
    }

    int portNumber = 0;
    try {
      // A null or non-numeric port such as 'abc' throws here and is rethrown as ServiceException.
      portNumber = Integer.valueOf(this.port).intValue();
    } catch (Exception e) {
      throw new ServiceException("Invalid Port number: "
                                 + this.port, e);
    }

    // Releases the earlier transport so a repeated init does not keep the port bound while binding
    // it again.
    if (this.networkProtocol != null) {
      this.networkProtocol.close();
    }

    switch (this.mode) {
      case UDP:
        try {
          this.networkProtocol =
                                 new UDPProtocol(portNumber,
                                                 this.maxPacketLength);
        } catch (IOException e) {
          throw new ServiceException("Could not start UDP Network Protocol", e);
        }
        break;
      case TCP:
        try {
          this.networkProtocol = new TCPProtocol(portNumber);
        } catch (IOException e) {
          throw new ServiceException("Could not start TCP Network Protocol", e);
        }
        break;
      default:
        throw new ServiceException("Invalid NetworkProtocol : "
                                   + this.mode);
    }
    if (this.networkProtocol != null) {
      // From here on, incoming data reaches this agent on the transport's own threads.
      this.networkProtocol.setDataListener(this);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.AbstractAgent#stop()
   */
  public void stop() {
    super.stop();

    if (this.networkProtocol != null) {
      this.networkProtocol.close();
    }
  }

  /**
   * Retrieves the ipAddress.
   * 
   * @return Returns the ipAddress.
   */
  public String getIpAddress() {
    return this.ipAddress;
  }

  /**
   * Retrieves the port.
   * 
   * @return Returns the port.
   */
  public String getPort() {
    return this.port;
  }

  /**
   * Retrieves the mode.
   * 
   * @return Returns the mode.
   */
  public Protocol getMode() {
    return this.mode;
  }

}
