// Stands in for the platform's Probel SW-P-08 control server (a third-party protocol, not rebuilt): serves panels in the stand-in's line form.
package com.briberia.icontrol.ndac.router.protocol.probel;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.ndac.router.server.RouterProtocolServer;

public class ProbelSWP08SocketThreadServer extends RouterProtocolServer {
  public ProbelSWP08SocketThreadServer(RouterCommandHandler handler) {
    super(8008, 0, 0, handler);
  }
}
