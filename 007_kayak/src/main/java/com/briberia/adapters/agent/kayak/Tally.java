package com.briberia.adapters.agent.kayak;

import com.briberia.adapters.agent.kayak.common.SwitcherAgentException;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

/**
 * One tally bit (one source, tally system and colour). A change raises its binary alarm.
 */
public class Tally {
	/** Name of the alarm under the tally's URI. */
	public static final String ALARM_NAME = "tally";
	private static final int BINARY_ALARM = 1;

	private final String uri;
	private final AlarmDispatcher alarmDispatcher;
	private boolean tally;
	private boolean provisioned;

	public Tally(String uri, AlarmDispatcher alarmDispatcher) {
		this.uri = uri;
		this.alarmDispatcher = alarmDispatcher;
	}

	public synchronized void setTally(boolean state) throws SwitcherAgentException {
		provisioned = true;
		if (state != tally) {
			tally = state;
			dispatch();
		}
	}

	public synchronized boolean getTally() {
		return tally;
	}

	public synchronized boolean isProvisioned() {
		return provisioned;
	}

	/** Back to off and not provisioned; a tally that was on raises its alarm off. */
	public synchronized void reset() {
		provisioned = false;
		if (tally) {
			tally = false;
			dispatch();
		}
	}

	private void dispatch() {
		alarmDispatcher.dispatch(uri, ALARM_NAME, tally ? 1 : 0, tally ? "on" : "off", BINARY_ALARM);
	}
}
