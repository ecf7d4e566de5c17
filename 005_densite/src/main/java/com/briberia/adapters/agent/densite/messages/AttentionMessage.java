/*
 * Acknowledges the controller's attention request, then hands an attention event with this opcode
 * to the shared menu manager.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.MenuManagerEventEnum;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

/**
 * The controller asks for the front-panel menu: it opens and shows its first entry.
 */
public class AttentionMessage
extends
AbstractDensiteMessage
{
    public AttentionMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        // The ACK is sent first, so it reaches the controller even when the menu step fails.
        session.sendACK();
        MenuManager.getInstance().processEvent(MenuManagerEventEnum.attentionEvent, session, opcode);
    }
}
