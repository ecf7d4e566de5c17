package com.briberia.adapters.rcpagent.packets;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A packet of a TCP session, read from or written to the panel's stream.
 */
public class RcpPacketTcpImpl extends GenericRcpPacket implements RcpPacketTcp {

	public RcpPacketTcpImpl() {
	}

	/**
	 * A packet to send, with room for the payload length.
	 */
	public RcpPacketTcpImpl(short opcode, int length) {
		super(ByteBuffer.allocate(HEADER_LENGTH + length));
		initialize();
		setOpcode(opcode);
		setLength(length);
	}

	/**
	 * Reads the next packet: the header, then its payload.
	 * 
	 * @return false at the end of the stream
	 * @throws IOException also for a stream that does not start with the header
	 */
	public boolean read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int first = data.read();
		if (first < 0) {
			return false;
		}
		buffer.put(0, (byte) first);
		data.readFully(buffer.array(), 1, HEADER_LENGTH - 1);
		buffer.limit(HEADER_LENGTH);
		if (!isValid()) {
			throw new IOException("not a panel packet header");
		}
		buffer.limit(buffer.capacity());
		data.readFully(buffer.array(), HEADER_LENGTH, getLength());
		return true;
	}

	/**
	 * Writes the packet in one piece; the stream is the lock of writers that share it.
	 */
	public void send(OutputStream out) throws IOException {
		synchronized (out) {
			out.write(buffer.array(), 0, getBufferLength());
			out.flush();
		}
	}
}
