package com.briberia.adapters.inputmanager.remote.net;

import com.briberia.adapters.inputmanager.thread.Task;

/**
 * Base of the two ends of the input manager's TCP link. The settings are system properties
 * (conf/system.properties).
 */
public abstract class SocketManager extends Task {

    /** The TCP port the input manager server listens on, at the machine address. */
    public static final int PORT = Integer.getInteger("com.briberia.adapters.inputmanager.port", 9010);

    /** Pause between two checks of the connection (and two connection attempts), in ms. */
    public static final long SOCKET_RECONNECT_DELAY = Long.getLong("com.briberia.adapters.inputmanager.reconnectDelay", 2000);

    /** A connection that brings nothing (not even a Poke) for this long is closed, in ms. */
    public static final int CONNECTION_TIMEOUT = Integer.getInteger("com.briberia.adapters.inputmanager.connectionTimeout", 15000);
}
