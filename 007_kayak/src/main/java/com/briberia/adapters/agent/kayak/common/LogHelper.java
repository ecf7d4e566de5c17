/*
 * Writes the first size values of a frame as one debug line: the header, then each value in hex,
 * separated by colons.
 */
package com.briberia.adapters.agent.kayak.common;

import org.apache.commons.logging.Log;

/**
 * Hex dumps of frames on the debug channel.
 */
public final class LogHelper {
	private LogHelper() {
	}

	public static void debug(Log log, String header, int[] buf, int size) {
		// Returns early, so no string is built while debug is off.
		if (!log.isDebugEnabled()) {
			return;
		}
		StringBuffer dump = new StringBuffer(header);
		for (int i = 0; i < size; i++) {
			// For example {0x2, 0x1f} with size 2 gives header + " 2:1f".
			dump.append(i == 0 ? " " : ":").append(Integer.toHexString(buf[i]));
		}
		log.debug(dump.toString());
	}
}
