package com.briberia.adapters.rcpagent.packets;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * A discovery packet: a request or a reply of the UDP queries.
 */
public class QueryPacket extends RcpPacketUdpImpl {

	public QueryPacket(InetAddress address, int port) {
		super(address, port);
	}

	public QueryPacket(int port) {
		super(port);
	}

	public QueryPacket(ByteBuffer buffer) {
		super(buffer);
	}
}
