package com.briberia.adapters.channelupdater;

import com.briberia.adapters.channelmanager.ChannelManager;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/** The channels of the videos a test names: waited for, then deleted after the test with the updater stopped. */
public final class TestChannels {
	private final ChannelManager manager = ChannelManagerFactory.getInstance();
	private final List<String> videoUris = new ArrayList<String>();

	/** The video, whose channel is deleted after the test. */
	public String track(String videoUri) {
		videoUris.add(videoUri);
		return videoUri;
	}

	/** The channel of the video once it is made (10 s at the most), or null. */
	public ChannelBean await(String videoUri) throws Exception {
		track(videoUri);
		for (int i = 0; i < 100 && manager.getChannelByVideo1Uri(videoUri) == null; i++) {
			Thread.sleep(100);
		}
		return manager.getChannelByVideo1Uri(videoUri);
	}

	/** Stops the updater and deletes the channels of the videos named. */
	public void delete() throws Exception {
		ChannelUpdaterService.getInstance().stop();
		for (String uri : videoUris) {
			ChannelBean channel = manager.getChannelByVideo1Uri(uri);
			if (channel != null) {
				DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL).delete(channel.getUUID());
			}
		}
	}
}
