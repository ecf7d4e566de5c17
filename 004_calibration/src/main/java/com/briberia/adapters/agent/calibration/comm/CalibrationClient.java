package com.briberia.adapters.agent.calibration.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends calibration commands to the {@link CalibrationServer}, in its wire format, on one connection.
 */
public class CalibrationClient {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** Connects to the server at the address, on its port. */
    public CalibrationClient(InetAddress address) throws IOException {
        this(address, CalibrationServer.getPort());
    }

    public CalibrationClient(InetAddress address, int port) throws IOException {
        socket = new Socket(address, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Sends the pcodes for the card and waits until the server has dispatched them.
     *
     * @throws IOException when the connection fails or the server refuses them
     */
    public synchronized void calibrate(byte[] pcodes, String cardId) throws IOException {
        out.writeUTF(cardId);
        out.writeInt(pcodes.length);
        out.write(pcodes);
        out.flush();
        if (in.readByte() != 0) {
            throw new IOException("The calibration server refused the pcodes for card " + cardId);
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }
}
