/*
 * Handles front-panel navigation. It acknowledges, lets MenuManager process the navigate event,
 * and then applies the opcode to the current focus. Plus and minus carry an increment byte at
 * offset 0, while select and escape take no argument. Last, the handler of the active menu sees
 * the same opcode. The focus is fetched after the event is processed, and the active menu after
 * the focus has acted, so each step sees the state left by the one before.
 */
package com.briberia.adapters.agent.densite.messages;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.gui.Focus;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.MenuManagerEventEnum;
import com.briberia.adapters.agent.densite.gui.handler.MenuHandler;
import com.briberia.adapters.agent.densite.gui.parser.MenuEntry;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

import java.io.IOException;

public class GuiNavigateMessage 
extends
AbstractDensiteMessage
{    
    private static final int INCREMENT_OFFSET = 0;
    
    byte[] params = new byte[17];
    
    /**
     * Overwritten on each process call with the manager's focus at that moment.
     */
    Focus focus;
    
    public GuiNavigateMessage(DensiteOpcode opcode)
    {
        super(opcode);
    }

    public void process(DensiteSession session) throws IOException
    {
        MenuManager mgr = MenuManager.getInstance();
        
        session.sendACK();
        mgr.processEvent(MenuManagerEventEnum.guiNavigateEvent, session, opcode);
        
        focus = mgr.getFocus();
        // Opcodes other than these four leave the focus alone but still reach the menu handler
        // below.
        if (opcode.equals(DensiteOpcode.DISPLAY_PLUS))
            focus.eventPlus(getValueAsByte(INCREMENT_OFFSET));
        else if (opcode.equals(DensiteOpcode.DISPLAY_MINUS))
            focus.eventMinus(getValueAsByte(INCREMENT_OFFSET));                
        else if (opcode.equals(DensiteOpcode.DISPLAY_SELECT))
            focus.eventSelect();
        else if (opcode.equals(DensiteOpcode.DISPLAY_ESC))
            focus.eventEsc();
        
        // Give the menu handler a chance to do something
        MenuEntry entry = mgr.getActiveMenu();
        // Read after the focus event, so the handler called belongs to whichever menu is active
        // once that event has been handled.
        MenuHandler handler = entry.getHandlerInstance();
        handler.handle(session, opcode);
    }
}
