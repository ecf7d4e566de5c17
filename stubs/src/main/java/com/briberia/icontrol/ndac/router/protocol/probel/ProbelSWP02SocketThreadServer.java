// Stands in for the platform's Probel SW-P-02 control server (a third-party protocol, not rebuilt): serves panels in the stand-in's line form.
package com.briberia.icontrol.ndac.router.protocol.probel;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.ndac.router.server.RouterProtocolServer;

public class ProbelSWP02SocketThreadServer extends RouterProtocolServer {
  public ProbelSWP02SocketThreadServer(int matrixID, int levelID, RouterCommandHandler handler) {
    super(8002, matrixID, levelID, handler);
  }
}
