package com.briberia.adapters.rcpagent;

/**
 * Gives the panel agent of this program.
 */
public final class RcpAgentFactory {

	private RcpAgentFactory() {
	}

	public static RcpServiceable getInstance() {
		return RcpAgentImpl.getInstance();
	}
}
