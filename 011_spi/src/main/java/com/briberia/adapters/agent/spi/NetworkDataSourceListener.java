package com.briberia.adapters.agent.spi;

import java.io.InputStream;

/**
 * Listener of a network data source of a device.
 * 
 */
public interface NetworkDataSourceListener {
  /**
   * Handles a TCP stream of data.
   * 
   * @param dataContent
   *          the content of the data received from the tcp channel.
   */
  void handleTCP(final InputStream dataContent);

  /**
   * Handles an UDP packet of data.
   * 
   * @param dataPacket
   *          an UDP packet of data received by the device
   */
  void handleUDP(final byte[] dataPacket);
}
