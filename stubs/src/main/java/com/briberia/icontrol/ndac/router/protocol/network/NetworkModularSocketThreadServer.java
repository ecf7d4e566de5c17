// Stands in for the platform's Network Modular control server (a third-party protocol, not rebuilt): serves panels in the stand-in's line form.
package com.briberia.icontrol.ndac.router.protocol.network;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.ndac.router.server.RouterProtocolServer;

public class NetworkModularSocketThreadServer extends RouterProtocolServer {
  public NetworkModularSocketThreadServer(int matrixID, RouterCommandHandler handler) {
    super(8003, matrixID, 0, handler);
  }
}
