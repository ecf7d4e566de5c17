/*
 * Exercises the streaming resolver through the data service. Binding a listener to a stream URI of
 * the fixture's source sends the card the transport stream and then the elementary stream, plus
 * probe activations. The last unbind clears both and frees the input. The provider is started once
 * per class. Each test compares the pcodes sent since its fixture was built, and the resolver's
 * BindInfos attribute read through the MBean server. Further cases cover binds whose stream is not
 * stored yet, low-priority listeners that wait for a normal one, a pid change, and a bind that
 * fails.
 */
package com.briberia.adapters.streaming.resolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.adapters.streaming.resolver.data.StreamingTypes.StreamingType;
import com.briberia.adapters.streaming.resolver.gsm.EmbeddedStreamingProvider;
import com.briberia.adapters.streaming.resolver.registry.DaqEntityRegistry;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.daq.spi.local.LocalDAQBridge;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.LowPriorityDataListener;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.entity.EntityData;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class StreamingResolverManagerTest {
	/**
	 * A listener that does nothing. Only its identity matters, for unbinding and for checking the
	 * listener order on the DAQ bridge.
	 */
	private static final DataListener LISTENER = new DataListener() {
		public void handle(Data data, Object context) {
		}

		public void handleDataLoss(Data data) {
		}
	};

	@Rule
	public final StreamFixture stream = new StreamFixture();
	private final DataServiceInterface dataService = DSIManager.getDSIFactory().getDataService();

	@BeforeClass
	public static void startProvider() throws Exception {
		new EmbeddedStreamingProvider().start();
	}

	/**
	 * Builds the expected command for putting a stream on an input of slot 3, the fixture's card
	 * slot.
	 */
	private String setStreamingSource(int input, String url, String type) {
		return "SET_STREAMING_SOURCE DestinationSlotId=3 InputId=" + input + " StreamingURL=" + url + " StreamingType=" + type;
	}

	/**
	 * Reads BindInfos through the platform MBean server under the resolver's registered name, so
	 * the checks go through the published management attribute.
	 */
	private static String[] bindInfos() throws Exception {
		return (String[]) ManagementFactory.getPlatformMBeanServer().getAttribute(
				new ObjectName(StreamingResolverManagerMBean.MBEAN_NAME), "BindInfos");
	}

	@Test
	public void aBindGivesTheCardTheStreamAndTheLastUnbindFreesTheInput() throws Exception {
		// The beans are stored before binding, so the URI resolves at once.
		URINode uri = URITreeNode.create(stream.store().videoUri());
		dataService.bindListener(uri, LISTENER, null);
		// The expected order on input 0 is the transport stream first (pid 0, type "ts"), then the
		// video (pid 256, type "video").
		assertEquals(Arrays.asList(setStreamingSource(0, stream.url(0), "ts"), setStreamingSource(0, stream.url(256), "video")),
				stream.sent("SET_STREAMING_SOURCE"));
		// Two probes are expected on the video entity at offset 256: VIDEO_RATE with two property
		// states and VIDEO_STATUS with one.
		assertEquals(Arrays.asList(
				"ACTIVATE_PROBING DestinationSlotId=3 InputId=0 EntityName=video ProbeName=VIDEO_RATE EntityOffset=256 PropertyStateList=1,1",
				"ACTIVATE_PROBING DestinationSlotId=3 InputId=0 EntityName=video ProbeName=VIDEO_STATUS EntityOffset=256 PropertyStateList=1"),
				stream.sent("ACTIVATE_PROBING"));
		assertEquals(1, bindInfos().length);
		assertTrue(bindInfos()[0].startsWith("uri=[" + uri + "] daqEntity=["));
		// The card config save is checked only after a half-second wait. It is expected to follow
		// the bind, not to be among the commands sent during it.
		Thread.sleep(500);
		assertEquals(Arrays.asList("SAVE_CARD_CONFIG DestinationSlotId=3 Head_no=0"), stream.sent("SAVE_CARD_CONFIG"));

		dataService.unBindListener(uri, LISTENER);
		List<String> sent = stream.sent("SET_STREAMING_SOURCE");
		// The first two commands are the bind's. The unbind clears them in reverse order, video
		// first and then ts, with an empty URL.
		assertEquals(Arrays.asList(setStreamingSource(0, "", "video"), setStreamingSource(0, "", "ts")), sent.subList(2, 4));
		// Both video inputs of slot 3 are free again. RegistriesTest shows slot 3 has two.
		assertEquals(2, DaqEntityRegistry.getInstance().getFreeCount(StreamingType.video, 3));
		assertEquals(0, bindInfos().length);
		// A second unbind of the same listener must throw, since the bind no longer exists.
		try {
			dataService.unBindListener(uri, LISTENER);
			fail("unbound twice");
		} catch (DataServiceException e) {
			// no such bind any more
		}
	}

	@Test
	public void anUnresolvedUriIsBoundWhenTheDatabaseHoldsItsStream() throws Exception {
		// The beans are not stored yet, so the bind is kept with no DAQ entity and nothing is sent
		// to the card.
		URINode uri = URITreeNode.create(stream.videoUri());
		dataService.bindListener(uri, LISTENER, null);
		assertEquals(0, stream.sent("SET_STREAMING_SOURCE").size());
		assertTrue(bindInfos()[0].contains("daqEntity=[null]"));

		// Storing the beans is expected to resolve the waiting bind, giving the same two commands
		// as a direct bind.
		stream.store();
		assertEquals(Arrays.asList(setStreamingSource(0, stream.url(0), "ts"), setStreamingSource(0, stream.url(256), "video")),
				stream.sent("SET_STREAMING_SOURCE"));
		dataService.unBindListener(uri, LISTENER);
	}

	@Test
	public void aDatabaseChangeKeepsTheTransportStreamOfAnUnresolvedBind() throws Exception {
		// Program 2 does not exist, so the bind gets only the transport stream. Storing program 3
		// changes the database without supplying program 2. The ts command must be neither resent
		// nor cleared, so the list stays at one entry.
		URINode uri = URITreeNode.create(stream.store().sourceUri() + "/program;number=2/elementaryStream;type=video&index=0");
		dataService.bindListener(uri, LISTENER, null);
		stream.program(3, 300, "Sport");
		stream.store();
		assertEquals(Arrays.asList(setStreamingSource(0, stream.url(0), "ts")), stream.sent("SET_STREAMING_SOURCE"));
		dataService.unBindListener(uri, LISTENER);
	}

	@Test
	public void aLowPriorityBindWaitsForANormalOneAndDataFollowsTheActiveStream() throws Exception {
		URINode uri = URITreeNode.create(stream.store().videoUri());
		// A low-priority bind alone sends nothing and gives no current data.
		LowPriorityDataListener low = lowPriorityListener();
		dataService.bindListener(uri, low, null);
		assertEquals(0, stream.sent("SET_STREAMING_SOURCE").size());
		assertNull(dataService.getCurrentData(uri));

		// The normal bind activates the stream. On the DAQ bridge the normal listener is expected
		// first and the low-priority one after it.
		dataService.bindListener(uri, LISTENER, null);
		EntityData entity = (EntityData) dataService.getCurrentData(uri);
		assertEquals(0, entity.getSignalNumber());
		LocalDAQBridge daq = (LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge();
		assertArrayEquals(new DataListener[] {LISTENER, low}, daq.getListeners(entity.getURI()));

		// Once the normal listener leaves, the low-priority bind remains but the stream is
		// inactive: no data and no DAQ listeners.
		dataService.unBindListener(uri, LISTENER);
		assertNull(dataService.getCurrentData(uri));
		assertEquals(0, daq.getListeners(entity.getURI()).length);
		dataService.unBindListener(uri, low);
	}

	@Test
	public void aWaitingLowPriorityBindFollowsItsStreamToANewPid() throws Exception {
		URINode uri = URITreeNode.create(stream.store().videoUri());
		LowPriorityDataListener low = lowPriorityListener();
		dataService.bindListener(uri, low, null);
		// The pid changes in the database while only the low-priority bind waits. After the normal
		// bind, both listeners must sit on the same entity.
		stream.video.setPid(257);
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.ELEMENTARY_STREAM_BEAN).update(stream.video);

		dataService.bindListener(uri, LISTENER, null);
		EntityData entity = (EntityData) dataService.getCurrentData(uri);
		LocalDAQBridge daq = (LocalDAQBridge) DAQManager.getDAQFactory().getDAQBridge();
		assertArrayEquals(new DataListener[] {LISTENER, low}, daq.getListeners(entity.getURI()));
		dataService.unBindListener(uri, LISTENER);
		dataService.unBindListener(uri, low);
	}

	@Test
	public void aBindThatFailsReleasesItsTransportStream() throws Exception {
		try {
			// The manager is called directly with a stream source URI, which has no program. The
			// transport stream it set must be cleared, and no transport stream may stay active.
			StreamingResolverManager.getInstance().bindListener(URITreeNode.create(stream.store().sourceUri()), LISTENER, null);
			fail("a stream source is no stream");
		} catch (DataServiceException e) {
			// a program is needed
		}
		assertEquals(Arrays.asList(setStreamingSource(0, stream.url(0), "ts"), setStreamingSource(0, "", "ts")),
				stream.sent("SET_STREAMING_SOURCE"));
		assertEquals(0, StreamingResolverManager.getInstance().getActiveTransportStreams().length);
	}

	private static LowPriorityDataListener lowPriorityListener() {
		return new LowPriorityDataListener() {
			public void handle(Data data, Object context) {
			}

			public void handleDataLoss(Data data) {
			}
		};
	}
}
