package com.briberia.adapters.rcpagent.packets;

/**
 * A packet received on a panel's TCP session.
 */
public interface RcpPacketTcp extends RcpPacket {
}
