package com.briberia.adapters.agent.kayak;

/**
 * State of the link to the switcher.
 */
public enum ProtocolState {
	/** No handshake yet: incoming messages are dropped. */
	IDLE,
	/** The handshake NOP was acknowledged; provisioning runs. */
	CONNECTED,
	/** Every update request was acknowledged; the heartbeat runs. */
	PROVISIONED,
	/** Stopped. */
	SHUTDOWN;

	public String getName() {
		return name();
	}
}
