package com.briberia.adapters.agent.spi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Implementation of a data source for a device over TCP.
 * 
 */
public class TCPProtocol implements NetworkProtocol {
  private static final Logger log =
                                      Logger.getLogger(TCPProtocol.class);

  /**
   * System property containing a local address to bind to.
   */
  public static final String LOCAL_INET_ADDRESS =
                                                  "com.briberia.icontrol.routers.common.device.TCPDataSource.LOCAL_INET_ADDRESS";

  /**
   * Number of milliseconds to wait after accepting a connection before accepting the next one.
   */
  public static final int ACCEPT_DELAY = 1000;

  /** Port to listen to. */
  private final int port;

  /** Data source listener. */
  private volatile NetworkDataSourceListener listener;

  /**
   * Owns the server socket and the single current Reader.
   */
  private final Connector connector;

  /**
   * Constructor.
   * 
   * @param port
   *          Port to listen to.
   * @throws IOException
   *           Unable to listen to the given port.
   */
  public TCPProtocol(final int port) throws IOException {
    this.port = port;

    if (log.isDebugEnabled()) {
      log.debug("Opening on port "
                + port);
    }

    // When the system property is set, the socket binds only to that host name or literal address.
    final String localInetAddress =
                                    System.getProperty(LOCAL_INET_ADDRESS);
    final ServerSocket serverSocket;
    if (localInetAddress != null) {
      // Bind to the configured local address only.
      serverSocket =
                     new ServerSocket(port, 1, InetAddress.getByName(localInetAddress));
    } else {
      // Backlog of 1: at most one connection waits in the queue while the Connector is busy.
      serverSocket = new ServerSocket(port, 1);
    }

    this.connector = new Connector(serverSocket);
    // Accepting runs on its own thread. The constructor returns once the port is bound.
    new Thread(this.connector).start();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.NetworkProtocol#close()
   */
  public void close() {
    // The listener is cleared first, so a Reader that starts afterwards delivers nothing.
    this.listener = null;
    this.connector.close();
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.briberia.adapters.agent.spi.NetworkProtocol#setDataListener(com.briberia.adapters.agent.spi.NetworkDataSourceListener)
   */
  public void setDataListener(final NetworkDataSourceListener listener) {
    // With assertions disabled, a null listener is ignored and the current one is kept.
    assert listener != null : "The listener may not be null.";
    if (listener == null) {
      return;
    }
    this.listener = listener;
  }

  /**
   * Class used to accept connections from senders.
   * 
   */
  private class Connector implements Runnable {
    /** Server socket accepting the connections. */
    private final ServerSocket serverSocket;

    /** TCP Reader. */
    private Reader reader;

    /** Whether we are stopped or not. */
    private volatile boolean stop;

    /**
     * Constructor.
     * 
     * @param serverSocket
     *          the Server Socket.
     */
    public Connector(final ServerSocket serverSocket) {
      this.serverSocket = serverSocket;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
      Thread.currentThread().setName("TCP connector on port "
                                     + TCPProtocol.this.port);

      try {
        while (!this.stop) {
          try {
            // Wait for a client to connect.
            final Socket clientSocket = this.serverSocket.accept();

            // accept() blocks outside the lock, so close() can take the lock and close the socket
            // to unblock it. stop is checked again here, so no Reader starts after close().
            synchronized (this) {
              if (this.stop) {
                try {
                  clientSocket.close();
                } catch (IOException e) {
                  // Just close.
                }
                return;
              }

              // Only one session at a time: a new connection ends the previous one.
              if (this.reader != null) {
                // Close the previous session
                this.reader.close();
              }
              this.reader = new Reader(clientSocket);
              new Thread(this.reader).start();

              // wait() releases the lock, so close() can run during the pause. Its notifyAll ends
              // the pause early.
              try {
                // Pause before accepting the next connection.
                this.wait(ACCEPT_DELAY);
              } catch (InterruptedException e) {
                return;
              }
            }
          } catch (Exception e) {
            // After stop, the exception comes from closing the socket and is expected, so it is
            // not logged.
            if (!this.stop) {
              TCPProtocol.log.debug("Exception while accepting connections", e);
            }
          }
        }
      } finally {
        // However the loop ends, the server socket and the current Reader are closed.
        this.close();
      }
    }

    /**
     * Stops this Connector.
     */
    public synchronized void close() {
      this.stop = true;
      try {
        this.serverSocket.close();
      } catch (IOException e) {
        // Just close.
      }
      if (this.reader != null) {
        this.reader.close();
      }

      // Wakes the Connector if it is pausing in wait().
      this.notifyAll();
    }
  }

  /** Reader class handling incoming TCP data. */
  private class Reader implements Runnable {
    /** Connection socket with the distant client. */
    private final Socket socket;

    /** InputStream from which to read. */
    private final InputStream inputStream;

    /** Associated thread. */
    private volatile Thread thread;

    /** Whether we are stopped or not. */
    private volatile boolean stop;

    /**
     * Constructor.
     * 
     * @param socket
     *          connection socket of a distant client.
     * @throws IOException
     *           while getting the socket inputstream.
     */
    public Reader(final Socket socket) throws IOException {
      this.socket = socket;
      this.inputStream =
                         new BufferedInputStream(socket.getInputStream());
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
      // Recorded so close() can interrupt this thread.
      this.thread = Thread.currentThread();
      this.thread.setName("TCP reader on port "
                          + TCPProtocol.this.port);

      try {
        // The listener consumes the stream on this thread. When handleTCP returns, the connection
        // is closed.
        if (TCPProtocol.this.listener != null) {
          TCPProtocol.this.listener.handleTCP(this.inputStream);
        }
      } catch (Exception e) {
        if (!this.stop) {
          TCPProtocol.log.debug("Exception while reading TCP data.", e);
        }
      } finally {
        this.close();
      }
    }

    /**
     * Stops this Reader.
     */
    public void close() {
      // Runs from both the Connector and the Reader thread. Closing an already closed socket has
      // no effect.
      this.stop = true;

      // Close either the input stream or output stream or both if we don't
      // know which one is blocking.
      try {
        this.socket.getOutputStream().close();
      } catch (IOException e) {
        // nothing to do
      }
      try {
        this.inputStream.close();
      } catch (IOException e) {
        // nothing to do
      }

      try {
        this.socket.close();
      } catch (IOException e) {
        // nothing to do
      }

      // Unblock the reader if it doesn't support interruptions.
      if (this.thread != null) {
        // Interrupting the thread also ends a listener that is blocked in a wait or sleep rather
        // than a read.
        this.thread.interrupt();
      }
    }
  }
}
