/*
 * Polls the gateway socket for the pass-through: bytes already waiting are read without blocking
 * and returned in a GATEWAY reply, capped at one full payload.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.gateway.util.GatewaySession;

import java.io.IOException;
import java.io.InputStream;

/**
 * GATEWAY: the bytes the gateway has sent since the last read (none when it sent nothing).
 */
public class ReadGatewayMessage
extends
AbstractGatewayMessage
{
    public ReadGatewayMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        GatewaySession gwSession;
        try
        {
            gwSession = getGWSession(session);
        }
        catch (Exception e)
        {
            // If no gateway session can be obtained, the request gets NACK 0x0b and processing
            // stops.
            session.sendNACK(0x0b);
            return;
        }
        InputStream in = gwSession.getSocket().getInputStream();
        // Sizing the buffer by available() keeps the read from blocking.
        byte[] data = new byte[Math.min(in.available(), MAX_FULLPAYLOAD_LENGTH)];
        int len = data.length > 0 ? in.read(data) : 0;
        // A read at end of stream returns -1, which Math.max turns into an empty reply.
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.GATEWAY.getValue(), data, Math.max(len, 0));
    }
}
