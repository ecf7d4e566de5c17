/*
 * Replies to a card-status request with two bytes taken from the shared alarm and report manager:
 * the state index, then 1 or 0 for the GPI line.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.adapters.agent.densite.packets.DensitePDU;
import com.briberia.adapters.agent.densite.status.DensiteAlarmAndReportManager;

import java.io.IOException;

/**
 * CARD_STATUS: the card's severity (the index of its front LED state) and its GPI report state.
 */
public class GetCardStatusMessage
extends
AbstractDensiteMessage
{
    public GetCardStatusMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        DensiteAlarmAndReportManager manager = DensiteAlarmAndReportManager.getInstance();
        // Only the low 8 bits of the state index survive the byte cast, and the request's
        // parameters are not read.
        byte[] status = new byte[] { (byte) manager.getState().getIndex(), (byte) (manager.getGpiState() ? 1 : 0) };
        session.sendMsg(DensitePDU.REPLY, DensiteOpcode.CARD_STATUS, status);
    }
}
