package com.briberia.adapters.channelmanager;

import com.briberia.adapters.channelprovider.ChannelProvider;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.util.List;

/**
 * Channel store plus the tally-template bookkeeping built on it. AbstractChannelManager keeps at
 * most one template per channel provider, and each channel's provider is resolved from its video_1
 * item.
 */
public interface ChannelManager {

	/**
	 * Fixed channel limits that AbstractChannelManager chooses between in
	 * getMaximumNumberOfChannels.
	 */
	public static final int KIP_MAX_CHANNEL_COUNT = 10000;
	public static final int KX_MAX_CHANNEL_COUNT = 1500;

	/**
	 * Method invoked at the instantiation of a new ChannelBean. Will add this new ChannelBean to the channel data source.
	 * 
	 * @param channel
	 *            Must be a valid non null ChannelBean
	 * 
	 * @throws Exception
	 *             If channel data source can't be updated (persistent storage broken ...)
	 */
	void addChannel(ChannelBean channel) throws Exception;

	/**
	 * Convenience method that should be used when adding a large quantity of channels. The implementation of this method should optimize this operation
	 * as needed. Ex: caching levels in the DB to optimize level creation
	 * 
	 * @param channels
	 *            Must be a valid non null list of ChannelBean
	 * 
	 * @throws Exception
	 *             If channel data source can't be updated (persistent storage broken ...)
	 */
	void addChannels(List<ChannelBean> channels) throws Exception;

	/**
	 * @return The maximum number of channels that the channel manager can handle if known. For unlimited or unknown
	 *         sizes, a negative number should be returned.
	 */
	int getMaximumNumberOfChannels();

	/**
	 * Method invoked when an existing ChannelBean is modified. Will update this existing ChannelBean in the channel data
	 * source.
	 * 
	 * @param channel
	 *            Must be a valid non null ChannelBean
	 * 
	 * @throws Exception
	 *             If channel data source can't be updated (persistent storage broken ...)
	 */
	void updateChannel(ChannelBean channel) throws Exception;

	/**
	 * Method used by the channel updater service to get the tally template associated to a specific channel provider.
	 * Note that this method MUST be a O(1) operation in terms of IO with the channel data source since it will be
	 * called often and must not be a bottleneck in the system. If a template is found, it must be marked as such
	 * through the isTemplate method and have its channel provider video 1 item set.
	 * 
	 * @param channelProvider
	 *            Must be non null
	 * 
	 * @return The tally template associated to this channel provider in the channel data source. null if no template
	 *         currently exists.
	 * 
	 * @throws Exception
	 *             If channel data source can't be queried (persistent storage broken ...)
	 */
	ChannelBean getChannelTemplate(ChannelProvider channelProvider) throws Exception;

	/**
	 * Method used by the channel providers to see if a channel exists with the same video uri. This method is useful
	 * when preparing addChannels(List<ChannelBean>).
	 * 
	 * @param videoUri
	 *            Must be non null and a valid Uri.
	 * 
	 * @return True if an existing channel has the same video1uri.
	 * 
	 * @throws Exception
	 *             If channel data source can't be queried (persistent storage broken ...)
	 */
	boolean doesChannelExistWithVideo1Uri(String videoUri) throws Exception;

	/**
	 * Method used by the channel providers to see if a channel exists with the same video uri. This method is useful
	 * when preparing addChannels(List<ChannelBean>).
	 * 
	 * @param videoUri
	 *            Must be non null and a valid Uri.
	 * 
	 * @return Reference to an existing channel bean.
	 * 
	 * @throws Exception
	 *             If channel data source can't be queried (persistent storage broken ...)
	 */
	ChannelBean getChannelByVideo1Uri(String videoUri) throws Exception;

	/**
	 * This is the interface used by the Monako UI to see if the "set as tally template" functionality should be
	 * displayed. This interface should be as fast as possible since it can be invoked several time per second.
	 * 
	 * @param channel
	 *            Any valid channel bean.
	 * 
	 * @return true if the channel can be set as a template, false otherwise.
	 */
	boolean canBeSetAsTemplate(ChannelBean channel);

