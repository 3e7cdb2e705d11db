/*
 * Feeds encoded MQTT packets into an embedded channel set up by MqttServer.initChannel and decodes
 * what the server writes back. The tests cover connect, subscribe, publish, unsubscribe, ping,
 * disconnect, errors, reconnects and user processers. The registry is a process-wide singleton, so
 * every test uses its own client ids and topics. A stub user processer, plugged in through system
 * properties before the processer table first loads, can be switched to stop messages or to hold
 * back acks.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.registry.ClientRegistry;
import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;
import com.ai.ipu.push.server.mqtt.registry.StableClientRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MQTT bytes in and out of the pipeline that MqttServer builds, with the stable registry.
 */
public class MqttServerPipelineTest {

	/**
	 * Compared with the class of the registry in use; a subclass replaces it before its own tests
	 * run.
	 */
	static Class<?> registryType = StableClientRegistry.class;

	/**
	 * Loaded by name through Class.forName, so it must be public, static and have a no-argument
	 * constructor; its static switches are shared by every test in the class.
	 */
	public static class SwitchDefineProcesser implements IMqttDefineProcesser {
		static boolean start = true;
		static boolean process = true;
		/**
		 * Counts doEnd calls, which the define test uses to tell whether a message went all the
		 * way through.
		 */
		static int ends;

		public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
			return start;
		}

