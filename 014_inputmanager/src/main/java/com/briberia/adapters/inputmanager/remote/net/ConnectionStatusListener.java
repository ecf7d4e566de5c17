package com.briberia.adapters.inputmanager.remote.net;

/**
 * Told when a connection of the input manager's link opens or closes, with its socket id.
 */
public interface ConnectionStatusListener {

    void onConnectionOpen(String socketId);

    void onConnectionClose(String socketId);
}
