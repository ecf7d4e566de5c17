// Stands in for the platform's router control protocol servers (third-party protocols, not rebuilt): one plain line form for all.
package com.briberia.icontrol.ndac.router.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.icontrol.ndac.router.common.RouterCommandHandler;
import com.briberia.icontrol.routers.common.LogicalRouter;
import com.briberia.icontrol.socket.SocketThreadServer;

/**
 * A panel's requests, one a line, go to the logical router that the command handler gives for the
 * server's matrix ID, on the server's level unless the line names one:
 * {@code XP <dest> <src> [<level>]} sets a crosspoint (answer {@code OK}), {@code TALLY <dest> [<level>]}
 * answers {@code TALLY <dest> <src>}; a failure answers {@code ERR <reason>}.
 */
public abstract class RouterProtocolServer extends SocketThreadServer {
  private static final Log log = LogFactory.getLog(RouterProtocolServer.class);

  private final int matrixID;
  private final int levelID;
  private final RouterCommandHandler handler;

  protected RouterProtocolServer(int defaultPort, int matrixID, int levelID, RouterCommandHandler handler) {
    super(defaultPort);
    this.matrixID = matrixID;
    this.levelID = levelID;
    this.handler = handler;
  }

  protected void serve(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      log.debug(getClass().getSimpleName() + " read '" + line + "' from " + socket.getRemoteSocketAddress());
      out.println(answer(line.trim().split("\\s+")));
    }
  }

  private String answer(String[] request) {
    LogicalRouter router = handler.getLogicalRouter(matrixID);
    if (router == null) {
      return "ERR no router " + matrixID;
    }
    try {
      if (request[0].equalsIgnoreCase("XP") && (request.length == 3 || request.length == 4)) {
        int dest = Integer.parseInt(request[1]);
        router.setCrosspoints(Integer.parseInt(request[2]), dest, new int[] {level(request, 3)});
        return "OK";
      }
      if (request[0].equalsIgnoreCase("TALLY") && (request.length == 2 || request.length == 3)) {
        int dest = Integer.parseInt(request[1]);
        int level = level(request, 2);
        int[] levelIds = router.getLevelIds();
        for (int i = 0; i < levelIds.length; i++) {
          if (levelIds[i] == level) {
            return "TALLY " + dest + " " + router.getCrosspointStatus(dest)[i];
          }
        }
        return "ERR no level " + level;
      }
      return "ERR unknown request";
    } catch (Exception e) {
      return "ERR " + e.getMessage();
    }
  }

  private int level(String[] request, int index) {
    return request.length > index ? Integer.parseInt(request[index]) : levelID;
  }

  public int getMatrixID() {
    return matrixID;
  }

  public int getLevelID() {
    return levelID;
  }

  public RouterCommandHandler getHandler() {
    return handler;
  }
}
