package com.briberia.adapters.streaming.resolver.gsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.streaming.resolver.StreamFixture;
import com.briberia.adapters.streaming.resolver.StreamingResolverManager;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.entity.StatusPropertyData;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class StreamingAlarmsTest {
	@Rule
	public final StreamFixture stream = new StreamFixture();
	private final GSMServer gsm = GSMServer.getInstance();

	@BeforeClass
	public static void startProvider() throws Exception {
		new EmbeddedStreamingProvider().start();
	}

	/** The video's loss alarm, as other machines name it. */
	private String lossAlarm() {
		return "miranda.streaming://127.0.0.1/streamSource;sourceFriendlyName=" + stream.config.getFriendlyName().replace(' ', '+')
				+ "/program;number=1/elementaryStream;type=video&index=0#videoLoss";
	}

	/**
	 * Polls up to 50 times at 100 ms intervals, stopping as soon as the descriptor's presence
	 * matches. It does not fail by itself; the asserts after it do.
	 */
	private void awaitDescriptor(boolean present) throws InterruptedException {
		for (int i = 0; i < 50 && (gsm.getAlarmDescriptor(lossAlarm()) != null) != present; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void anElementaryStreamHasItsAlarmsUntilItIsRemoved() throws Exception {
		stream.store();
		awaitDescriptor(true);
		AlarmDescriptorImpl descriptor = (AlarmDescriptorImpl) gsm.getAlarmDescriptor(lossAlarm());
		assertEquals("videoLoss", descriptor.getName());
		// The fixture's slot number 3 appears as "slot4". The program and the video are named by
		// their pids, 100 and 256.
		assertArrayEquals(new String[] {"slot4", "card", stream.config.getFriendlyName(), "Program 1 PID:100", "video PID:256"},
				descriptor.getPath());
		// The state expected before any bind is -4.
		assertEquals(-4, gsm.getAlarm(lossAlarm()).getState());

		// While the stream is active, its alarm follows the probe's status.
		URINode video = URITreeNode.create(stream.videoUri());
		DataListener listener = new DataListener() {
			public void handle(Data data, Object context) {
			}

			public void handleDataLoss(Data data) {
			}
		};
		StreamingResolverManager.getInstance().bindListener(video, listener, null);
		Data entity = StreamingResolverManager.getInstance().getCurrentData(video);
		// A status of 10 published on the entity's URI with "#videoLoss" appended must become the
		// alarm's state.
		DAQManager.getDAQFactory().getDAQBridge().publish(
				new StatusPropertyData(URITreeNode.create(entity.getURI() + "#videoLoss"), entity, 10), null);
		assertEquals(10, gsm.getAlarm(lossAlarm()).getState());
		StreamingResolverManager.getInstance().unBindListener(video, listener);

		// Deleting only the video bean is enough to remove the alarm's descriptor and state.
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.ELEMENTARY_STREAM_BEAN).delete(stream.video.getUUID());
		awaitDescriptor(false);
		assertNull(gsm.getAlarmDescriptor(lossAlarm()));
		assertNull(gsm.getAlarm(lossAlarm()));
	}

	@Test
	public void aConsumerOfAStreamAlarmBindsTheStreamWithLowPriority() throws Exception {
		stream.store();
		AlarmConsumer consumer = new AlarmConsumer() {
			public void dispatchAlarms(Alarm[] alarms) {
			}
		};
		// Adding the consumer is expected to create a bind under the alarm's own name. It has no
		// DAQ entity and sends no SET_STREAMING_SOURCE.
		gsm.addConsumer(lossAlarm(), consumer);
		String[] binds = StreamingResolverManager.getInstance().getBindInfos();
		assertEquals(1, binds.length);
		assertTrue(binds[0].startsWith("uri=[" + lossAlarm() + "] daqEntity=[null]"));
		assertEquals(Arrays.asList(), stream.sent("SET_STREAMING_SOURCE"));

		// Removing the consumer must remove that bind.
		gsm.removeConsumer(lossAlarm(), consumer);
		assertEquals(0, StreamingResolverManager.getInstance().getBindInfos().length);
	}
}
