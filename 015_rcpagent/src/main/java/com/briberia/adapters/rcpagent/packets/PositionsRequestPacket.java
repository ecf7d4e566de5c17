package com.briberia.adapters.rcpagent.packets;

import java.nio.ByteBuffer;

/**
 * Request 0x2011 for the positions (users) of a room: byte 0 the maximum length of a user name in
 * the reply, then the room as "SYSTEM\room" in US-ASCII up to the end of the payload or a zero.
 */
public class PositionsRequestPacket extends QueryPacket {

	public PositionsRequestPacket(ByteBuffer buffer) {
		super(buffer);
	}

	public String getRoomName() {
		return getValueAsString(1, getLength() - 1);
	}

	public int getMaxUserLength() {
		return getValueAsByte(0) & 0xFF;
	}
}
