package com.briberia.adapters.rcpagent.keyboard;

import com.briberia.monako.data.bean.head.HeadBean;

import java.awt.event.KeyEvent;

/**
 * The panel's own keypad: digits, SPACE and '~' are typed, CR and ESC are keys.
 */
public class RCPKeyPadProcessor {

	private final EmitChar emitChar;

	public RCPKeyPadProcessor(EmitChar emitChar) {
		this.emitChar = emitChar;
	}

	public void process(byte key, HeadBean head) {
		switch (key) {
			case 13:
				emitChar.sendTypedKey(KeyEvent.VK_ENTER, (byte) 0, head);
				break;
			case 27:
				emitChar.sendTypedKey(KeyEvent.VK_ESCAPE, (byte) 0, head);
				break;
			default:
				emitChar.sendTypedChar((char) key, head);
		}
	}
}
