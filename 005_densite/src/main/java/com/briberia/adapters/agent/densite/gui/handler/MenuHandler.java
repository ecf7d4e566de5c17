/*
 * Contract for LCD menu handlers: draw on a session, report tag and display text, and switch
 * active state.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.core.DensiteSession;
import com.briberia.adapters.agent.densite.packets.DensiteOpcode;

public interface MenuHandler
{
	public void handle(DensiteSession session, DensiteOpcode opcode);


	public String getTag();

	public String getValue();

	public void setActive(boolean activ);
}
