/*
 * Runs the channel updater and the router creation agent against test routers from TestRouters and
 * waits for channels through TestChannels. Private agent state is reached by reflection. poke
 * wakes a polling task early, so tests need not wait out the polling period. The @After step stops
 * the updater and deletes every channel a test awaited.
 */
package com.briberia.adapters.channelupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.briberia.adapters.channelcreationagent.router.RouterChannelCreationAgent;
import com.briberia.adapters.channelmanager.ChannelManager;
import com.briberia.adapters.channelmanager.ChannelManagerFactory;
import com.briberia.monako.data.bean.channel.ChannelBean;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

public class ChannelUpdaterServiceTest {
	private final ChannelManager manager = ChannelManagerFactory.getInstance();
	private final TestChannels channels = new TestChannels();

	private static Object field(Object owner, String field) throws Exception {
		// getDeclaredField sees only fields declared by the runtime class itself, so the field
		// must be declared there and not inherited.
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Ends the wait of the agent's polling task, so its next pass starts now. */
	private static void poke(Object agent) throws Exception {
		Object task = field(agent, "updateTask");
		// notifyAll needs the monitor of the task object. It only shortens a wait made on that
		// same object.
		synchronized (task) {
			task.notifyAll();
		}
	}

	@After
	public void deleteChannels() throws Exception {
		channels.delete();
	}

	@Test
	public void routersGetOneChannelPerSourceOfEachLevelAndFollowNewSourcesAndRouters() throws Exception {
		// Two sources on levels 0 and 2, so four video channels are expected: level0 and level2,
		// each with source1 and source2.
		TestRouters router = new TestRouters(2, 0, 2);
		ChannelUpdaterService.getInstance().start();

		String video = router.uri() + "/level2/source2/video";
		ChannelBean channel = channels.await(video);
		assertNotNull(channel);
		assertNotNull(channels.await(router.uri() + "/level0/source1/video"));
		assertNotNull(channels.await(router.uri() + "/level0/source2/video"));
		assertNotNull(channels.await(router.uri() + "/level2/source1/video"));
		assertEquals("L2S2", channel.getFriendlyName());
		assertEquals(router.uri() + "#" + router.uri().substring(19) + "_2_1_SRC", channel.getChannelItem("text_1").getValue());
		assertEquals(video + "/ea1", channel.getChannelItem("audio_1").getValue());
		// Level 1 is not among the router's levels, so it has no channel.
		assertNull(manager.getChannelByVideo1Uri(router.uri() + "/level1/source1/video"));

		// a third source: the agent's next pass creates its channels
		Object agent = field(ChannelUpdaterService.getInstance(), "routerAgent");
		// The proxy reads this field on every call, so the agent's next pass sees three sources.
		router.sources = 3;
		poke(agent);
		assertEquals("L0S3", channels.await(router.uri() + "/level0/source3/video").getFriendlyName());
		assertNotNull(channels.await(router.uri() + "/level2/source3/video"));

		// a router added later is activated at the service's next look
		TestRouters later = new TestRouters(1, 5);
		// Called directly instead of waiting for the service's own periodic look.
		ChannelUpdaterService.getInstance().updateRouters();
		poke(agent);
		assertNotNull(channels.await(later.uri() + "/level5/source1/video"));
	}

	@Test
	public void aRouterActivatedJustAfterTheLastOneIsDeactivatedStillGetsItsChannels() throws Exception {
		TestRouters first = new TestRouters(1, 0);
		TestRouters second = new TestRouters(1, 0);
		RouterChannelCreationAgent agent = new RouterChannelCreationAgent();
		agent.activate(first.uri());
		assertNotNull(channels.await(first.uri() + "/level0/source1/video"));
		// Lets the task reach its wait, so the deactivation and activation below fall between two
		// passes.
		Thread.sleep(500); // the pass ends and the task waits
		agent.deactivate(first.uri());
		agent.activate(second.uri());
		assertNotNull(channels.await(second.uri() + "/level0/source1/video"));
		agent.deactivate(second.uri());
	}

	@Test
	public void routersThatCannotBeOwnedAreNotTrackedSoTheLastDeactivationStopsThePolling() throws Exception {
		RouterChannelCreationAgent agent = new RouterChannelCreationAgent();
		agent.activate("agent.9000://local/KX%20Router");
		agent.activate("x://not-a-router");
		agent.activate("agent.9000://local/Nowhere");
		agent.deactivate("agent.9000://local/Nowhere");
		Task task = (Task) field(agent, "updateTask");
		// Polls for up to 50 × 100 ms = 5 s for the task to end.
		for (int i = 0; i < 50 && task.isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(task.isRunning());
	}
}
