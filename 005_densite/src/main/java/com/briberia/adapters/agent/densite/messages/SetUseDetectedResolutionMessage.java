/*
 * Turns automatic following of the detected input resolution on or off for a head, using a head
 * byte and a flag byte, then acknowledges.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * Sets whether a head follows the detected resolution (the head, then 0 or 1).
 */
public class SetUseDetectedResolutionMessage
extends
AbstractDensiteMessage
{
    public SetUseDetectedResolutionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        // Both bytes are needed: a shorter request gets NACK 0x0b and changes nothing.
        if (getLength() < 2)
        {
            session.sendNACK(0x0b);
            return;
        }
        // Any nonzero flag byte turns it on.
        manager.setAutomaticResolutionDetection(head, getValueAsByte(1) != 0);
        session.sendACK();
    }
}
