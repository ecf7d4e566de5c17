/*
 * Checks that the programs of a stored stream source become channels. First they are made directly
 * through the channel provider factory, then by the channel updater service when a new program is
 * stored later. The fixture rule stores and removes the source beans. The channels are looked up
 * by their first video URI through TestChannels, which deletes them after each test.
 */
package com.briberia.adapters.channelprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.briberia.adapters.channelmanager.ChannelManager;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.adapters.channelupdater.ChannelUpdaterService;
import com.briberia.adapters.channelupdater.TestChannels;
import com.briberia.adapters.streaming.resolver.StreamFixture;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.ProgramBean;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ProgramChannelsTest {
	static {
		// a streaming system: the channel provider factory then has the program provider
		System.setProperty("com.briberia.commons.lang.NativeInfo.rainbow", "true");
	}

	@Rule
	public final StreamFixture stream = new StreamFixture();
	private final ChannelManager manager = ChannelManagerFactory.getInstance();
	private final TestChannels testChannels = new TestChannels();

	/**
	 * Builds the URI of the program's first video (pidIndex=0) and passes it to
	 * testChannels.track. What track returns serves as the key for channel lookups and cleanup.
	 */
	private String video(int program) {
		String uri = stream.sourceUri() + "/program;number=" + program + "/elementaryStream;type=video&pidIndex=0";
		return testChannels.track(uri);
	}

	@After
	public void deleteChannels() throws Exception {
		testChannels.delete();
	}

	@Test
	public void theProgramsOfASourceBecomeChannelsOfTheDefaultTemplate() throws Exception {
		// Program 2 has no name and an H264 video at pid 512. Its channel is expected to be named
		// "PG-NUM2", made from the program number.
		ProgramBean unnamed = stream.program(2, 200, null);
		stream.stream(unnamed, ElementaryStreamType.H264_VIDEO, 512, 0);
		stream.store();
		List<ChannelBean> channels = ChannelProviderFactory.getInstance().createChannels(stream.sourceUri());
		// Both videos are tracked before any assertion, so the @After step deletes both channels
		// even when a check fails.
		video(1);
		video(2);
		assertEquals(2, channels.size());
		ChannelBean news = manager.getChannelByVideo1Uri(video(1));
		assertEquals("News", news.getFriendlyName());
		assertEquals(stream.config.getFriendlyName(), news.getPath());
		// The audio item points to audio pidIndex 0 of program 1, although the fixture stores no
		// audio stream for it.
		assertEquals(stream.sourceUri() + "/program;number=1/elementaryStream;type=audio&pidIndex=0", news.getChannelItem("audio_1").getValue());
		assertEquals(stream.sourceUri() + "/program;number=1#programNumber", news.getChannelItem("text_1").getValue());
		assertEquals("PG-NUM2", manager.getChannelByVideo1Uri(video(2)).getFriendlyName());
	}

	@Test
	public void theUpdaterMakesChannelsOfTheSourcesAndOfTheirNewPrograms() throws Exception {
		// Only the default source, program 1 and its video are stored before the updater starts.
		// await then waits for the channel of program 1 to appear.
		stream.store();
		ChannelUpdaterService.getInstance().start();
		assertNotNull(testChannels.await(video(1)));

		// Program 3 is stored after the updater is running, so its "Sport" channel must come from
		// the updater reacting to the change.
		stream.program(3, 300, "Sport");
		stream.store();
		assertEquals("Sport", testChannels.await(video(3)).getFriendlyName());
	}
}
