package com.briberia.adapters.rcpagent.keyboard;

import com.briberia.monako.data.bean.head.HeadBean;

/**
 * Where the keyboard processors send what the user typed.
 */
public interface EmitChar {

	void sendTypedChar(char typedChar, HeadBean head);

	/**
	 * A key without a character (function, arrow, or with CTRL or ALT held): a java.awt.event.KeyEvent
	 * key code with java.awt.Event modifiers.
	 */
	void sendTypedKey(int keyCode, byte modifiers, HeadBean head);

	/**
	 * Offers a key of the keyboard's keypad (its character) before it is typed.
	 * 
	 * @return true when it was used and must not be typed
	 */
	boolean sendKeyboardKeypadKey(int keyCode);
}
