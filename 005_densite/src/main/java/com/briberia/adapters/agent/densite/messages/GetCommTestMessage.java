/*
 * Echo test for the link: the parameters received are sent straight back in a COMM_TEST reply, and
 * no separate ACK is sent.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;

import java.io.IOException;

/**
 * Communication test: the parameters come back in COMM_TEST.
 */
public class GetCommTestMessage
extends
AbstractDensiteMessage
{
    public GetCommTestMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.COMM_TEST, getParams());
    }
}
