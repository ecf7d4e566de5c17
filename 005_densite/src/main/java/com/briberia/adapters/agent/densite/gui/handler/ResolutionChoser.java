/*
 * Lets the user pick the output resolution for the head given by the entry's signal number.
 * Activation builds a list with the current resolution first, marked with '*', followed by the
 * other names in sorted order. Plus and minus move through the list, clamped at both ends, and
 * select applies the shown name. Esc leaves without changing anything.
 */
package com.briberia.adapters.agent.densite.gui.handler;

import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapters.agent.densite.gui.DensiteScroller;
import com.briberia.adapters.agent.densite.gui.Focus;
import com.briberia.adapters.agent.densite.gui.MenuManager;
import com.briberia.adapters.agent.densite.gui.parser.AbstractEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResolutionChoser extends AbstractFocusHandler implements MenuHandler, Focus
{
	private final static Log log = LogFactory.getLog(ResolutionChoser.class);

	private List<String> resolutions = new ArrayList<String>();

	private int index;

	private ResolutionManager resolutionManager = ResolutionManager.getInstance();

	private final static String TAG = "ResolutionChoser";

	private final static String ACTIVE_MARKER = "*";

	public ResolutionChoser(AbstractEntry entry)
	{
		super(entry);
	}

	public String getTag()
	{
		return TAG;
	}

	public String getValue()
	{
		// index stays inside the list through the clamps in eventPlus and eventMinus.
		return resolutions.get(index);
	}

	public void eventEsc()
	{
		exitEsc();
	}

	public void eventSelect()
	{
		// The head entry carries the marker, which is not part of the name.
		String newFriendlyName = StringUtils.removeStart(resolutions.get(index), ACTIVE_MARKER);
		try
		{
			resolutionManager.setResolutionFromFriendlyName(getHeadNumber(),
					newFriendlyName);

			// Scrolling is stopped before 'CHANGE DONE' is written so the scroller does not
			// overwrite it; the one-second sleep keeps the message visible and blocks the calling
			// thread.
			DensiteScroller.getInstance().scrollRemove(session);
			display("CHANGE DONE", LINE2);
			Thread.sleep(1000);
			String activeResolution = newFriendlyName;
			// The list is rebuilt so that the newly applied resolution becomes the marked head
			// entry and index returns to it.
			synchronized (resolutions)
			{
				resolutions.clear();
				index = 0;
				resolutions.add(ACTIVE_MARKER + activeResolution);
				List<String> allResolutions = resolutionManager.getResolutionsFriendlyNames();
				allResolutions.remove(activeResolution);
				Collections.sort(allResolutions);
				resolutions.addAll(allResolutions);
			}
		}
		catch (Exception e)
		{
			// On failure the list and index stay as they were.
			log.warn("could not set resolution: " + e.getMessage());
		}
	}

	public void eventPlus(int inc)
	{
		// Plus moves towards the head of the list by lowering index.
		index -= inc;
		if (index < 0) index = 0;
	}

	public void eventMinus(int inc)
	{
		index += inc;
		if (index >= resolutions.size()) index = resolutions.size() - 1;
	}

	public void setActive(boolean active)
	{
		if (active && !this.active)
		{
			MenuManager.getInstance().setFocus(this);
			synchronized (resolutions)
			{
				resolutions.clear();
				index = 0;
				String activeResolution = resolutionManager.getResolutionFriendlyName(getHeadNumber());
				resolutions.add(ACTIVE_MARKER + activeResolution);
				List<String> allResolutions = resolutionManager.getResolutionsFriendlyNames();
				allResolutions.remove(activeResolution);
				Collections.sort(allResolutions);
				resolutions.addAll(allResolutions);
			}
		}
		else
		{
			if (session != null) DensiteScroller.getInstance().scrollRemove(session);
		}
		this.active = active;
	}

	public int getHeadNumber()
	{
		return entry.getSignalNumber();
	}

}
