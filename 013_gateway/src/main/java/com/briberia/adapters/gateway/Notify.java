package com.briberia.adapters.gateway;

import java.net.Socket;

/**
 * Told by a session when its connection ends.
 */
public interface Notify {

    void handlerCallback(Socket socket);
}
