package com.briberia.adapters.channelmanager;

import com.briberia.adapters.channelprovider.router.RouterConfigurationListener;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.LevelBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The channel manager over the CHANNEL and LEVEL tables. The channels are read once and kept until
 * the CHANNEL table changes, so template lookups cost no I/O.
 */
@SuppressWarnings("deprecation")
public class DatabaseChannelManager extends AbstractChannelManager implements Observer {

	private final BeanDAO<ChannelBean> channelDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
	private final BeanDAO<LevelBean> levelDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL);

	private List<ChannelBean> channels;

	public DatabaseChannelManager() {
		channelDao.bindDAOListener(this);
	}

	/** A store or delete in the CHANNEL table drops the kept channels. */
	public synchronized void update(Observable o, Object arg) {
		channels = null;
	}

	@Override
	protected synchronized List<ChannelBean> getChannels() throws Exception {
		if (channels == null) {
			channels = channelDao.getAllBeans();
		}
		return new ArrayList<ChannelBean>(channels);
	}

	/** The level's UUID is its id; its data type is the id up to the last '_' (video_1 → video). */
	@Override
	protected void createLevel(String levelId) throws Exception {
		if (levelId == null || levelDao.exists(levelId)) {
			return;
		}
		LevelBean level = new LevelBean();
		level.setUUID(levelId);
		level.setFriendlyName(levelId);
		int cut = levelId.lastIndexOf('_');
		level.setDataType(cut > 0 ? levelId.substring(0, cut) : levelId);
		try {
			levelDao.create(level);
		}
		catch (AlreadyExistException e) {
			// created meanwhile by another caller
		}
	}

	@Override
	protected void doAddChannel(ChannelBean channel) throws Exception {
		channelDao.create(channel);
	}

	@Override
	protected void doAddChannels(List<ChannelBean> channels) throws Exception {
		channelDao.create(channels);
	}

	/** A stored template becomes the cached template of its provider. */
	public void updateChannel(ChannelBean channel) throws Exception {
		channelDao.update(channel);
		updateTemplateCache(channel);
	}

	/** Router source label URIs are answered by the router configuration; others are unknown. */
	public String getFriendlyNameForUri(String uri) {
		return RouterConfigurationListener.getInstance().getSourceLabel(uri);
	}
}
