/*
 * Checks the database channel manager against the CHANNEL and LEVEL tables. The tests cover adding
 * channels together with their levels, updating them, finding them by video URI, the channel
 * limits, name filtering, and setting and applying templates. Each test builds two channels on a
 * router name and a level id made distinct by random UUID characters. After every test both
 * channels and the level are deleted.
 */
package com.briberia.adapters.channelmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.adapters.channelprovider.ChannelProvider;
import com.briberia.adapters.channelprovider.ChannelProviderFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class DatabaseChannelManagerTest {
	/**
	 * The single shared instance from the factory, so its channel cache persists from one test to
	 * the next.
	 */
	private final ChannelManager manager = ChannelManagerFactory.getInstance();
	private final BeanDAO<ChannelBean> channels = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
	private final String router = "agent.9000://local/T" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * The id ends in _1, so the level's data type is the part before the last underscore: "t" plus
	 * eight characters, nine in all.
	 */
	private final String level = "t" + UUID.randomUUID().toString().substring(0, 8) + "_1";
	private final ChannelBean a = channel(1);
	private final ChannelBean b = channel(2);

	/**
	 * Each channel has a video_1 item on level0/source<n> of the test router and an item on the
	 * test level, which makes the manager create that level.
	 */
	private ChannelBean channel(int source) {
		ChannelBean channel = new ChannelBean();
		channel.setFriendlyName("ch" + source);
		channel.addChannelItem(new ChannelItemBean("video_1", router + "/level0/source" + source + "/video"));
		channel.addChannelItem(new ChannelItemBean(level, "x"));
		return channel;
	}

	/**
	 * Runs after each test, so the rows do not pile up between runs.
	 */
	@After
	public void deleteRows() {
		channels.delete(a.getUUID());
		channels.delete(b.getUUID());
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).delete(level);
	}

	@Test
	public void channelsAreAddedWithTheirLevelsUpdatedFoundByVideoAndCounted() throws Exception {
		int count = manager.getDBChannelCount();
		manager.addChannels(Arrays.asList(a, b));
		assertEquals(count + 2, manager.getDBChannelCount());
		LevelBean levelBean = (LevelBean) DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).retrieve(level);
		// substring(0, 9) is the id before "_1", the data type that createLevel cuts at the last
		// underscore; for example, t1a2b3c4d_1 gives t1a2b3c4d.
		assertEquals(level.substring(0, 9), levelBean.getDataType());
		assertEquals(level, levelBean.retrieveLevelId());

		b.setFriendlyName("renamed");
		// Storing the channel fires the DAO listener, which drops the cached channels, so the
		// lookup by video URI sees the new name.
		manager.updateChannel(b);
		assertEquals("renamed", manager.getChannelByVideo1Uri(router + "/level0/source2/video").getFriendlyName());
		assertFalse(manager.doesChannelExistWithVideo1Uri(router + "/level0/source3/video"));

		// The limit is 1500, and it becomes 10000 while the rainbow property is true; the property
		// is cleared again so that later tests see the default.
		assertEquals(1500, manager.getMaximumNumberOfChannels());
		System.setProperty("com.briberia.commons.lang.NativeInfo.rainbow", "true");
		assertEquals(10000, manager.getMaximumNumberOfChannels());
		System.clearProperty("com.briberia.commons.lang.NativeInfo.rainbow");
		// A "/" becomes a space, and names are cut to 48 characters; for example, 50 n's give 48.
		assertEquals("a b", AbstractChannelManager.filterChannelName("a/b"));
		assertEquals(48, AbstractChannelManager.filterChannelName(String.join("", Collections.nCopies(50, "n"))).length());
	}

	@Test
	public void aSingleChannelIsAddedWithItsLevel() throws Exception {
		manager.addChannel(a);
		// addChannel also creates the level that the channel's items use.
		assertTrue(DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL).exists(level));
	}

	@Test
	public void aTemplateIsSetForItsProviderAndAppliedToAllOrSelectedChannelsSavingEachOnce() throws Exception {
		// The provider comes from the router URI and is the key under which the template is kept.
		ChannelProvider provider = ChannelProviderFactory.getInstance().getChannelProvider(router);
		manager.addChannels(Arrays.asList(a, b));
		manager.setAsTemplate(b);
		assertEquals(b.getUUID(), manager.getChannelTemplate(provider).getUUID());
		assertTrue(channels.retrieve(b.getUUID()).isTemplate());
		try {
			// A channel without items has no provider, so it is rejected as a template, and
			// canBeSetAsTemplate gives false for it as well.
			manager.setAsTemplate(new ChannelBean());
			fail("a channel without provider is no template");
		}
		catch (Exception e) {
			assertFalse(manager.canBeSetAsTemplate(new ChannelBean()));
		}

		// The template gains an audio_1 item under source2; applying it should move that item to
		// source1 for channel a.
		b.addChannelItem(new ChannelItemBean("audio_1", router + "/level0/source2/video/ea1"));
		manager.updateChannel(b);
		AtomicInteger saves = new AtomicInteger();
		// Counts only the UPDATE events for channel a, so the test can check that the apply stores
		// it exactly once.
		Observer counter = (o, events) -> {
			for (Object e : (Collection<?>) events) {
				if (((DatabaseEvent) e).getOptype() == DatabaseEventTypeEnum.UPDATE && a.getUUID().equals(((DatabaseEvent) e).getUuid())) {
					saves.incrementAndGet();
				}
			}
		};
		channels.bindDAOListener(counter);
		// Read before the template is applied; it is used below for the selected-channels call.
		ChannelBean stored = manager.getChannelByVideo1Uri(router + "/level0/source1/video");
		assertTrue(manager.applyTemplateToAllChannels(manager.getChannelTemplate(provider), null).stream()
				.anyMatch(c -> c.getUUID().equals(a.getUUID())));
		channels.unbindDAOListener(counter);
		assertEquals(1, saves.get());
		// The source2 in the template item has become source1, the source of a's video_1 item.
		assertEquals(router + "/level0/source1/video/ea1", channels.retrieve(a.getUUID()).getChannelItem("audio_1").getValue());

		// Applying to a single selected channel returns that channel in a list.
		assertEquals(Arrays.asList(stored), manager.applyTemplateToSelectedChannels(Arrays.asList(stored), "audio_1"));
		// No channel uses source9, so the lookup gives null.
		assertNull(manager.getChannelByVideo1Uri(router + "/level0/source9/video"));
	}
}
