// Stands in for the platform's Network Modular control server (a third-party protocol, not rebuilt): listens on its port.
package com.briberia.icontrol.ndac.router.protocol.network;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.socket.SocketThreadServer;

public class NetworkModularSocketThreadServer extends SocketThreadServer {
  private static final Log log = LogFactory.getLog(NetworkModularSocketThreadServer.class);

  private final int matrixID;
  private final RouterCommandHandler handler;

  public NetworkModularSocketThreadServer(int matrixID, RouterCommandHandler handler) {
    super(8003);
    this.matrixID = matrixID;
    this.handler = handler;
  }

  /** Logs what a panel sends; the protocol itself is the platform's. */
  protected void received(Socket socket, byte[] data, int length) {
    log.debug("NetworkModularSocketThreadServer read " + length + " bytes from " + socket.getRemoteSocketAddress());
  }

  public RouterCommandHandler getHandler() {
    return handler;
  }
}
