/*
 * Replies with the resolution detected on a head's input. The head comes from the first parameter
 * byte, and the reply packs the head with the resolution manager's friendly name for it.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;

/**
 * DETECTED_RESOLUTION: the head and the friendly name of the resolution its input reports.
 */
public class GetDetectedResolutionMessage
extends
AbstractDensiteMessage
{
    public GetDetectedResolutionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        // Masking with 0xFF reads the byte as unsigned (0 to 255), and a request with no
        // parameters asks for head 0.
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.DETECTED_RESOLUTION,
                ResolutionMessageUtil.getParams(head, manager.getDetectedResolutionFriendly(head)));
    }
}
