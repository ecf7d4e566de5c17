/*
 * Shows link state as the text that linkstate.bash, run through ProcessUtil.loadProcess, writes
 * into the first writer. The script runs again each time getValue is called, which
 * AbstractHandler.handle does on every redraw.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.commons.process.ProcessUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPStatusHandler extends AbstractHandler implements MenuHandler
{

	private final static Log log = LogFactory.getLog(IPStatusHandler.class);

	private final static String TAG = "IPStatusHandler";

	public IPStatusHandler(AbstractEntry entry)
	{
		super(entry);
	}

	public String getTag()
	{
		return TAG;
	}

	public String getValue()
	{
		StringWriter sw = new StringWriter();
		StringWriter sw1 = new StringWriter();
		// Shown when the script fails with an IOException; output longer than 16 characters
		// scrolls through AbstractHandler.
		String result = "LINK STATE UNK";
		try
		{
			String cmd = "linkstate.bash";
			ProcessUtil.loadProcess(cmd, sw, sw1);
			result = sw.toString();
		} catch (IOException e)
		{
			log.debug("cannot get link state", e);
		}
		return result;

	}

}
