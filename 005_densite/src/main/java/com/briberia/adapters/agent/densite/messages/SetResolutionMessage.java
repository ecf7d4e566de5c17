package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * Sets the resolution of a head from its friendly name (the head, then the name); an unknown name gives NACK 0x0b.
 */
public class SetResolutionMessage
extends
AbstractDensiteMessage
{
    public SetResolutionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        try
        {
            manager.setResolutionFromFriendlyName(head, ResolutionMessageUtil.getName(getParams(), 1));
        }
        catch (Exception e)
        {
            log.warn("cannot set resolution: " + e.getMessage());
            session.sendNACK(0x0b);
            return;
        }
        session.sendACK();
    }
}
