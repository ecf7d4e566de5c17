/*
 * Shows a status value bound from the data service at the entry's URI, as the entry tag followed
 * by a word. Each data callback maps the dispatcher's integer for that data to text and only
 * stores it; the screen shows it on the next menu redraw through AbstractHandler.handle.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;
import com.briberia.adapters.agent.densite.status.DensiteStatusDispatcher;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.entity.GPI_LineData;
import com.briberia.monako.dsi.spi.DataServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericStatusHandler extends AbstractHandler implements MenuHandler, DataListener
{
	private final static String TAG = "GenericStatusHandler";

	private final static Log log = LogFactory.getLog(GenericStatusHandler.class);

	private StatusState state;
	private String value = "UNAVAILABLE";

	public GenericStatusHandler(AbstractEntry entry)
	{
		super(entry);
		URINode uri = URITreeNode.create(entry.getUri());
		try
		{
			// A failed bind is only logged, and the value then keeps its initial text.
			dsi.bindListener(uri, this, null);
		}
		catch (DataServiceException e)
		{
			log.warn("cannot bind " + uri.getURIString());
		}
	}

	public String getTag()
	{
		return TAG;
	}

	public String getValue()
	{
		// For example, a tag 'PSU' holding 'ERROR' reads 'PSU ERROR'.
		return entry.getTag() + ' ' + value;
	}

	public void handle(Data theData, Object theArgument)
	{
		state = DensiteStatusDispatcher.getInstance().getStatusState(theData); 
		int intValue=DensiteStatusDispatcher.getInstance().getValue(theData);
		// GPI line data reads as OFF/ON and everything else as NORMAL/ERROR, both keyed on 10 and
		// 30; any other integer gives the unavailable text.
		if (theData instanceof GPI_LineData)
		{
			switch (intValue)
			{
			case 10:
				value = "OFF";
				break;
			case 30:
				value = "ON";
				break;
			default:
				value = "UNAVALABLE";
			}
		}
		else
		{
			switch (intValue)
			{
			case 10:
				value = "NORMAL";
				break;

			case 30:
				value = "ERROR";
				break;
			default:
				value = "UNAVALABLE";
			}
		}

	}

	public void handleDataLoss(Data arg0)
	{
	}

}
