package com.briberia.adapters.rcpagent.keyboard;

import com.briberia.commons.keyboard.KeyboardLayout;
import com.briberia.monako.data.bean.head.HeadBean;

import java.awt.Event;
import java.awt.event.KeyEvent;

/**
 * The panel's auxiliary (USB) keyboard: turns a key's USB usage code into a typed character
 * through the user's keyboard layout, or into a key, and keeps the caps and num lock states and
 * their LEDs.
 */
public class AuxKeyProcessor {

	private static final int CAPS_LOCK = 0x39;
	private static final int NUM_LOCK = 0x53;
	private static final int NON_US_BACKSLASH = 0x64;

	/**
	 * PC scan codes of the USB keys 0x04 (a) to 0x38 (/); 0 for ENTER, ESC, BACKSPACE and TAB.
	 */
	private static final int[] SCAN_CODES = {
			0x1e, 0x30, 0x2e, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26, 0x32, 0x31, 0x18, 0x19,
			0x10, 0x13, 0x1f, 0x14, 0x16, 0x2f, 0x11, 0x2d, 0x15, 0x2c, // a..z
			0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, // 1..0
			0, 0, 0, 0, // ENTER ESC BACKSPACE TAB
			0x39, 0x0c, 0x0d, 0x1a, 0x1b, 0x2b, 0x2b, 0x27, 0x28, 0x29, 0x33, 0x34, 0x35 }; // space - = [ ] \ # ; ' ` , . /

	/**
	 * Keys of the USB keys 0x28 (ENTER) to 0x52 (UP) that have no character; 0 where they have one.
	 */
	private static final int[] KEYS = {
			KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_TAB,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // space .. /, caps lock
			KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6,
			KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12,
			KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_PAUSE, KeyEvent.VK_INSERT,
			KeyEvent.VK_HOME, KeyEvent.VK_PAGE_UP, KeyEvent.VK_DELETE, KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN,
			KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_UP };

	/**
	 * The keypad keys 0x54 to 0x63: their characters with num lock on, their keys with it off.
	 */
	private static final String KEYPAD_CHARS = "/*-+\r1234567890.";
	private static final int[] KEYPAD_KEYS = {
			0, 0, 0, 0, 0, KeyEvent.VK_END, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_LEFT, 0,
			KeyEvent.VK_RIGHT, KeyEvent.VK_HOME, KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP, KeyEvent.VK_INSERT,
			KeyEvent.VK_DELETE };

	private final EmitChar emitChar;
	private final KeyboardLayout layout;
	private final LedUpdater ledUpdater;
	private boolean capsLock = false;
	private boolean numLock = true;

	public AuxKeyProcessor(EmitChar emitChar, KeyboardLayout layout, LedUpdater ledUpdater) {
		this.emitChar = emitChar;
		this.layout = layout;
		this.ledUpdater = ledUpdater;
	}

	/**
	 * @param keyCode the USB usage code of the key
	 * @param modifiers java.awt.Event SHIFT_MASK, CTRL_MASK and ALT_MASK
	 */
	public void process(short keyCode, byte modifiers, HeadBean head) {
		int usage = keyCode & 0xFF;
		if (usage == CAPS_LOCK) {
			capsLock = !capsLock;
			ledUpdater.setCapLock(capsLock);
		} else if (usage == NUM_LOCK) {
			numLock = !numLock;
			ledUpdater.setNumLock(numLock);
		} else if (usage >= 0x54 && usage <= 0x63) {
			char c = KEYPAD_CHARS.charAt(usage - 0x54);
			if (numLock || KEYPAD_KEYS[usage - 0x54] == 0) {
				if (!emitChar.sendKeyboardKeypadKey(c)) {
					type(c, c == '\r' ? KeyEvent.VK_ENTER : 0, modifiers, head);
				}
			} else {
				emitChar.sendTypedKey(KEYPAD_KEYS[usage - 0x54], modifiers, head);
			}
		} else if (usage >= 0x28 && usage <= 0x52 && KEYS[usage - 0x28] != 0) {
			emitChar.sendTypedKey(KEYS[usage - 0x28], modifiers, head);
		} else if (usage >= 0x04 && usage <= 0x38 || usage == NON_US_BACKSLASH) {
			int scanCode = usage == NON_US_BACKSLASH ? 0x56 : SCAN_CODES[usage - 0x04];
			boolean shift = (modifiers & Event.SHIFT_MASK) != 0;
			if (capsLock && layout.isCapsLockSensitive(scanCode)) {
				shift = !shift;
			}
			char c = layout.getChar(scanCode, shift ? KeyboardLayout.SHIFT : 0);
			if (c != 0) {
				type(c, KeyEvent.getExtendedKeyCodeForChar(layout.getChar(scanCode, 0)), modifiers, head);
			}
		}
	}

	/**
	 * Types the character, or sends its key when CTRL or ALT is held.
	 */
	private void type(char c, int key, byte modifiers, HeadBean head) {
		if ((modifiers & (Event.CTRL_MASK | Event.ALT_MASK)) != 0 || c == '\r') {
			emitChar.sendTypedKey(key, modifiers, head);
		} else {
			emitChar.sendTypedChar(c, head);
		}
	}
}
