package com.briberia.adapters.agent.spi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of a data source for a device over UDP.
 * 
 */
public class UDPProtocol implements NetworkProtocol {
  private static final Logger log =
                                      Logger.getLogger(UDPProtocol.class);

  /** Socket used to connect to a UDP device. */
  private final DatagramSocket socket;

  /** Notificator Thread. */
  private final Thread notificator;

  /** Data source listener. */
  private volatile NetworkDataSourceListener listener;

  /** Whether we are stopped or not. */
  private volatile boolean stop;

  /**
   * Constructor.
   * 
   * @param port
   *          Port to listen to.
   * @param maxPacketLength
   *          Size of the receive buffer.
   * @throws IOException
   *           Unable to listen to the given port.
   */
  public UDPProtocol(final int port, final int maxPacketLength) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("Opening port "
                + port);
    }

    try {
      // Binds the port on all local addresses.
      this.socket = new DatagramSocket(port);
    } catch (ConnectException e) {
      log.error("Failed to open port "
                + port, e);
      // Both failures are logged and rethrown unchanged.
      throw e;
    } catch (IOException e) {
      log.error("Failed to open port "
                + port, e);
      throw e;
    }

    // A single receive thread per protocol. handleUDP runs on it, so the next packet is read only
    // after the listener returns.
    this.notificator = new Thread() {
      public void run() {
        // Create Packet Buffer
        byte[] message = new byte[maxPacketLength];
        DatagramPacket packet = new DatagramPacket(message, message.length);

        try {
          // Read packets infinitelly until the protocol is closed
          while (!UDPProtocol.this.stop) {
            // Restore the full buffer size, receive() shrinks it to the last packet length.
            packet.setLength(message.length);
            UDPProtocol.this.socket.receive(packet);

            // Copies only the received bytes, because the buffer is reused for the next packet.
            // Longer datagrams are truncated to the buffer size; with maxPacketLength 1500, a
            // 200-byte packet gives a 200-byte array.
            byte[] data =
                          ArrayUtils.subarray(packet.getData(), packet.getOffset(), packet.getLength());

            if (UDPProtocol.this.listener != null) {
              UDPProtocol.this.listener.handleUDP(data);
            }
          }
        } catch (IOException e) {
          // Closing the socket makes receive() throw. That is not logged while stopping.
          if (!UDPProtocol.this.stop) {
            UDPProtocol.log.debug("Exception while reading UDP data.", e);
          }
        } finally {
          // Any exit closes the socket, so a read error stops this protocol for good.
          UDPProtocol.this.close();
        }
      }
    };
    this.notificator.setName("UDP Device listening on port "
                             + port);
    this.notificator.start();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.NetworkProtocol#close()
   */
  public void close() {
    // stop is set before the socket closes, so the resulting receive() exception is treated as a
    // normal shutdown.
    this.stop = true;
    this.socket.close();
    this.notificator.interrupt();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.NetworkProtocol#setDataListener(com.briberia.adapters.agent.spi.NetworkDataSourceListener)
   */
  public void setDataListener(final NetworkDataSourceListener listener) {
    assert listener != null : "The listener may not be null.";
    if (listener == null) {
      return;
    }

    this.listener = listener;
  }
}
