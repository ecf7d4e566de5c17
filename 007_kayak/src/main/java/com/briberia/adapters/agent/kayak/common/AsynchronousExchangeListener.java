package com.briberia.adapters.agent.kayak.common;

/**
 * Told of each complete, checked frame that arrives on the line.
 */
public interface AsynchronousExchangeListener {
	/**
	 * @param command the frame without its start and checksum bytes: length byte first, then the
	 *        message type and its data
	 */
	void commandReceived(int[] command);
}
