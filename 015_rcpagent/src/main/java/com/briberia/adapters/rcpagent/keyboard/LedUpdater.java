package com.briberia.adapters.rcpagent.keyboard;

/**
 * Sets the lock LEDs of the panel's keyboard.
 */
public interface LedUpdater {

	void setCapLock(boolean capLock);

	void setNumLock(boolean numLock);
}
