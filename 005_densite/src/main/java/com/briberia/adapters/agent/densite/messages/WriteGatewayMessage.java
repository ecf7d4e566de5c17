/*
 * Forwards a message's content to a gateway connection. It looks up the GatewaySession for the
 * Densite session, and if that fails it replies with a NACK carrying the single byte 0x0b.
 * Otherwise it writes the valid bytes of the buffer to the gateway socket and acknowledges.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.gateway.util.GatewaySession;

import java.io.IOException;
import java.io.OutputStream;

public class WriteGatewayMessage 
extends
AbstractGatewayMessage
{
	public WriteGatewayMessage(DensiteOpcode opcode)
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
            // The NACK is built by hand as a REPLY whose opcode is NACK and whose one parameter
            // byte is 0x0b.
            byte[] params = new byte[1];
            params[0] = 0x0b;
            session.sendMsg(DensitePDU.REPLY, DensiteOpcode.NACK, params);
            
            return;
        }
        
        OutputStream out = gwSession.getSocket().getOutputStream();
        // An IOException from the write leaves the method before sendACK, so a failed write is
        // never acknowledged.
        out.write(buffer.array(), 0, getLength());
        session.sendACK();
    }
}
