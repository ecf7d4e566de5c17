/*
 * Sets the card label from a received message. It acknowledges, decodes the valid bytes of the
 * buffer with the message's charset, passes the text to MenuManager as the new card label and logs
 * it.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class SetCardLabelMessage 
extends
AbstractDensiteMessage
{    
    public SetCardLabelMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        session.sendACK();
        
        // Decodes from byte 0 up to getLength() whatever the buffer's position, so a length of 0
        // gives an empty label.
        CharBuffer c = getCharset().decode(
                ByteBuffer.wrap(buffer.array(), 0,  getLength()));
        
        MenuManager.getInstance().setCardLabel(c.toString());
        
        log.warn("received SetCardLabelMessage. setting card Label to [" +
                c.toString() + "]");
    }
}
