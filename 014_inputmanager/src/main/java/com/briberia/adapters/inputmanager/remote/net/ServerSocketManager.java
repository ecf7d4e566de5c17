/*
 * Accepts TCP clients on PORT at the given address and, for each one, records the socket under its
 * local id, starts a CommandSender and a CommandListener on it, then reports the id to the
 * listener. The accept call times out every SOCKET_RECONNECT_DELAY ms so the loop can see
 * shouldRun() turn false. The sockets map is shared by the accept thread, the senders' close
 * callbacks and stop(), and close() shuts the server socket and every recorded connection.
 */
package com.briberia.adapters.inputmanager.remote.net;

import com.briberia.adapters.inputmanager.remote.command.engine.CommandListener;
import com.briberia.adapters.inputmanager.remote.command.engine.CommandSender;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server end of the input manager's link: listens on PORT at the given address and, for each
 * client that connects, starts a CommandSender and a CommandListener on the connection.
 */
public class ServerSocketManager extends SocketManager implements ConnectionStatusListener {

    private final ServerSocket serverSocket;
    private final ConnectionStatusListener listener;
    private final Map<String, Socket> sockets = Collections.synchronizedMap(new HashMap<String, Socket>());

    public ServerSocketManager(String address, ConnectionStatusListener listener) throws IOException {
        this.listener = listener;
        this.serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        // With the default 2000 ms, a cleared shouldRun() is noticed within about two seconds even
        // if stop() never closes the socket.
        serverSocket.setSoTimeout((int) SOCKET_RECONNECT_DELAY);
    }

    @Override
    public void run() {
        taskStarted();
        getLog().info("Listening on " + serverSocket.getLocalSocketAddress());
        while (shouldRun()) {
            try {
                open(serverSocket.accept());
            } catch (SocketTimeoutException e) {
                // checks shouldRun()
            } catch (IOException e) {
                // Closing the server socket makes a pending accept throw, which is expected during
                // shutdown and so is not logged.
                if (shouldRun()) {
                    getLog().error("Unable to accept a connection.", e);
                }
            }
        }
        // Runs after stop() has already called close(); closing an already closed socket has no
        // effect.
        close();
        taskStopped();
    }

    private void open(Socket socket) throws IOException {
        String socketId = Utils.getLocalSocketId(socket);
        // Recorded before the sender starts, so a close callback that arrives at once finds the
        // entry to remove, and close() can reach the socket.
        sockets.put(socketId, socket);
        try {
            new CommandSender(socket, true, this).start();
            new CommandListener(socket).start();
        } catch (IOException e) {
            sockets.remove(socketId);
            socket.close();
            throw e;
        }
        getLog().debug("Client connected: " + socketId);
        listener.onConnectionOpen(socketId);
    }

    /**
     * Nothing to do here: open() reports the new connection to the listener itself.
     */
    public void onConnectionOpen(String socketId) {
    }

    /** Told by the connection's CommandSender once the connection is closed. */
    public void onConnectionClose(String socketId) {
        sockets.remove(socketId);
        listener.onConnectionClose(socketId);
    }

    @Override
    public void stop() {
        super.stop();
        // Closing here ends a blocked accept at once instead of waiting for the timeout.
        close();
    }

    /** Stops listening and closes every connection. */
    private void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        List<Socket> open;
        synchronized (sockets) {
            // The copy is taken under the lock, so close callbacks that remove entries from other
            // threads cannot disturb the loop below.
            open = new ArrayList<Socket>(sockets.values());
        }
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
