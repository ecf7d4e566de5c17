package com.briberia.adapters.rcpagent.packets;

import java.net.InetAddress;

/**
 * Reply 0x2111 to a positions request: the agent's IPv4 address (4 bytes), then each user name in
 * US-ASCII, NUL-padded or cut to the requested maximum length.
 */
public class PositionsReplyPacket extends QueryPacket {

	public static final short OPCODE = 0x2111;

	private final InetAddress ourAddress;

	public PositionsReplyPacket(InetAddress address, int port, InetAddress ourAddress) {
		super(address, port);
		this.ourAddress = ourAddress;
		initialize();
		setOpcode(OPCODE);
	}

	public void addPositions(String[] users, int maxLength) {
		byte[] ip = ourAddress.getAddress();
		for (int i = 0; i < 4; i++) {
			addContent(ip[i], i);
		}
		for (int i = 0; i < users.length; i++) {
			addContent(users[i], 4 + i * maxLength, maxLength);
		}
		setLength(4 + users.length * maxLength);
	}
}
