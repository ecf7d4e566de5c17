package com.briberia.adapters.streaming.resolver.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.streaming.resolver.StreamFixture;
import com.briberia.adapters.streaming.resolver.uri.StreamingUriHelper.UriLevel;
import com.briberia.adapters.streaming.resolver.url.StreamingUrlFactory;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.streaming.DescriptorBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamBean;
import com.briberia.monako.data.bean.streaming.ElementaryStreamType;
import com.briberia.monako.data.bean.streaming.StreamingProtocolType;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ElementaryStreamRelativity;
import com.briberia.monako.data.bean.streaming.StreamingUriRelativityConfigBean.ProgramRelativity;
import com.briberia.monako.data.bean.streaming.configbean.UnicastConfigBean;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class StreamingUriTest {
	@Rule
	public final StreamFixture stream = new StreamFixture();
	private final StreamingUriFactory factory = StreamingUriFactory.getInstance();

	@Test
	public void theHelperReadsLevelsParametersAndFragment() {
		String uri = StreamFixture.SCHEME + "streamSource;uuid=A/program;number=1/elementaryStream;type=video&pidIndex=0/sub1#prop";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("type", "video");
		parameters.put("pidIndex", "0");
		assertEquals(parameters, StreamingUriHelper.getParameters(StreamingUriHelper.getElementaryStreamUri(uri)));
		assertEquals("prop", StreamingUriHelper.getFragmentFromUri(uri));
		assertEquals("sub1", StreamingUriHelper.getSubEntityIdFromUri(uri));
		assertEquals(StreamFixture.SCHEME + "streamSource;uuid=A/program;number=1", StreamingUriHelper.getProgramUri(uri));
		assertEquals(-1, StreamingUriHelper.getTablePidFromUri(uri));
		assertFalse(StreamingUriHelper.isUriOfLevel(uri, UriLevel.ELEMENTARY_STREAM));
		assertEquals(StreamFixture.SCHEME + "streamSource;uuid=A/program;number=1/elementaryStream;type=dvb&lang=eng&pidIndex=1",
				StreamingUriHelper.buildDvbSubtitlingUri(StreamFixture.SCHEME + "streamSource;uuid=A/program;number=1/elementaryStream;type=video&index=0", 1, "eng"));
	}

	@Test
	public void urisNameTheBeansByUuidOrByNameAndResolveBack() throws Exception {
		stream.store();
		assertEquals(stream.videoUri(), factory.createUri(stream.video, ProgramRelativity.PROGRAM_NUMBER, ElementaryStreamRelativity.ES_INDEX));
		assertEquals(stream.sourceUri() + "/program;pid=100/elementaryStream;type=video&pidIndex=0",
				factory.createUri(stream.video, ProgramRelativity.PMT_PID, ElementaryStreamRelativity.ES_PID_INDEX));
		assertEquals(stream.sourceUri() + "/table;pid=0#name", factory.createUri(stream.source, "name", true));

		String byName = StreamingUriFactoryForGSM.getInstance().createUri(stream.video, ProgramRelativity.PROGRAM_INDEX,
				ElementaryStreamRelativity.ES_INDEX);
		assertEquals(StreamFixture.SCHEME + "streamSource;sourceFriendlyName=" + stream.config.getFriendlyName().replace(' ', '+')
				+ "/program;index=0/elementaryStream;type=video&index=0", byName);
		assertEquals(stream.video.getUUID(), StreamingUriHelper.getElementaryStreamUuidFromUri(byName));
		assertEquals(stream.config.getFriendlyName() + "/Program 1 PID:100/video PID:256/",
				StreamingPathHelper.getInstance().getStreamPath(byName));
		assertEquals("master/slot4/" + stream.config.getFriendlyName() + "/Program 1 PID:100/video PID:256/",
				StreamingPathHelper.getInstance().getStreamPath(stream.videoUri(), 3));
	}

	@Test
	public void urlsCarryTheSourceFilterAndTheSubtitlingPage() throws Exception {
		stream.config.setIncludeMode(false);
		stream.config.getSources().addAll(Arrays.asList("10.0.0.1", "10.0.0.2"));
		assertEquals(stream.url(256) + "?filtermode=exclude&sourcelist=10.0.0.1,10.0.0.2",
				StreamingUrlFactory.getInstance().createUrl(stream.config, 256));

		System.setProperty("com.briberia.commons.lang.NativeInfo.slotNetworkHost.7", "127.0.0.1");
		UnicastConfigBean unicast = new UnicastConfigBean();
		unicast.setSourceAddress("192.0.2.1");
		unicast.setPort(5004);
		unicast.setProtocol(StreamingProtocolType.RTP);
		unicast.setNetworkAdapterSlotNumber(7);
		assertEquals("rtp://127.0.0.1:5004/StreamPID=256", StreamingUrlFactory.getInstance().createUrl(unicast, 256));

		ElementaryStreamBean subtitles = stream.stream(stream.program, ElementaryStreamType.DVB_SUBTITLING, 300, 0);
		subtitles.getDescriptors().add(new DescriptorBean((short) 0x59, ("eng\u0010\u0000\u0001\u0000\u0002"
				+ "fra\u0010\u0000\u0003\u0000\u0004").getBytes(StandardCharsets.ISO_8859_1)));
		String dvb = stream.sourceUri() + "/program;number=1/elementaryStream;type=dvb&index=0";
		unicast.setNetworkAdapterSlotNumber(8);
		assertEquals("rtp://192.0.2.1:5004/StreamPID=300/dvbSubtitling;pageId=1&ancillaryPageId=2",
				StreamingUrlFactory.getInstance().createUrl(unicast, subtitles, dvb));
		assertEquals("rtp://192.0.2.1:5004/StreamPID=300/dvbSubtitling;pageId=3&ancillaryPageId=4",
				StreamingUrlFactory.getInstance().createUrl(unicast, subtitles, dvb + "&lang=fra"));
	}

	@Test
	public void relativitySettingsPersist() throws Exception {
		stream.store();
		StreamingUriRelativityManager settings = StreamingUriRelativityManager.getInstance();
		ElementaryStreamRelativity before = settings.getElementaryStreamRelativity();
		settings.setElementaryStreamRelativity(ElementaryStreamRelativity.ES_PID);
		try {
			StreamingUriRelativityConfigBean stored = (StreamingUriRelativityConfigBean) DAOManager.getFactory()
					.getBeanDAO(BeanClassEnum.STREAMING_URI_RELATIVITY_CONFIG_BEAN).retrieve("StreamingUriRelativityConfigBean");
			assertEquals(ElementaryStreamRelativity.ES_PID, stored.getElementaryStreamRelativity());
			assertTrue(factory.createUri(stream.video).endsWith("/elementaryStream;type=video&pid=256"));
		} finally {
			settings.setElementaryStreamRelativity(before);
		}
	}
}
