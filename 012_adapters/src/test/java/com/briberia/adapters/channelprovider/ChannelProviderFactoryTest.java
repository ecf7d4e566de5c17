/*
 * Tests the provider factory and the template item mapping. The first test checks which provider
 * owns a URI and that an unowned URI yields no channels. The second traces how a template
 * channel's item URIs are rewritten for another video source.
 */
package com.briberia.adapters.channelprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.channelprovider.router.KXSRouterChannelProvider;

import org.junit.Test;

public class ChannelProviderFactoryTest {
	private final ChannelProviderFactory factory = ChannelProviderFactory.getInstance();

	@Test
	public void theProviderThatOwnsTheUriIsPickedAndNoOwnerGivesNoChannels() throws Exception {
		// A router level URI is owned by the KXS router provider, while the escaped router URI and
		// the unknown scheme below get no provider.
		assertTrue(factory.getChannelProvider("agent.9000://local/R1/level2") instanceof KXSRouterChannelProvider);
		assertNull(factory.getChannelProvider("agent.9000://local/KX%20Router"));
		assertNull(factory.getChannelProvider("x://y"));
		assertTrue(factory.createChannels("x://y").isEmpty());
	}

	@Test
	public void templateItemsMoveToTheNewVideoUriThroughTheLabelFormAndDroppedSegments() {
		AbstractChannelProvider provider = (AbstractChannelProvider) factory.getChannelProvider("agent.9000://local/R2");
		String template = "agent.9000://local/Router/level0/source1/video";
		String target = "agent.9000://local/R2/level3/source7/video";
		assertEquals(target + "/ea1", provider.generateChannelItem(template, target, template + "/ea1"));
		// An item under the template's source path, but not under its video, moves to the target's
		// source path with the same tail.
		assertEquals("agent.9000://local/R2/level3/source7/tc2", provider.generateChannelItem(template, target, "agent.9000://local/Router/level0/source1/tc2"));
		// The label URI matches normalizing to .../Router/level0/source1/video#label, swapping the
		// video prefix to the target, then de-normalizing back: source7 becomes the 0-based index
		// 6, giving R2_3_6_SRC.
		assertEquals("agent.9000://local/R2#R2_3_6_SRC", provider.generateChannelItem(template, target, "agent.9000://local/Router#Router_0_0_SRC"));
		assertNull(provider.generateChannelItem(template, target, "other://host/a/b/c"));
	}
}
