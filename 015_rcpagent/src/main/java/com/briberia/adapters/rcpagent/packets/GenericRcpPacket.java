package com.briberia.adapters.rcpagent.packets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A packet of the panel protocol, over UDP and TCP alike: byte 0 is 0x03, byte 1 is 0x01, bytes 2-3
 * the opcode and bytes 4-5 the payload length (both big-endian), then the payload. Content indexes
 * count from the start of the payload.
 */
public class GenericRcpPacket {

	public static final int HEADER_LENGTH = 6;

	/**
	 * The largest UDP payload: a rooms reply of many rooms with long names still fits.
	 */
	public static final int MAX_PACKET_LENGTH = 65507;

	protected ByteBuffer buffer;

	public GenericRcpPacket() {
		buffer = ByteBuffer.allocate(MAX_PACKET_LENGTH);
	}

	public GenericRcpPacket(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Whether the buffer starts with the packet header.
	 */
	public boolean isValid() {
		return buffer.limit() >= HEADER_LENGTH && buffer.get(0) == 0x03 && buffer.get(1) == 0x01;
	}

	public void initialize() {
		buffer.put(0, (byte) 0x03);
		buffer.put(1, (byte) 0x01);
	}

	public void setOpcode(short opcode) {
		buffer.putShort(2, opcode);
	}

	public int getOpcode() {
		return buffer.getShort(2) & 0xFFFF;
	}

	public void setLength(int length) {
		buffer.putShort(4, (short) length);
	}

	public int getLength() {
		return buffer.getShort(4) & 0xFFFF;
	}

	public void addContent(byte value, int index) {
		buffer.put(HEADER_LENGTH + index, value);
	}

	/**
	 * The header and the payload.
	 */
	public int getBufferLength() {
		return HEADER_LENGTH + getLength();
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public byte getValueAsByte(int index) {
		return buffer.get(HEADER_LENGTH + index);
	}

	public short getValueAsShort(int index) {
		return buffer.getShort(HEADER_LENGTH + index);
	}

	/**
	 * US-ASCII text of the payload from the index, at most length bytes, ending at the first zero.
	 */
	public String getValueAsString(int index, int length) {
		int end = 0;
		while (end < length && getValueAsByte(index + end) != 0) {
			end++;
		}
		return new String(buffer.array(), HEADER_LENGTH + index, end, StandardCharsets.US_ASCII);
	}

	/**
	 * Writes the text in US-ASCII at the payload index, NUL-padded or cut to length bytes.
	 */
	public void addContent(String text, int index, int length) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < length; i++) {
			addContent(i < bytes.length ? bytes[i] : 0, index + i);
		}
	}
}
