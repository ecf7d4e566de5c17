package com.briberia.adapters.agent.kayak.common;

import com.briberia.adapters.agent.kayak.DataCache;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

/**
 * One input of the switcher with its long (8 character) and short (4 character) name. A name
 * change marks the source changed; the mixing effects showing it then raise their alarm again.
 */
public class Source {
	private final int input;
	private String longName;
	private String shortName;
	private boolean changed;

	/**
	 * The names are reported through the alarms of the mixing effects, so the dispatcher, the base
	 * URI and the cache are not kept.
	 */
	public Source(AlarmDispatcher alarmDispatcher, String baseURI, int input, DataCache dataCache) {
		this.input = input;
	}

	/** @return the long name, null until provisioned */
	public synchronized String getLongName() {
		return longName;
	}

	/** @return the short name, null until provisioned */
	public synchronized String getShortName() {
		return shortName;
	}

	/** @return true if the name changed */
	public synchronized boolean setLongName(String name) {
		if (name.equals(longName)) {
			return false;
		}
		longName = name;
		changed = true;
		return true;
	}

	/** @return true if the name changed */
	public synchronized boolean setShortName(String name) {
		if (name.equals(shortName)) {
			return false;
		}
		shortName = name;
		changed = true;
		return true;
	}

	public synchronized boolean isChanged() {
		return changed;
	}

	public synchronized void clearChange() {
		changed = false;
	}

	/** Forgets both names, as before provisioning. */
	public synchronized void reset() {
		longName = null;
		shortName = null;
		changed = false;
	}

	public int getInput() {
		return input;
	}

	public synchronized String toString() {
		return "Source " + input + " (" + longName + "/" + shortName + ")";
	}
}
