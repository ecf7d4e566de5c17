// Stands in for the platform's Probel SW-P-08 control server (a third-party protocol, not rebuilt): listens on its port.
package com.briberia.icontrol.ndac.router.protocol.probel;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.socket.SocketThreadServer;

public class ProbelSWP08SocketThreadServer extends SocketThreadServer {
  private static final Log log = LogFactory.getLog(ProbelSWP08SocketThreadServer.class);


  private final RouterCommandHandler handler;

  public ProbelSWP08SocketThreadServer(RouterCommandHandler handler) {
    super(8008);

    this.handler = handler;
  }

  /** Logs what a panel sends; the protocol itself is the platform's. */
  protected void received(Socket socket, byte[] data, int length) {
    log.debug("ProbelSWP08SocketThreadServer read " + length + " bytes from " + socket.getRemoteSocketAddress());
  }

  public RouterCommandHandler getHandler() {
    return handler;
  }
}
