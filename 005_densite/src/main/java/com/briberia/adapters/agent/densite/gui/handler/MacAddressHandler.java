/*
 * Shows the stored MAC address from the ethaddr flash property, regrouped to fit the 16-character
 * LCD line.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.executive.service.util.FlashEnvUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacAddressHandler extends AbstractHandler implements MenuHandler
{

	private final static Log log = LogFactory.getLog(MacAddressHandler.class);

	private final static String TAG = "MacAddressHandler";

	public MacAddressHandler(AbstractEntry entry)
	{
		super(entry);
	}

	public String getTag()
	{
		return TAG;
	}

	
	public String getValue()
	{
		String result = "UNKNOWN MAC ADDRESS";
		try
		{
			result = FlashEnvUtil.getFlashProperty("ethaddr", "UNKNOWN MAC ADDRESS");
			String[] parts = result.split("\\.");
			// Only a six-part dotted value is regrouped and upper-cased, so '00.1a.2b.3c.4d.5e'
			// becomes '001A.2B3C.4D5E'; other shapes are shown as stored, and any exception leaves
			// the fallback text.
			if (parts.length == 6)
			{
				result = parts[0] + parts[1] + "." + parts[2] + parts[3] + "." + parts[4]
						+ parts[5];
				result = result.toUpperCase();
			}
		} catch (Exception e)
		{
		}
		return result;
	}

}
