package com.briberia.adapters.channelprovider;

/**
 * The element URIs that the program channel creation agent owns: stream sources, whose programs
 * become channels.
 */
public class ProgramChannelCreationAgentOwner {

	protected ProgramChannelCreationAgentOwner() {
	}
}
