package com.briberia.adapters.rcpagent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hides the session's pointer when no mouse, character or key event came for the timeout.
 */
public class CursorAutohideTimer {

	private final Session session;
	private final int timeout;
	private final Timer timer = new Timer("RCP cursor autohide", true);
	private TimerTask pending;
	private boolean destroyed;

	public CursorAutohideTimer(Session session, int timeout) {
		this.session = session;
		this.timeout = timeout;
	}

	/**
	 * Starts the timeout again.
	 */
	public synchronized void reset() {
		if (destroyed) {
			return;
		}
		if (pending != null) {
			pending.cancel();
		}
		pending = new TimerTask() {
			public void run() {
				session.hideCursor();
			}
		};
		timer.schedule(pending, timeout);
	}

	public synchronized void destroy() {
		destroyed = true;
		timer.cancel();
	}
}
