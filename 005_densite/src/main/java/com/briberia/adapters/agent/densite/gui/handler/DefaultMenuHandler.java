/*
 * A menu handler for plain entries: it passes the entry to the base class, always reports the same
 * fixed tag and has no value.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;

/**
 * Shows the entry label.
 */
public class DefaultMenuHandler extends AbstractHandler implements MenuHandler
{
	private final static String TAG = "DefaultMenuHandler";

	public DefaultMenuHandler(AbstractEntry entry)
	{
		super(entry);
	}

	public String getTag()
	{
		return TAG;
	}

	public String getValue()
	{
		return null;
	}
}
