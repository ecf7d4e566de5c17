/*
 * Checks the two registries behind card inputs. StreamsRegistry gives a descriptor for a stream
 * URL, a type and a slot, and allows only one subtitling stream of a source to be active at a
 * time. DaqEntityRegistry hands each descriptor an input of its type on its slot, counts the gets
 * and frees of each, and rejects types that have no inputs.
 */
package com.briberia.adapters.streaming.resolver.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briberia.adapters.streaming.resolver.data.DaqEntity;
import com.briberia.adapters.streaming.resolver.data.StreamingSourceDescriptor;
import com.briberia.adapters.streaming.resolver.data.StreamingTypes.StreamingType;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverOutOfResourceException;
import com.briberia.adapters.streaming.resolver.exceptions.StreamingResolverUnknownType;

import org.junit.Test;

public class RegistriesTest {
	private final StreamsRegistry streams = StreamsRegistry.getInstance();
	private final DaqEntityRegistry entities = DaqEntityRegistry.getInstance();

	private StreamingSourceDescriptor video(int pid) {
		return streams.getStreamingSourceDescriptor("udp://239.1.1.1:5000/StreamPID=" + pid, "video", 3);
	}

	@Test
	public void eachStreamTakesTheLowestFreeInputOfItsTypeOnItsSlotUntilFreed() throws Exception {
		// The first video takes input 0 and the second input 1. Asking again for pid 256 returns
		// the same entity instead of a new input, after which slot 3 has no free video input.
		DaqEntity first = entities.getDaqEntity(video(256));
		assertEquals(0, first.getInputNumber());
		assertEquals(1, entities.getDaqEntity(video(257)).getInputNumber());
		assertSame(first, entities.getDaqEntity(video(256)));
		assertEquals(0, entities.getFreeCount(StreamingType.video, 3));
		try {
			entities.getDaqEntity(video(258));
			fail("two video inputs only");
		} catch (StreamingResolverOutOfResourceException e) {
			// all taken
		}

		// The entity for pid 256 was got twice, so the first free leaves it held and only the
		// second releases it. Pid 258 then takes input 0.
		entities.freeDaqEntity(first);
		assertSame(first, entities.peekDaqEntity(video(256)));
		entities.freeDaqEntity(first);
		assertTrue(entities.isFree(first));
		assertNull(entities.peekDaqEntity(video(256)));
		assertEquals(0, entities.getDaqEntity(video(258)).getInputNumber());
		try {
			// A transport stream type has no input of its own, so asking for one throws.
			entities.getDaqEntity(streams.getStreamingSourceDescriptor("udp://239.1.1.1:5000/StreamPID=0", "ts", 3));
			fail("no input of a transport stream's own");
		} catch (StreamingResolverUnknownType e) {
			// audio, video and dvb only
		}
	}

	@Test
	public void oneSubtitlingPageOfASourceIsActiveAtATime() {
		String url = "udp://239.1.1.1:5001/StreamPID=300";
		// Two pages of the same source URL and the plain URL with no page all count as one source.
		// While one is active, the others are refused.
		StreamingSourceDescriptor page1 = streams.getStreamingSourceDescriptor(url + "/dvbSubtitling;pageId=1&ancillaryPageId=1", "dvb", 3);
		StreamingSourceDescriptor page2 = streams.getStreamingSourceDescriptor(url + "/dvbSubtitling;pageId=2&ancillaryPageId=2", "dvb", 3);
		StreamingSourceDescriptor noPage = streams.getStreamingSourceDescriptor(url, "dvb", 3);
		assertTrue(streams.activateStream(page1));
		assertFalse(streams.activateStream(page2));
		assertFalse(streams.activateStream(noPage));
		assertFalse(streams.isStreamActive(page2));
		// Once page 1 is deactivated, the plain URL can be activated, and it then blocks page 1.
		assertTrue(streams.deactivateStream(page1));
		assertTrue(streams.activateStream(noPage));
		assertFalse(streams.activateStream(page1));
		// An unknown type gives no descriptor.
		assertNull(streams.getStreamingSourceDescriptor(url, "foo", 3));
	}
}
