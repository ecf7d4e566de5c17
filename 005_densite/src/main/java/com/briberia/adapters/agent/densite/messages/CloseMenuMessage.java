/*
 * Acknowledges the controller's close-menu request, then hands a close-menu event with this opcode
 * to the shared menu manager.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.MenuManagerEventEnum;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * The controller leaves the front-panel menu.
 */
public class CloseMenuMessage
extends
AbstractDensiteMessage
{
    public CloseMenuMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        // Because the ACK goes out before the menu event, a failure in the menu manager still
        // leaves the PDU answered.
        session.sendACK();
        MenuManager.getInstance().processEvent(MenuManagerEventEnum.closemenuEvent, session, opcode);
    }
}
