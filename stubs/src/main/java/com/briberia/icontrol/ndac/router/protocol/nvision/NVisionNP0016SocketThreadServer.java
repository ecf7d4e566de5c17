// Stands in for the platform's NVision NP0016 control server (a third-party protocol, not rebuilt): listens on its port.
package com.briberia.icontrol.ndac.router.protocol.nvision;

import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.socket.SocketThreadServer;

public class NVisionNP0016SocketThreadServer extends SocketThreadServer {
  private static final Log log = LogFactory.getLog(NVisionNP0016SocketThreadServer.class);

  private final int matrixID;
  private final RouterCommandHandler handler;

  public NVisionNP0016SocketThreadServer(int matrixID, RouterCommandHandler handler) {
    super(8016);
    this.matrixID = matrixID;
    this.handler = handler;
  }

  /** Logs what a panel sends; the protocol itself is the platform's. */
  protected void received(Socket socket, byte[] data, int length) {
    log.debug("NVisionNP0016SocketThreadServer read " + length + " bytes from " + socket.getRemoteSocketAddress());
  }

  public RouterCommandHandler getHandler() {
    return handler;
  }
}
