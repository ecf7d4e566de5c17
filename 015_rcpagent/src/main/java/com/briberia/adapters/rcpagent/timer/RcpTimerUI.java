package com.briberia.adapters.rcpagent.timer;

/**
 * The timer that the user drives from the keypad of the panel's keyboard.
 */
public class RcpTimerUI {

	private volatile String timerURI;

	public void setTimerURI(String timerURI) {
		this.timerURI = timerURI;
	}

	/**
	 * @return true when the key went to the timer
	 */
	public boolean sendKeyboardKeypadKey(int keyCode) {
		return false;
	}
}
