/*
 * Drives both registries directly, without a pipeline, and checks that the client-to-topics and
 * topic-to-clients sides stay in step through re-registering, subscribing, unsubscribing and
 * removal. Both registries are singletons shared with other tests in the JVM, so each test uses
 * its own client ids.
 */
package com.ai.ipu.push.server.mqtt.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.junit.Test;

public class ClientRegistryTest {

	/**
	 * The subscribe and unsubscribe calls take only a channel, so the helper stores the client id
	 * on it, as ConnectProcesser does before registering.
	 */
	private static Channel channel(String clientId) {
		Channel channel = new EmbeddedChannel();
		NettyAttrUtil.setClientId(channel, clientId);
		return channel;
	}

	@Test
	public void stableRegistryKeepsBothSidesOfTheMaps() {
		StableClientRegistry stable = StableClientRegistry.getInstance();
		Channel old = channel("s");
		Channel channel = channel("s");
		stable.registerChannel("s", old);
		stable.subscribeTopic(old, "s/old", MqttQoS.AT_MOST_ONCE);
		// Re-registering the same id on a new channel drops the old channel's subscriptions, so
		// the entry for the old topic disappears.
		stable.registerChannel("s", channel);
		assertNull(stable.getTopicClientEntity("s/old"));
		assertSame(channel, stable.getClientMappedEntity("s").getChannel());
		stable.subscribeTopic(channel, "s/a", MqttQoS.AT_MOST_ONCE);
		stable.subscribeTopic(channel, "s/b", MqttQoS.AT_LEAST_ONCE);
		assertTrue(stable.getTopicClientEntity("s/a").getClientIds().contains("s"));
		stable.unsubscribeTopic(channel, "s/a");
		// A topic whose last subscriber leaves is removed entirely rather than kept empty.
		assertNull(stable.getTopicClientEntity("s/a"));
		assertEquals(1, stable.getClientMappedEntity("s").getTopics().size());
		stable.removeClient("s");
		assertNull(stable.getClientChannel("s"));
		// Removing the client also removes the topics that only it subscribed to.
		assertNull(stable.getTopicClientEntity("s/b"));
	}

	@Test
	public void standardRegistryKeepsBothSidesOfTheMaps() {
		StandardClientRegistry standard = StandardClientRegistry.getInstance();
		Channel old = channel("d");
		Channel channel = channel("d");
		standard.registerChannel("d", old);
		standard.subscribeTopic(old, "d/old", MqttQoS.AT_MOST_ONCE);
		standard.registerChannel("d", channel);
		assertNull(standard.getTopicChannelEntity("d/old"));
		assertSame(channel, standard.getClientMappedEntity("d").getChannel());
		standard.subscribeTopic(channel, "d/a", MqttQoS.AT_MOST_ONCE);
		standard.subscribeTopic(channel, "d/b", MqttQoS.AT_LEAST_ONCE);
		// The standard registry keeps channels under each topic, where the stable registry keeps
		// client ids.
		assertTrue(standard.getTopicChannelEntity("d/a").getChannels().contains(channel));
		standard.unsubscribeTopic(channel, "d/a");
		assertNull(standard.getTopicChannelEntity("d/a"));
		assertEquals(1, standard.getClientMappedEntity("d").getTopics().size());
		standard.removeClient("d");
		// Here the client entity itself is gone after removal.
		assertNull(standard.getClientMappedEntity("d"));
		assertNull(standard.getTopicChannelEntity("d/b"));
		// an unregistered client's subscribe is not recorded
		standard.subscribeTopic(channel("x"), "x/a", MqttQoS.AT_MOST_ONCE);
		assertNull(standard.getTopicChannelEntity("x/a"));
	}
}
