package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.MenuManagerEventEnum;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * The card was selected on the frame: the menu opens, or closes when it is open.
 */
public class CardSelectMessage
extends
AbstractDensiteMessage
{
    public CardSelectMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        session.sendACK();
        MenuManager.getInstance().processEvent(MenuManagerEventEnum.cardSelectEvent, session, opcode);
    }
}
