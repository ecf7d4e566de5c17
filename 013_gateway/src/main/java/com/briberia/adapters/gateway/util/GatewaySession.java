package com.briberia.adapters.gateway.util;

import java.io.IOException;
import java.net.Socket;

/**
 * A client connection to the gateway service, through which a Densite controller talks to the
 * gateway.
 */
public class GatewaySession
{
    private final Socket socket;

    public GatewaySession(String host, int port) throws IOException
    {
        socket = new Socket(host, port);
    }

    public Socket getSocket()
    {
        return socket;
    }
}
