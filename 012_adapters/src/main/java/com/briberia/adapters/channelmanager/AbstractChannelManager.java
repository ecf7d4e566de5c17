/*
 * Keeps, for each channel provider, at most one channel flagged as its tally template, and adds
 * channels to storage that subclasses supply through getChannels, createLevel, doAddChannels and
 * updateChannel. A channel's provider is resolved from the URI in its "video_1" item through
 * ChannelProviderFactory, so channels without one can't be templates. templateCache lets
 * getChannelTemplate skip a scan; entries are checked on read and evicted when stale. The load,
 * delete and URI-change hooks clear duplicate flags and promote replacements, and each flag change
 * is persisted with updateChannel except on delete.
 */
package com.briberia.adapters.channelmanager;

import com.briberia.adapters.channelprovider.ChannelProvider;
import com.briberia.adapters.channelprovider.ChannelProviderFactory;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.util.BeanComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractChannelManager implements ChannelManager {

	private static final Log log = LogFactory.getLog(AbstractChannelManager.class);

	public static final int DB_FRIENDLY_NAME_SIZE = 60;
	public static final String GLOBAL_ALARM_NAME_PREFIX = "GlobalAlarm_";
	/**
	 * 60 minus the 12-character "GlobalAlarm_" prefix gives 48, so a prefixed name still fits in
	 * DB_FRIENDLY_NAME_SIZE.
	 */
	public static final int BIGGEST_CHANNEL_FRIENDLY_NAME_SIZE = DB_FRIENDLY_NAME_SIZE - GLOBAL_ALARM_NAME_PREFIX.length();

	protected Map<ChannelProvider, ChannelBean> templateCache = Collections.synchronizedMap(new HashMap<ChannelProvider, ChannelBean>());

	protected abstract List<ChannelBean> getChannels() throws Exception;

	/**
	 * Creates a new level with specified id only if it doesn't exist
	 * @param levelId Id of the new level
	 * @throws Exception If the channel manager is not able to create the new level.
	 */
	protected abstract void createLevel(String levelId) throws Exception;

	/**
	 * Implementation specific id independent way of adding a channel.
	 * @param channel The channel to add
	 * @throws Exception
	 */
	protected abstract void doAddChannel(ChannelBean channel) throws Exception;

	/**
	 * Implementation specific id independent way of adding channels in a batch mode.
	 * @param channels The channels to add
	 * @throws Exception
	 */
	protected abstract void doAddChannels(List<ChannelBean> channels) throws Exception;

	/**
	 * Creates the levels used by the items of the given channel (createLevel is invoked for the level of each item).
	 * 
	 * @param channel
	 *            Channel whose item levels are created.
	 * 
	 * @throws Exception
	 */
	protected void createMissingLevels(ChannelBean channel) throws Exception {
		if (channel == null) {
			return;
		}
		for (ChannelItemBean item : channel.getChannelItems()) {
			createLevel(item.getLevelId());
		}
	}

	/**
	 * This is the interface used by the channel providers to get tally templates. If no template exists for the
	 * channel provider, the first of its channels is marked as template and updated.
	 */
	public ChannelBean getChannelTemplate(ChannelProvider channelProvider) throws Exception {
		if (channelProvider == null) {
			return null;
		}

		ChannelBean cachedTemplate = templateCache.get(channelProvider);
		if (cachedTemplate != null) {
			if (cachedTemplate.isTemplate() && (getChannelProviderNoException(cachedTemplate) == channelProvider)) {
				return cachedTemplate;
			}
			// A hit counts only while the channel is still flagged and resolves to this same
			// provider instance; otherwise it is evicted and the channels are scanned.
			templateCache.remove(channelProvider);
		}

		List<ChannelBean> channels = getChannels();

		// First looks for an already flagged channel whose video_1 URI the provider owns; the list
		// fetched above is kept for the fallback.
		for (ChannelBean channel : getChannels()) {
			if (channel.isTemplate()) {
				ChannelItemBean item = channel.getChannelItem("video_1");
				if (item == null) {
					continue;
				}

				String video1Uri = item.getValue();
				if (StringUtils.isEmpty(video1Uri)) {
					continue;
				}
				if (channelProvider.isOwner(video1Uri)) {
					templateCache.put(channelProvider, channel);
					return channel;
				}
			}
		}

		// Since there was no template for this channel provider, set one.
		Collections.sort(channels, new BeanComparator());
		// Promotes the first non-template channel of this provider in BeanComparator order,
		// persisting and caching it; with none, the result is null.
		for (ChannelBean channel : channels) {
			if (channel.isTemplate()) {
				continue;
			}

			ChannelProvider currentChannelProvider = getChannelProviderNoException(channel);
			if (currentChannelProvider == null || currentChannelProvider != channelProvider) {
				continue;
			}

			channel.setTemplate(true);
			updateChannel(channel);
			templateCache.put(channelProvider, channel);

			return channel;
		}

		return null;
	}

	/**
	 * setAsTemplate reuses these messages; getChannelProviderNoException turns all three failures
	 * into null.
	 */
	private ChannelProvider getChannelProvider(ChannelBean channel) throws Exception {
		ChannelItemBean item = channel.getChannelItem("video_1");
		if (item == null) {
			throw new Exception("The video URI is not set.");
		}

		String video1Uri = item.getValue();
		if (StringUtils.isEmpty(video1Uri)) {
			throw new Exception("The video URI is not set.");
		}

		ChannelProvider channelProvider = ChannelProviderFactory.getInstance().getChannelProvider(video1Uri);
		if (channelProvider == null) {
			throw new Exception("The channel doesn't match any channel provider.");
		}
		return channelProvider;
	}

	public ChannelProvider getChannelProviderNoException(ChannelBean channel) {
		try {
			return getChannelProvider(channel);
		}
		catch (Exception e) {
			return null;
		}
	}

	public void setAsTemplate(ChannelBean channel) throws Exception {
		if (channel == null) {
			return;
		}

		ChannelProvider provider = null;
		try {
			provider = getChannelProvider(channel);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage() + " Can't set the channel as a template.");
		}

		// Duplicates go first so the lookup finds the single remaining template. If the provider
		// has none, the lookup may promote one, which is unflagged again unless it is this
		// channel. The old template's cache entry fails the isTemplate check next time.
		removeDuplicateTemplates();

		ChannelBean previousTemplate = getChannelTemplate(provider);
		if (previousTemplate != null && previousTemplate != channel) {
			previousTemplate.setTemplate(false);
			updateChannel(previousTemplate);
		}

		if (!channel.isTemplate()) {
			channel.setTemplate(true);
			updateChannel(channel);
		}
	}

	public boolean canBeSetAsTemplate(ChannelBean channel) {
		if (channel == null) {
			return false;
		}

		try {
			getChannelProvider(channel);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Errors are logged, not thrown.
	 */
	public void onChannelsLoad() {
		// load the templates to their channel providers.
		templateCache.clear();

		try {
			Set<ChannelProvider> providersWithoutTemplate = removeDuplicateTemplates();
			for (ChannelProvider provider : providersWithoutTemplate) {
				getChannelTemplate(provider);
			}
		}
		catch (Exception e) {
			log.error("Unable to validate integrity.", e);
		}

	}

	/**
	 * Single pass in getChannels order: the first flagged channel per provider stays; later
	 * flagged ones, and flagged channels with no provider, are unflagged and persisted. E.g.
	 * A(flagged,P1), B(flagged,P1), C(P2), D(P1) unflags B and returns {P2}, the providers with
	 * channels but no template.
	 */
	private Set<ChannelProvider> removeDuplicateTemplates() throws Exception {
		// first pass to fix templates duplicates
		Set<ChannelProvider> providersWithTemplate = new HashSet<ChannelProvider>();
		Set<ChannelProvider> providersWithoutTemplate = new HashSet<ChannelProvider>();
		for (ChannelBean channel : getChannels()) {
			ChannelProvider provider = getChannelProviderNoException(channel);
			if (provider != null) {
				if (channel.isTemplate()) {
					if (providersWithTemplate.contains(provider)) {
						channel.setTemplate(false);
						updateChannel(channel);
					}
					else {
						providersWithTemplate.add(provider);
						// A provider first seen through a non-template channel is removed again
						// once its template appears.
						providersWithoutTemplate.remove(provider);
					}
				}
				else if (!providersWithTemplate.contains(provider)) {
					providersWithoutTemplate.add(provider);
				}
			}
			else if (channel.isTemplate()) {
				channel.setTemplate(false);
				updateChannel(channel);
			}
		}
		return providersWithoutTemplate;
	}

	/**
	 * Nothing changes when both URIs resolve to the same provider. Otherwise a template loses its
	 * flag and the old provider gets a replacement, then the new provider is given one; a null
	 * provider returns null at once.
	 */
	public void onVideoUriChange(ChannelBean channel, String oldVideoUri) {
		try {
			ChannelProvider oldChannelProvider = ChannelProviderFactory.getInstance().getChannelProvider(oldVideoUri);
			ChannelProvider newChannelProvider = getChannelProviderNoException(channel);
			if (oldChannelProvider != null && oldChannelProvider == newChannelProvider) {
				return;
			}

			if (channel.isTemplate()) {
				channel.setTemplate(false);
				updateChannel(channel);
				getChannelTemplate(oldChannelProvider);
			}
			getChannelTemplate(newChannelProvider);
		}
		catch (Exception e) {
			log.error("Unable to update template status.", e);
		}
	}

	/**
	 * The flag is cleared only in memory, not persisted, and the cache entry is evicted before a
	 * replacement is found or promoted.
	 */
	public void onChannelDelete(ChannelBean channel) {
		try {
			if (!channel.isTemplate()) {
				return;
			}
			channel.setTemplate(false);
			ChannelProvider provider = getChannelProviderNoException(channel);
			if (provider != null) {
				templateCache.remove(provider);
				getChannelTemplate(provider);
			}
		}
		catch (Exception e) {
			log.error("Unable to update template status.", e);
		}

	}

	/**
	 * Caches an already flagged channel without persisting it or unflagging any other.
	 */
	public void updateTemplateCache(ChannelBean channel) {
		try {
			if (!channel.isTemplate()) {
				return;
			}

			ChannelProvider provider = getChannelProviderNoException(channel);
			if (provider != null) {
				templateCache.put(provider, channel);
			}
		}
		catch (Exception e) {
			log.error("Unable to update template status.", e);
		}
	}

	public boolean doesChannelExistWithVideo1Uri(String videoUri) throws Exception {
		return (getChannelByVideo1Uri(videoUri) != null);
	}

	/**
	 * Exact string match on video_1; channels with no or empty video_1 are skipped, so a null or
	 * empty videoUri gives null.
	 */
	public ChannelBean getChannelByVideo1Uri(String videoUri) throws Exception {
		for (ChannelBean channel : getChannels()) {
			ChannelItemBean item = channel.getChannelItem("video_1");
			if (item == null) {
				continue;
			}

			String channelVideoUri = item.getValue();
			if (StringUtils.isEmpty(channelVideoUri)) {
				continue;
			}
			if (StringUtils.equals(channelVideoUri, videoUri)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Uses the batch doAddChannels with a one-element list; being final, both add methods always
	 * create levels before the subclass insert.
	 */
	public final void addChannel(ChannelBean channel) throws Exception {
		if (channel == null) {
			return;
		}

		createMissingLevels(channel);

		doAddChannels(Arrays.asList(channel));
	}

	/**
	 * A null list does nothing; null entries get no levels but are still passed to doAddChannels.
	 */
	public final void addChannels(List<ChannelBean> channels) throws Exception {
		if (channels == null) {
			return;
		}
		for (ChannelBean channel : channels) {
			createMissingLevels(channel);
		}

		doAddChannels(channels);
	}

	public int getMaximumNumberOfChannels() {
		// 10000 when NativeInfo.isRainbow() is true, else 1500.
		return NativeInfo.isRainbow() ? KIP_MAX_CHANNEL_COUNT : KX_MAX_CHANNEL_COUNT;
	}

	/**
	 * E.g. "A/B" becomes "A B", and a 50-character name keeps its first 48.
	 */
	public static String filterChannelName(String name) {
		if (name == null) {
			return null;
		}

		if (name.contains("/")) {
			name = name.replaceAll("/", " ");
		}

		if (name.length() > AbstractChannelManager.BIGGEST_CHANNEL_FRIENDLY_NAME_SIZE) {
			name = name.substring(0, AbstractChannelManager.BIGGEST_CHANNEL_FRIENDLY_NAME_SIZE);
		}
		return name;
	}

	public List<ChannelBean> applyTemplateToAllChannels(ChannelBean template, String levelId) throws Exception {
		List<ChannelBean> modifiedChannels = new ArrayList<ChannelBean>();
		if ((template == null) || !template.isTemplate()) {
			// not a template
			return modifiedChannels;
		}

		ChannelProvider templateChannelProvider = getChannelProviderNoException(template);
		if (templateChannelProvider == null) {
			// unknown template type
			return modifiedChannels;
		}

		// Get and iterate all channels
		for (ChannelBean channel : getChannels()) {
			// Flagged channels, including this template, are never overwritten; channels with no
			// provider never equal the non-null template provider.
			if (channel.isTemplate()) {
				continue;
			}

			ChannelProvider channelProvider = getChannelProviderNoException(channel);
			// Every non-template channel of the template's provider is updated; the provider
			// persists it. All of them are returned, whatever updateChannelWithTemplate reports.
			if (channelProvider != templateChannelProvider) {
				continue;
			}

			updateChannelWithTemplate(channelProvider, template, channel, levelId);
			modifiedChannels.add(channel);
		}

		return modifiedChannels;
	}

	public List<ChannelBean> applyTemplateToSelectedChannels(List<ChannelBean> selectedChannels, String levelId) throws Exception {
		return applyTemplateToSelectedChannels(selectedChannels, levelId, null);
	}

	/**
	 * With a null template each channel uses its own provider's template, possibly promoted, and
	 * flagged channels are skipped; with a given template, flagged channels are updated too and
	 * providers aren't compared. Only channels the provider reports as updated are returned.
	 */
	public List<ChannelBean> applyTemplateToSelectedChannels(List<ChannelBean> selectedChannels, String levelId, ChannelBean template)
			throws Exception {
		List<ChannelBean> modifiedChannels = new ArrayList<ChannelBean>(selectedChannels.size());

		for (ChannelBean channel : selectedChannels) {
			if ((template == null) && channel.isTemplate()) {
				continue;
			}

			ChannelProvider channelProvider = getChannelProviderNoException(channel);
			if (channelProvider == null) {
				continue;
			}

			ChannelBean currentTemplate = template;
			if (currentTemplate == null) {
				currentTemplate = getChannelTemplate(channelProvider);
			}
			if (currentTemplate == null) {
				continue;
			}

			boolean updated = updateChannelWithTemplate(channelProvider, currentTemplate, channel, levelId);
			if (updated) {
				modifiedChannels.add(channel);
			}
		}

		return modifiedChannels;
	}

	private boolean updateChannelWithTemplate(ChannelProvider channelProvider, ChannelBean template, ChannelBean channel, String levelId)
			throws Exception {
		return channelProvider.updateChannelWithTemplate(template, channel, levelId);
	}
	
	public int getDBChannelCount() throws Exception {
		// Counts through the channel DAO rather than getChannels.
		BeanDAO<ChannelBean> channelDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
		return channelDao.count(null);		
	}

}
