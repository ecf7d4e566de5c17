package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.gui.Focus;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;

/**
 * A handler that takes the navigation keys while its entry is edited.
 */
public abstract class AbstractFocusHandler extends AbstractHandler implements Focus
{
	public AbstractFocusHandler(AbstractEntry entry)
	{
		super(entry);
	}

	/**
	 * Gives the keys back to the menu and leaves this entry for the level above.
	 */
	protected void exitEsc()
	{
		MenuManager manager = MenuManager.getInstance();
		manager.setFocus(manager);
		manager.eventEsc();
	}
}
