/*
 * Replies with every resolution the manager offers, by friendly name: one head byte, then each
 * name with its own 0 terminator, all joined into a single RESOLUTIONS payload.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;

/**
 * RESOLUTIONS: the head, then the friendly names of the resolutions, each ended by a 0 byte.
 */
public class GetResolutionsMessage
extends
AbstractDensiteMessage
{
    public GetResolutionsMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        ResolutionManager manager = ResolutionManager.getInstance();
        int head = getLength() > 0 ? getValueAsByte(0) & 0xFF : 0;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(head);
        // Each name is encoded by the shared parameter builder, and its leading head byte is
        // skipped so the head appears only once. For example, names "A" and "B" give head, 'A', 0,
        // 'B', 0.
        for (String name : manager.getResolutionsFriendlyNames())
        {
            byte[] one = ResolutionMessageUtil.getParams(head, name);
            out.write(one, 1, one.length - 1);
        }
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.RESOLUTIONS, out.toByteArray());
    }
}
