package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.Source;
import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

/**
 * One mixing effect level (0 PP, 1 ME1, 2 ME2, 3 ME3, 4 MEH) with the source at each of its
 * outputs (0 program, 1 preview, up to 9). Its alarm carries the names of the program source.
 */
public class MixingEffect {
	/** Alarm names under the level's URI. */
	public static final String PGM_LONG_LABEL = "pgmLongLabel";
	public static final String PGM_SHORT_LABEL = "pgmShortLabel";
	private static final int TEXT_ALARM = 4;
	private static final int DESTINATIONS = 10;
	private static final int LEVELS = 5;
	/** The outputs of the five levels come back into the switcher as its last five sources. */
	private static final int FIRST_REENTRY_SOURCE = 256 - LEVELS;

	private final int level;
	private final String uri;
	private final AlarmDispatcher alarmDispatcher;
	private final String name;
	private final Source[] children = new Source[DESTINATIONS];
	private boolean locallyChanged;

	public MixingEffect(int level, String baseURI, AlarmDispatcher alarmDispatcher, String name) {
		this.level = level;
		this.uri = URIGenerator.getInstance().getURI(baseURI, name);
		this.alarmDispatcher = alarmDispatcher;
		this.name = name;
	}

	/** @return the level whose output the source is, -1 for a source that is no level's output */
	public static int getLevel(int source) {
		if (source >= FIRST_REENTRY_SOURCE && source < FIRST_REENTRY_SOURCE + LEVELS) {
			return source - FIRST_REENTRY_SOURCE;
		}
		return -1;
	}

	/** @return true if a crosspoint of this level or the name of one of its sources changed */
	public synchronized boolean isChanged() {
		if (locallyChanged) {
			return true;
		}
		for (int i = 0; i < DESTINATIONS; i++) {
			if (children[i] != null && children[i].isChanged()) {
				return true;
			}
		}
		return false;
	}

	/** @return true if a crosspoint of this level changed */
	public synchronized boolean isLocallyChanged() {
		return locallyChanged;
	}

	public synchronized void clearChange() {
		locallyChanged = false;
	}

	/** Raises the level's alarms with the long and short name of its program source. */
	public void dispatchAlarm() throws SwitcherAgentException {
		alarmDispatcher.dispatch(uri, PGM_LONG_LABEL, 0, getPgmLongLabel(), TEXT_ALARM);
		alarmDispatcher.dispatch(uri, PGM_SHORT_LABEL, 0, getPgmShortLabel(), TEXT_ALARM);
	}

	/** @return the source at that output, or null */
	public synchronized Object getChild(int destination) throws SwitcherAgentException {
		return children[destination];
	}

	public synchronized void setChild(int destination, Source source) throws SwitcherAgentException {
		if (children[destination] != source) {
			children[destination] = source;
			locallyChanged = true;
		}
	}

	/** @return the long name of the program source, "" when there is none */
	public synchronized String getPgmLongLabel() throws SwitcherAgentException {
		String label = children[0] == null ? null : children[0].getLongName();
		return label == null ? "" : label;
	}

	/** @return the short name of the program source, "" when there is none */
	public synchronized String getPgmShortLabel() throws SwitcherAgentException {
		String label = children[0] == null ? null : children[0].getShortName();
		return label == null ? "" : label;
	}

	public String toString() {
		return "MixingEffect " + level + " " + name;
	}
}
