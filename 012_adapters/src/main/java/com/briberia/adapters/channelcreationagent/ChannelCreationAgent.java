package com.briberia.adapters.channelcreationagent;

/**
 * Creates the channels of the elements it is activated for, and follows their changes until it is
 * deactivated. The channel updater service activates it.
 */
public interface ChannelCreationAgent {

	void activate(String elementUri);

	void deactivate(String elementUri);
}
