/*
 * Keeps a client connection to the frame address open, reconnecting after loss. With no socket,
 * run tries to connect and, on success, starts a CommandSender and a CommandListener on the same
 * socket and reports the opening. Once the socket is found closed, run clears it through close and
 * retries at once; otherwise it waits up to SOCKET_RECONNECT_DELAY between checks. close is
 * synchronized and also wakes that wait.
 */
package com.briberia.adapters.inputmanager.remote.net;

import com.briberia.adapters.inputmanager.remote.command.engine.CommandListener;
import com.briberia.adapters.inputmanager.remote.command.engine.CommandSender;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ClientSocketManager extends SocketManager {

    private Socket socket;
    private final ConnectionStatusListener listener;
    private final String frameIpAddress;

    public ClientSocketManager(String frameIpAddress, ConnectionStatusListener listener) {
        this.frameIpAddress = frameIpAddress;
        this.listener = listener;
    }

    @Override
    public void run() {
        taskStarted();
        while (shouldRun()) {
            if (socket == null) {
                try {
                    InetAddress address = InetAddress.getByName(frameIpAddress);
                    socket = new Socket(address, SocketManager.PORT);
                    getLog().debug("Client socket connected address=" + frameIpAddress + " port=" + PORT);
                    // If the task was stopped while connecting, the loop ends and the final close
                    // closes the socket that was just opened.
                    if (!shouldRun()) {
                        continue;
                    }
                    CommandSender cmdSender = new CommandSender(socket, true, null);
                    cmdSender.start();
                    CommandListener cmdListener = new CommandListener(socket);
                    cmdListener.start();
                    listener.onConnectionOpen(Utils.getLocalSocketId(socket));
                } catch (Exception e) {
                    getLog().debug("Unable to open socket: " + "address=" + frameIpAddress + " port=" + PORT);
                }
            } else {
                if (socket.isClosed()) {
                    close();
                    getLog().debug("Reconnecting the socket.");
                    // Skips the delay so the reconnect attempt follows immediately.
                    continue;
                }
            }

            try {
                synchronized (this) {
                    // Waiting on this releases the monitor; the notifyAll in close ends the wait
                    // early.
                    wait(SOCKET_RECONNECT_DELAY);
                }
            } catch (InterruptedException ignore) {
            }
        }

        close();
        taskStopped();
    }

    public synchronized void close() {
        // Only acts while a socket is held, so repeated calls report each closure once.
        if(socket != null) {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            // The id is read before the field is cleared.
            String socketId = Utils.getLocalSocketId(socket);
            socket = null;
            listener.onConnectionClose(socketId);
            notifyAll();
            getLog().debug("Socket closed: " + socketId);
        }

    }

    public String debugGetStatus() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Status: ");
        buffer.append(isRunning() ? "Running" : "Stopped");
        buffer.append(", Socket: ");
        // The field is read once so a concurrent close cannot null it between the check and the
        // use.
        Socket currentSocket = socket;
        buffer.append(currentSocket == null ? "null" : Utils.getLocalSocketId(currentSocket));
        return buffer.toString();
    }
}
