/*
 * Fallback handling for an opcode: the parameter bytes are logged in hex with the sender, then the
 * PDU is acknowledged, with no other effect.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;
import com.briberia.commons.lang.HexaConverter;

import java.io.IOException;

/**
 * A generic message: its parameters are logged and it is acknowledged.
 */
public class GenericDensiteMessage
extends
AbstractDensiteMessage
{
    public GenericDensiteMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        // The parameters are only logged and no state changes.
        log.info("generic message from " + session.getRemote() + ": " + HexaConverter.arrayToHexString(getParams()));
        session.sendACK();
    }
}
