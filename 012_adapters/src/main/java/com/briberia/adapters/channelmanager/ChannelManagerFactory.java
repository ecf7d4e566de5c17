package com.briberia.adapters.channelmanager;

/**
 * Gives the channel manager of this program: the one backed by the channel and level tables.
 */
public final class ChannelManagerFactory {

	/**
	 * Set by the configuration editor when it hosts the channel framework; the server leaves it false.
	 * ChannelProviderFactory reads it once, when it builds its providers.
	 */
	public static boolean XEDIT_IS_RUNNING = false;

	private static ChannelManager instance;

	private ChannelManagerFactory() {
	}

	public static synchronized ChannelManager getInstance() {
		if (instance == null) {
			instance = new DatabaseChannelManager();
		}
		return instance;
	}
}
