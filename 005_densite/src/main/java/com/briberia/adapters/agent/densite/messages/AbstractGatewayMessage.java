package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.gateway.util.GatewaySession;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pass-through to the gateway service: each Densite session has its own connection to the
 * gateway port, opened on first use and closed when the session ends.
 */
public abstract class AbstractGatewayMessage extends AbstractDensiteMessage
{
    private static final Map<DensiteSession, GatewaySession> gwSessions = new ConcurrentHashMap<DensiteSession, GatewaySession>();

    private static volatile String gatewayHost;
    private static volatile int gatewayPort;

    public AbstractGatewayMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    /**
     * Sets where the gateway service listens; port 0 leaves the pass-through off.
     */
    public static void setGatewayAddress(String host, int port)
    {
        gatewayHost = host;
        gatewayPort = port;
    }

    /**
     * @return the open gateway connection of the session
     * @throws Exception if no gateway is set or it cannot be reached
     */
    protected GatewaySession getGWSession(DensiteSession session) throws Exception
    {
        GatewaySession gw = gwSessions.get(session);
        if (gw == null || gw.getSocket().isClosed())
        {
            if (gatewayPort == 0)
                throw new IllegalStateException("no gateway port set");
            gw = new GatewaySession(gatewayHost, gatewayPort);
            gwSessions.put(session, gw);
        }
        return gw;
    }

    /**
     * Closes and forgets the gateway connection of a session that ended.
     */
    public static void closeGWSession(DensiteSession session)
    {
        GatewaySession gw = gwSessions.remove(session);
        if (gw != null)
        {
            try
            {
                gw.getSocket().close();
            }
            catch (IOException e)
            {
                // closing anyway
            }
        }
    }
}