		public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			return process;
		}

		public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
			ends++;
		}
	}

	@BeforeClass
	public static void plugInDefineProcesser() {
		// Set before any test touches MqttProcesserManager, whose static block reads these keys
		// only once; from then on, PINGREQ and PUBLISH pass through the stub.
		System.setProperty("defineProcesser.PINGREQ", SwitchDefineProcesser.class.getName());
		System.setProperty("defineProcesser.PUBLISH", SwitchDefineProcesser.class.getName());
	}

	private static ClientRegistry registry() {
		return RegistryProvider.getMqttServerManager();
	}

	private static void send(EmbeddedChannel server, MqttMessage msg) {
		EmbeddedChannel client = new EmbeddedChannel(MqttEncoder.INSTANCE);
		client.writeOutbound(msg);
		// Encoding through a throwaway client channel makes the server's real MqttDecoder parse
		// the bytes.
		server.writeInbound((ByteBuf) client.readOutbound());
	}

	/** the next message the server wrote, or null **/
	private static MqttMessage read(EmbeddedChannel server) {
		ByteBuf out = server.readOutbound();
		EmbeddedChannel client = new EmbeddedChannel(new MqttDecoder());
		// When nothing was written, the empty buffer decodes to no message, so the result is null.
		client.writeInbound(out == null ? Unpooled.EMPTY_BUFFER : out);
		return client.readInbound();
	}

	private static EmbeddedChannel connect(String clientId) {
		EmbeddedChannel server = new EmbeddedChannel();
		// Starts from an empty embedded channel, so the pipeline under test is exactly the
		// production one.
		MqttServer.initChannel(server);
		send(server, MqttMessageBuilders.connect().clientId(clientId).protocolVersion(MqttVersion.MQTT_3_1_1).build());
		return server;
	}

	/** connected and subscribed, acks read **/
	private static EmbeddedChannel subscribe(String clientId, String topic) {
		EmbeddedChannel server = connect(clientId);
		send(server, MqttMessageBuilders.subscribe().messageId(3).addSubscription(MqttQoS.AT_MOST_ONCE, topic).build());
		// Discards the CONNACK and SUBACK so that later reads see only what the test itself
		// provokes.
		server.releaseOutbound();
		return server;
	}

	private static MqttPublishMessage publish(String topic, MqttQoS qos) {
		// Message id 7 and the payload hello are what the publish test checks on the receiving
		// side.
		return MqttMessageBuilders.publish().topicName(topic).qos(qos).messageId(7)
				.payload(Unpooled.copiedBuffer("hello", CharsetUtil.UTF_8)).build();
	}

	@Test
	public void connectIsAcceptedAndEmptyClientIdRefused() {
		EmbeddedChannel server = connect("connect");
		assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, ((MqttConnAckMessage) read(server)).variableHeader().connectReturnCode());
		assertSame(registryType, registry().getClass());
		assertSame(server, registry().getClientMappedEntity("connect").getChannel());
		server = connect("");
		assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED, ((MqttConnAckMessage) read(server)).variableHeader().connectReturnCode());
		// The refused client is never put in the registry under the empty id.
		assertNull(registry().getClientMappedEntitys().get(""));
	}

	@Test
	public void subscribeGrantsEachQosAndRecordsTopics() {
		EmbeddedChannel server = connect("subscribe");
		server.releaseOutbound();
		send(server, MqttMessageBuilders.subscribe().messageId(5).addSubscription(MqttQoS.AT_MOST_ONCE, "sub/a")
				.addSubscription(MqttQoS.AT_LEAST_ONCE, "sub/b").build());
		MqttSubAckMessage ack = (MqttSubAckMessage) read(server);
		assertEquals(5, ack.variableHeader().messageId());
		// The granted levels follow the requests in order: 0 for sub/a, then 1 for sub/b.
		assertEquals(Arrays.asList(0, 1), ack.payload().grantedQoSLevels());
		assertEquals(2, registry().getClientMappedEntity("subscribe").getTopics().size());
	}

	@Test
	public void publishReachesSubscribersOnlyAndQos1IsAcked() {
		EmbeddedChannel alice = subscribe("pub-alice", "pub/news");
		EmbeddedChannel bob = subscribe("pub-bob", "pub/sport");
		EmbeddedChannel carol = subscribe("pub-carol", "pub/none");
		// Carol publishes to a topic she did not subscribe to, so the only thing she reads is the
		// PUBACK for id 7.
		send(carol, publish("pub/news", MqttQoS.AT_LEAST_ONCE));
		assertEquals(7, ((MqttMessageIdVariableHeader) read(carol).variableHeader()).messageId());
		MqttPublishMessage pushed = (MqttPublishMessage) read(alice);
		assertEquals("pub/news", pushed.variableHeader().topicName());
		assertEquals("hello", pushed.payload().toString(CharsetUtil.UTF_8));
		// Bob subscribed to a different topic and gets nothing.
		assertNull(read(bob));
		send(carol, publish("pub/news", MqttQoS.AT_MOST_ONCE));
		// At QoS 0, no PUBACK comes back.
		assertNull(read(carol));
	}

	@Test
	public void unsubscribeStopsDelivery() {
		EmbeddedChannel alice = subscribe("unsub-alice", "unsub/news");
		send(alice, MqttMessageBuilders.unsubscribe().messageId(9).addTopicFilter("unsub/news").build());
		assertEquals(9, ((MqttMessageIdVariableHeader) read(alice).variableHeader()).messageId());
		// A second client publishes after the UNSUBACK, and alice, no longer subscribed, receives
		// nothing.
		send(connect("unsub-carol"), publish("unsub/news", MqttQoS.AT_MOST_ONCE));
		assertNull(read(alice));
	}

	@Test
	public void pingIsAnswered() {
		EmbeddedChannel server = subscribe("ping", "ping/news");
		send(server, MqttMessage.PINGREQ);
		assertEquals(MqttMessageType.PINGRESP, read(server).fixedHeader().messageType());
	}

	@Test
	public void disconnectIsAnsweredThenClosesAndRemovesClient() {
		EmbeddedChannel server = subscribe("disconnect", "disconnect/news");
		send(server, MqttMessage.DISCONNECT);
		assertEquals(MqttMessageType.DISCONNECT, read(server).fixedHeader().messageType());
		// The server closes the channel after writing the DISCONNECT, and the close removes the
		// client.
		assertFalse(server.isOpen());
		assertNull(registry().getClientMappedEntity("disconnect"));
	}

	@Test
	public void errorClosesAndRemovesClient() {
		EmbeddedChannel server = connect("error");
		// An exception reaching the pipeline closes the connection and removes the client, as a
		// clean disconnect does.
		server.pipeline().fireExceptionCaught(new IOException("connection reset"));
		assertFalse(server.isOpen());
		assertNull(registry().getClientMappedEntity("error"));
	}

	@Test
	public void oldConnectionCloseLeavesReconnectedClient() {
		EmbeddedChannel old = connect("reconnect");
		EmbeddedChannel newer = connect("reconnect");
		// Closing the first connection must not remove the registration that the second connection
		// replaced it with.
		old.close();
		assertSame(newer, registry().getClientMappedEntity("reconnect").getChannel());
	}

	@Test
	public void defineProcesserStopsMessageOrKeepsAckBack() {
		EmbeddedChannel server = subscribe("define", "define/news");
		int ends = SwitchDefineProcesser.ends;
		SwitchDefineProcesser.start = false;
		send(server, MqttMessage.PINGREQ);
		MqttPublishMessage stopped = publish("define/none", MqttQoS.AT_MOST_ONCE);
		// Written as an already decoded message, which the decoder passes through, so the test
		// keeps the object and can check its reference count afterwards.
		server.writeInbound(stopped);
		SwitchDefineProcesser.start = true;
		SwitchDefineProcesser.process = false;
		// doStart now passes but doProcesser returns false, so the PINGRESP is held back.
		send(server, MqttMessage.PINGREQ);
		MqttPublishMessage kept = publish("define/none", MqttQoS.AT_MOST_ONCE);
		server.writeInbound(kept);
		assertNull(read(server));
		// Both publishes were released by the server even though they went no further.
		assertEquals(0, stopped.refCnt() + kept.refCnt());
		// doEnd ran for none of the four messages, so a false doStart and a false doProcesser both
		// skip it.
		assertEquals(ends, SwitchDefineProcesser.ends);
		SwitchDefineProcesser.process = true;
		// With every switch back on, the ping is answered and doEnd runs exactly once.
		send(server, MqttMessage.PINGREQ);
		assertEquals(MqttMessageType.PINGRESP, read(server).fixedHeader().messageType());
		assertEquals(ends + 1, SwitchDefineProcesser.ends);
	}

	@Test
	public void messageWithoutProcesserIsDropped() {
		EmbeddedChannel server = subscribe("other", "other/news");
		// A PUBACK from a client has no entry in the processer table, so it is dropped without a
		// reply and the connection stays registered.
		send(server, MqttMessageBuilders.pubAck().packetId(7).build());
		assertNull(read(server));
		assertSame(server, registry().getClientMappedEntity("other").getChannel());
	}
}
