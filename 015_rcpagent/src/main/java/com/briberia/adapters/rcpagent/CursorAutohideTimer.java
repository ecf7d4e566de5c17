package com.briberia.adapters.rcpagent;

import com.briberia.commons.timer.DebouncingTimer;

import java.util.TimerTask;

/**
 * Hides the session's pointer when no mouse, character or key event came for the timeout.
 */
public class CursorAutohideTimer {

	private final DebouncingTimer timer;
	private boolean destroyed;

	public CursorAutohideTimer(final Session session, int timeout) {
		timer = new DebouncingTimer(new TimerTask() {
			public void run() {
				session.hideCursor();
			}
		}, timeout);
	}

	/**
	 * Starts the timeout again.
	 */
	public synchronized void reset() {
		if (!destroyed) {
			timer.delayExecution();
		}
	}

	public synchronized void destroy() {
		destroyed = true;
		timer.cancel();
	}
}
