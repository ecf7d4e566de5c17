package com.briberia.adapters.agent.kayak.common;

import java.io.IOException;

/**
 * The line the exchange layer writes to, one byte at a time.
 */
public interface SerialHandle {
	/** Writes the low 8 bits of data. */
	void sendRawData(int data) throws IOException;

	/** Pushes out what was written. */
	void flushRawData() throws IOException;
}
