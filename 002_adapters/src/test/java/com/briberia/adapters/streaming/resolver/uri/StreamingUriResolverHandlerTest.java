/*
 * Checks the streaming URI resolver on a stored stream source. A source URI by uuid resolves to
 * one that names the source by its friendly name, and resolves back to the uuid form. After the
 * config's friendly name changes and is saved through the DAO, a listener added to the handler
 * hears the local URI, and resolving gives the new name.
 */
package com.briberia.adapters.streaming.resolver.uri;

import static org.junit.Assert.assertEquals;

import com.briberia.adapters.generic.UriResolver;
import com.briberia.adapters.generic.UriResolverListener;
import com.briberia.adapters.streaming.resolver.StreamFixture;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class StreamingUriResolverHandlerTest {
	@Rule
	public final StreamFixture stream = new StreamFixture();

	@Test
	public void aSourceUuidAndItsNameSwapAndListenersHearOfItsConfigChanges() throws Exception {
		stream.store();
		StreamingUriResolverHandler handler = new StreamingUriResolverHandler(new String[] {"miranda.streaming"});
		URI local = URI.create(stream.sourceUri() + "/program;number=1");
		// Spaces in the friendly name become "+" in the resolved URI, so a name "Foo Bar" appears
		// as "sourceFriendlyName=Foo+Bar".
		String resolved = "miranda.streaming://127.0.0.1/streamSource;sourceFriendlyName="
				+ stream.config.getFriendlyName().replace(' ', '+') + "/program;number=1";
		assertEquals(resolved, new UriResolver(new String[] {"miranda.streaming"}).getResolvedURI(local).toString());
		assertEquals(local.toString(), handler.getUnresolvedURI(URI.create(resolved)).toString());

		final List<URI> changed = new ArrayList<URI>();
		UriResolverListener listener = new UriResolverListener() {
			public void urisChanged(List<URI> uris) {
				changed.addAll(uris);
			}
		};
		handler.addListener(listener);
		stream.config.setFriendlyName(stream.config.getFriendlyName() + " HD");
		DAOManager.getFactory().getBeanDAO(BeanClassEnum.NETWORK_STREAM_CONFIG_BEAN).update(stream.config);
		// The listener is removed before the checks, so the assertion on changed expects the
		// notification to have been delivered by the time update returned.
		handler.removeListener(listener);
		assertEquals(Arrays.asList(local), changed);
		// The name gained " HD", so the expected URI is the old one with "+HD" inserted just
		// before "/program".
		assertEquals(resolved.replace("/program", "+HD/program"), handler.getResolvedURI(local).toString());
	}
}
