// Stands in for the platform's NVision NP0016 control server (a third-party protocol, not rebuilt): serves panels in the stand-in's line form.
package com.briberia.icontrol.ndac.router.protocol.nvision;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.ndac.router.server.RouterProtocolServer;

public class NVisionNP0016SocketThreadServer extends RouterProtocolServer {
  public NVisionNP0016SocketThreadServer(int matrixID, RouterCommandHandler handler) {
    super(8016, matrixID, 0, handler);
  }
}
