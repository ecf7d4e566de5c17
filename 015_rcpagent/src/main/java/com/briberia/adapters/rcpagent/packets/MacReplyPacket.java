package com.briberia.adapters.rcpagent.packets;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Reply 0x3100 to a MAC update request: the agent's IPv4 address (4 bytes), then the hardware
 * address of the interface that holds it (6 bytes, zeros when it has none, as the loopback).
 */
public class MacReplyPacket extends QueryPacket {

	public static final short OPCODE = 0x3100;

	public MacReplyPacket(InetAddress address, int port, InetAddress ourAddress) {
		super(address, port);
		initialize();
		setOpcode(OPCODE);
		byte[] ip = ourAddress.getAddress();
		for (int i = 0; i < 4; i++) {
			addContent(ip[i], i);
		}
		byte[] mac = null;
		try {
			NetworkInterface nic = NetworkInterface.getByInetAddress(ourAddress);
			mac = nic == null ? null : nic.getHardwareAddress();
		} catch (SocketException e) {
			// no hardware address known
		}
		for (int i = 0; i < 6; i++) {
			addContent(mac != null && i < mac.length ? mac[i] : 0, 4 + i);
		}
		setLength(10);
	}
}
