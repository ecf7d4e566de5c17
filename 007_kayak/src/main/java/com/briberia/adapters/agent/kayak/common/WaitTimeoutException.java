package com.briberia.adapters.agent.kayak.common;

/**
 * No ACK or NACK came back in time for a sent frame.
 */
public class WaitTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public WaitTimeoutException(String message) {
		super(message);
	}
}
