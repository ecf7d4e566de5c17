package com.briberia.adapters.rcpagent.timer;

import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.util.VroomConnector;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The timer that the user drives from the keypad of the panel's keyboard. The user's preference
 * "timer" names it: a URI whose path is "/ROOM_UUID/TIMER_NAME", a timer of a room of the display
 * server. With a timer, the digits make its preset time (HH:MM:SS, of the last six typed), ENTER
 * sets it and starts the timer, '+' starts it, '-' stops it, '*' resets it and '.' clears the
 * digits; '/' and keys without a timer are typed as usual.
 */
public class RcpTimerUI {
	private static final Log log = LogFactory.getLog(RcpTimerUI.class);

	private String timerURI;
	private final StringBuilder digits = new StringBuilder();

	public synchronized void setTimerURI(String timerURI) {
		this.timerURI = timerURI;
		digits.setLength(0);
	}

	/**
	 * @return true when the key went to the timer
	 */
	public synchronized boolean sendKeyboardKeypadKey(int keyCode) {
		String[] timer = timer();
		if (timer == null || "+-*.\r0123456789".indexOf(keyCode) < 0) {
			return false;
		}
		if (Character.isDigit(keyCode)) {
			digits.append((char) keyCode);
		} else if (keyCode == '.') {
			digits.setLength(0);
		} else {
			try {
				LayoutManagerMBean manager = VroomConnector.getInstance().getLayoutManager();
				if (keyCode == '\r') {
					manager.setTimer(timer[1], null, presetTime(), null, null, timer[0]);
					digits.setLength(0);
				}
				manager.triggerTimer(timer[1], keyCode == '-' ? "stop" : keyCode == '*' ? "reset" : "start", timer[0]);
			} catch (Exception e) {
				log.warn("cannot drive the timer " + timerURI + ": " + e);
			}
		}
		return true;
	}

	/**
	 * The last six digits typed, as HH:MM:SS.
	 */
	private String presetTime() {
		String time = "000000" + digits;
		time = time.substring(time.length() - 6);
		return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4);
	}

	/**
	 * The room UUID and the timer name, or null without a timer.
	 */
	private String[] timer() {
		if (timerURI == null) {
			return null;
		}
		String[] path;
		try {
			path = URI.create(timerURI).getPath().split("/");
		} catch (IllegalArgumentException | NullPointerException e) {
			path = new String[0];
		}
		if (path.length != 3) {
			log.warn("not a timer: " + timerURI);
			return null;
		}
		return new String[] {path[1], path[2]};
	}
}
