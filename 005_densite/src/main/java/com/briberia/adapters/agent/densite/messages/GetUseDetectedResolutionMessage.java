/*
 * Replies with whether a head follows its detected input resolution: a two-byte payload holding
 * the head, then 1 or 0 from the resolution manager's automatic detection flag.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;

/**
 * USE_DETECTED_RESOLUTION: the head, then 1 when it follows the detected resolution, else 0.
 */
public class GetUseDetectedResolutionMessage
extends
AbstractDensiteMessage
{
    public GetUseDetectedResolutionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        // The head is echoed as read (unsigned, 0 when there are no parameters), and the cast
        // keeps only its low 8 bits.
        byte[] params = new byte[] { (byte) head, (byte) (manager.isAutomaticResolutionDetection(head) ? 1 : 0) };
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.USE_DETECTED_RESOLUTION, params);
    }
}
