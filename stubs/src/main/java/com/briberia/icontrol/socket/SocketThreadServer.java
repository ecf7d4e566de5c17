// Stands in for the platform's socket server: listens on its TCP port at the machine address and serves each connection on a thread.
package com.briberia.icontrol.socket;

import com.briberia.commons.lang.NativeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The port is the setting <class name>.port, else the default of the subclass. */
public abstract class SocketThreadServer {
  private static final Log log = LogFactory.getLog(SocketThreadServer.class);

  private final int port;
  private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
  private ServerSocket server;

  protected SocketThreadServer(int defaultPort) {
    this.port = Integer.getInteger(getClass().getName() + ".port", defaultPort);
  }

  public int getPort() {
    return port;
  }

  public synchronized void listenSocket() {
    if (server != null) {
      return;
    }
    try {
      String host = NativeInfo.getFrameIPAddress();
      server = new ServerSocket(port, 50, InetAddress.getByName(host));
    } catch (IOException e) {
      log.error(getClass().getSimpleName() + " cannot listen on port " + port, e);
      return;
    }
    final ServerSocket listening = server;
    Thread accept = new Thread(() -> {
      while (!listening.isClosed()) {
        try {
          Socket socket = listening.accept();
          connections.add(socket);
          Thread serve = new Thread(() -> serveConnection(socket), getClass().getSimpleName() + " " + socket.getRemoteSocketAddress());
          serve.setDaemon(true);
          serve.start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    }, getClass().getSimpleName() + " on " + port);
    accept.setDaemon(true);
    accept.start();
    log.info(getClass().getSimpleName() + " listening on port " + port);
  }

  private void serveConnection(Socket socket) {
    try (Socket open = socket) {
      serve(open);
    } catch (IOException e) {
      log.debug("Connection closed: " + e);
    } finally {
      connections.remove(socket);
    }
  }

  /** Reads the requests of a connection and answers them, by the protocol of the subclass, until it closes. */
  protected abstract void serve(Socket socket) throws IOException;

  public List<Socket> getConnections() {
    return connections;
  }

  public synchronized void stop() {
    if (server == null) {
      return;
    }
    try {
      server.close();
      for (Socket socket : connections) {
        socket.close();
      }
    } catch (IOException e) {
      log.debug("Closing " + e);
    }
    server = null;
  }
}
