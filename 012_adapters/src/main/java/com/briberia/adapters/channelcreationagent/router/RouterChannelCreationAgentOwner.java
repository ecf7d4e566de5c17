package com.briberia.adapters.channelcreationagent.router;

import java.util.regex.Pattern;

/**
 * The element URIs that the router channel creation agent owns: routers, levels and sources,
 * matched as the router channel provider matches them.
 */
public class RouterChannelCreationAgentOwner {

	protected static final Pattern ownedUriPattern = Pattern.compile("agent.9000://local/([^/#]+)(?:/level(\\d+)(?:/source(\\d+)(?:/video)?)?)?");

	protected RouterChannelCreationAgentOwner() {
	}
}
