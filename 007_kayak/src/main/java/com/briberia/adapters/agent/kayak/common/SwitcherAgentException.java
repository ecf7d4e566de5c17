package com.briberia.adapters.agent.kayak.common;

/**
 * A value out of range or a message that cannot be parsed.
 */
public class SwitcherAgentException extends Exception {
	private static final long serialVersionUID = 1L;

	public SwitcherAgentException(String message) {
		super(message);
	}
}
