package com.briberia.adapters.rcpagent.packets;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packet 0x2104 that sets the keyboard LEDs of the panel: payload byte 0 holds NUM_LOCK and
 * CAPS_LOCK.
 */
public class SetLedPacket extends RcpPacketTcpImpl {

	public static final short OPCODE = 0x2104;
	public static final int NUM_LOCK = 0x01;
	public static final int CAPS_LOCK = 0x02;

	public SetLedPacket() {
		super(OPCODE, 1);
	}

	public synchronized void setCapLock(boolean on) {
		set(CAPS_LOCK, on);
	}

	public synchronized void setNumLock(boolean on) {
		set(NUM_LOCK, on);
	}

	private void set(int led, boolean on) {
		int leds = getValueAsByte(0);
		addContent((byte) (on ? leds | led : leds & ~led), 0);
	}

	@Override
	public synchronized void send(OutputStream out) throws IOException {
		super.send(out);
	}
}
