package com.briberia.adapters.rcpagent.packets;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

/**
 * A packet received over UDP: its datagram shares the buffer.
 */
public interface RcpPacketUdp extends RcpPacket {

	DatagramPacket getDatagram();

	boolean isValid();

	ByteBuffer getBuffer();
}
