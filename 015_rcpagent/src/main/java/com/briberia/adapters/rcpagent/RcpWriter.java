package com.briberia.adapters.rcpagent;

import com.briberia.adapters.rcpagent.packets.RcpPacketTcpImpl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes to a panel over its TCP session: login replies, completed commands (with the state of
 * their LED), LCD messages and keep-alives.
 */
public class RcpWriter {
	private static final Log log = LogFactory.getLog(RcpWriter.class);

	/** Payload: byte 0 status (0 accepted, 1 refused), bytes 1-2 the session's UDP port. */
	public static final short LOGIN_REPLY = 0x2102;
	/** Payload: bytes 0-1 the command, then byte 2 the state of its LED when one is given. */
	public static final short COMMAND_COMPLETED = 0x2106;
	/** Payload: byte 0 the flag, then the two 16-character lines of the LCD. */
	public static final short MESSAGE = 0x2107;
	public static final short KEEP_ALIVE = 0x2108;

	public static final int LCD_LINE = 16;

	public static final int LED_OFF = 0;
	public static final int LED_ON = 1;
	public static final int LED_PENDING = 2;

	private final OutputStream out;

	public RcpWriter(OutputStream out) {
		this.out = out;
	}

	public void sendLoginReply(boolean accepted, int udpPort) throws IOException {
		RcpPacketTcpImpl packet = new RcpPacketTcpImpl(LOGIN_REPLY, 3);
		packet.addContent((byte) (accepted ? 0 : 1), 0);
		packet.getBuffer().putShort(RcpPacketTcpImpl.HEADER_LENGTH + 1, (short) udpPort);
		packet.send(out);
	}

	public void sendCommandCompleted(short command) {
		RcpPacketTcpImpl packet = new RcpPacketTcpImpl(COMMAND_COMPLETED, 2);
		packet.getBuffer().putShort(RcpPacketTcpImpl.HEADER_LENGTH, command);
		send(packet);
	}

	/**
	 * @param state LED_OFF, LED_ON or LED_PENDING
	 */
	public void sendCommandCompleted(short command, int state) {
		RcpPacketTcpImpl packet = new RcpPacketTcpImpl(COMMAND_COMPLETED, 3);
		packet.getBuffer().putShort(RcpPacketTcpImpl.HEADER_LENGTH, command);
		packet.addContent((byte) state, 2);
		send(packet);
	}

	/**
	 * Shows the text on the LCD: its first 16 characters on the first line, the next 16 on the
	 * second, padded with spaces.
	 */
	public void sendMessage(boolean flag, String text) {
		RcpPacketTcpImpl packet = new RcpPacketTcpImpl(MESSAGE, 1 + 2 * LCD_LINE);
		packet.addContent((byte) (flag ? 1 : 0), 0);
		StringBuilder lines = new StringBuilder(text);
		while (lines.length() < 2 * LCD_LINE) {
			lines.append(' ');
		}
		packet.addContent(lines.toString(), 1, 2 * LCD_LINE);
		send(packet);
	}

	public void sendKeepAlive() throws IOException {
		new RcpPacketTcpImpl(KEEP_ALIVE, 0).send(out);
	}

	/**
	 * A failed write is only logged: the session's reader finds the closed connection.
	 */
	private void send(RcpPacketTcpImpl packet) {
		try {
			packet.send(out);
		} catch (IOException e) {
			log.debug("cannot write to the panel: " + e);
		}
	}
}
