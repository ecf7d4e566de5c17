package com.briberia.adapters.agent.calibration.comm;

import com.briberia.adapters.agent.calibration.CalibrationServerAgent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives calibration commands from the tools over TCP and hands them to the calibration agent.
 * <p>
 * Wire format, one request after the other on a connection: the card id (2-byte length, then
 * modified UTF-8 as DataOutputStream.writeUTF), the length of the pcode binary (4 bytes), the
 * binary. The server answers each request with one byte: 0 once it is dispatched, 1 when it is
 * refused.
 *
 * @property.configuration
 *
 *      com.briberia.adapters.agent.calibration.port   System property with the TCP port (default 7021)
 */
public class CalibrationServer implements Runnable {

    private static final Log log = LogFactory.getLog(CalibrationServer.class);

    /** System property with the port */
    public static final String PORT_PROPERTY = "com.briberia.adapters.agent.calibration.port";

    /** Port used when the property is not set */
    public static final int DEFAULT_PORT = 7021;

    /** Largest binary accepted in one request */
    static final int MAX_BINARY = 65536;

    private final InetAddress bindAddress;
    private final CalibrationServerAgent agent;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private ServerSocket serverSocket;

    public CalibrationServer(InetAddress bindAddress, CalibrationServerAgent agent) {
        this.bindAddress = bindAddress;
        this.agent = agent;
    }

    /** The port of the server: the system property, else the default. */
    public static int getPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(getPort(), 50, bindAddress);
        Thread thread = new Thread(this, "CalibrationServer " + serverSocket.getLocalSocketAddress());
        thread.setDaemon(true);
        thread.start();
        log.info("Calibration server listening on " + serverSocket.getLocalSocketAddress());
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            log.warn("Cannot close the calibration server", e);
        }
        serverSocket = null;
    }

    public void run() {
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread("CalibrationServer client " + client.getRemoteSocketAddress()) {
                    public void run() {
                        serve(client);
                    }
                };
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log.error("Cannot accept a calibration client", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String cardId;
                try {
                    cardId = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                int length = in.readInt();
                if (length < 0 || length > MAX_BINARY) {
                    log.error("Refused a calibration of " + length + " bytes");
                    out.writeByte(1);
                    return;
                }
                byte[] binary = new byte[length];
                in.readFully(binary);
                agent.dispatchCalibration(binary, cardId);
                out.writeByte(0);
                out.flush();
            }
        } catch (SocketException e) {
            // closed by stop() or by the client
        } catch (IOException e) {
            log.warn("Calibration client failed", e);
        } finally {
            clients.remove(client);
        }
    }
}
