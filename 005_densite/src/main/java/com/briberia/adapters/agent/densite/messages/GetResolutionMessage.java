/*
 * Replies with the resolution currently set on a head: the head byte, followed by the resolution
 * manager's friendly name for it, 0-terminated.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;

/**
 * RESOLUTION: the head and the friendly name of its resolution.
 */
public class GetResolutionMessage
extends
AbstractDensiteMessage
{
    public GetResolutionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        // The head is the first parameter byte read as unsigned, so 0x81 gives head 129; with no
        // parameters it defaults to 0.
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.RESOLUTION,
                ResolutionMessageUtil.getParams(head, manager.getResolutionFriendlyName(head)));
    }
}
