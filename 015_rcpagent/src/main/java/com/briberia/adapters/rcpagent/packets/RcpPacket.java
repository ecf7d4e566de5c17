package com.briberia.adapters.rcpagent.packets;

/**
 * A packet received from a panel.
 */
public interface RcpPacket {

	int getOpcode();

	/**
	 * The payload byte at the index.
	 */
	byte getValueAsByte(int index);

	/**
	 * The big-endian payload short at the index.
	 */
	short getValueAsShort(int index);
}
