package com.briberia.adapters.agent.kayak.common;

/**
 * The other end answered a sent frame with NACK.
 */
public class NackException extends Exception {
	private static final long serialVersionUID = 1L;

	public NackException() {
		super("NACK received");
	}
}
