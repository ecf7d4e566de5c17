package com.briberia.adapters.inputmanager.remote.net;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Names a connection. Only the ports and the peer's address are used: they stay readable after the
 * socket is closed, so a connection keeps its id to the end.
 */
public final class Utils {

    private Utils() {
    }

    /** The id of the connection as this end names it: local port, then the peer. */
    public static String getLocalSocketId(Socket socket) {
        return socket.getLocalPort() + ">" + getRemoteSocketId(socket);
    }

    /** The peer's end of the connection: its address and port. */
    public static String getRemoteSocketId(Socket socket) {
        InetAddress address = socket.getInetAddress();
        return ((address == null) ? "?" : address.getHostAddress()) + ":" + socket.getPort();
    }
}