	/**
	 * This is the interface used by the Monako UI when the user request to set a channel as a tally template. The
	 * implementation MUST make sure to "unset" any previously set template.
	 * 
	 * @param channel
	 *            A channel that can be set as a template (canBeSetAsTemplate == true)
	 * 
	 * @throws Exception
	 *             If the channel cannot be set as a template for any reason.
	 */
	void setAsTemplate(ChannelBean channel) throws Exception;

	/**
	 * Method called to apply the given tally template to all the channels of the same channel provider for the levels
	 * specified by the levelId or for all supported levels if levelId is null.
	 * 
	 * @param channel
	 *            The tally template to apply
	 * 
	 * @param levelId
	 *            levelId if desired or null for all levels
	 * 
	 * @return The list of channels modified.
	 */
	List<ChannelBean> applyTemplateToAllChannels(ChannelBean channel, String levelId) throws Exception;

	/**
	 * Method called by the monako UI to propagate the existing template settings to selected channels for the levels
	 * specified by the levelId or for all supported levels if levelId is null.
	 * 
	 * @param selectedChannels
	 *            The channels to be refreshed.
	 * 
	 * @param levelId
	 *            levelId if desired or null for all levels
	 * 
	 * @return The list of channels modified.
	 * 
	 * @throws Exception
	 *             If channel data source can't be queried (persistent storage broken ...)
	 */
	List<ChannelBean> applyTemplateToSelectedChannels(List<ChannelBean> selectedChannels, String levelId) throws Exception;

	/**
	 * Method called by the monako UI to propagate a specific channel tally template settings to selected channels for
	 * the level specified by the levelId. This does not change the channel template association and will work even if
	 * specified template is not associated to the channel provider of the selected channels.
	 * 
	 * @param selectedChannels
	 *            The channels to be refreshed.
	 * 
	 * @param levelId
	 *            levelId if desired or null for all levels
	 * 
	 * @param template
	 *            The tally template info used to extrude the selected channels
	 * 
	 * @return The list of channels modified.
	 * 
	 * @throws Exception
	 *             If channel data source can't be queried (persistent storage broken ...)
	 */
	List<ChannelBean> applyTemplateToSelectedChannels(List<ChannelBean> selectedChannels, String levelId, ChannelBean template) throws Exception;

	/**
	 * This is called by the monako channel updater service on its load. This is the user's given opportunity to fix any
	 * discrepancy in the channels on deployment. For example: the user could have changed a channel's type to and "old"
	 * brand that should now be flagged as template.
	 */
	void onChannelsLoad();

	/**
	 * This is called when an existing ChannelBean's video 1 uri is deleted or modified. This is the user's given
	 * opportunity to update the tally template info (if needed) before the interfaces ask for templates again.
	 * 
	 * @param channel
	 *            Direct reference to the actual channel modified.
	 * 
	 * @param oldVideoUri
	 *            The previous value of this channel's video uri
	 */
	void onVideoUriChange(ChannelBean channel, String oldVideoUri);

	/**
	 * This is called when an existing ChannelBean is deleted. This is the user's given opportunity to update the
	 * tally template info (if needed) before the interfaces ask for templates again.
	 * 
	 * @param channel
	 *            Direct reference to the actual channel that was deleted.
	 */
	void onChannelDelete(ChannelBean channel);

	/**
	 * Method invoked by a channel provider when a channel is modified. This allows the channel provider to update the
	 * internal template cache or perform channel provider specific actions in this case. NOTE that calling this method
	 * doesn't, of course, call updateChannel(channel) to avoid infinite recursion.
	 * 
	 * @param channel
	 *            Must be a valid non null ChannelBean
	 */
	void updateTemplateCache(ChannelBean channel);

	/**
	 * Method invoked by channel providers when they need to get a friendly name for a particular uri.
	 * 
	 * @param uri
	 *            Cannot be null nor empty.
	 * 
	 * @return The friendly name of the channel with the same Uri or null if one does not exist.
	 */
	String getFriendlyNameForUri(String uri);

	/**
	 * @param channel A non null channel that is supposed to have a supported level item.
	 * @return The channel provider for the channel or null if it cannot be resolved.
	 */
	ChannelProvider getChannelProviderNoException(ChannelBean channel);
	
	/**
	 * Number of channel rows counted through the channel DAO. In AbstractChannelManager this does
	 * not go through getChannels.
	 */
	int getDBChannelCount() throws Exception;
}
