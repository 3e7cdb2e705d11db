/*
 * Fans a PUBLISH out to every channel subscribed to its topic, using whichever registry is
 * configured. Each copy keeps the sender's topic, QoS and packet id. Only QoS 1 is acknowledged,
 * with a PUBACK.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.mqtt.registry.ClientRegistry;
import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;
import com.ai.ipu.push.server.mqtt.registry.StableClientRegistry;
import com.ai.ipu.push.server.mqtt.registry.StandardClientRegistry;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.ArrayList;
import java.util.List;

public class PublishProcesser implements IMqttProcesser {

	/** 推送给订阅此主题的每个连接 **/
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttPublishMessage publish = (MqttPublishMessage) msg;
		String topic = publish.variableHeader().topicName();
		MqttQoS qos = publish.fixedHeader().qosLevel();
		int packetId = publish.variableHeader().packetId();
		// The sender also receives its own message when it is subscribed to the topic. duplicate()
		// gives each outgoing message its own reader and writer indexes over the same bytes, so
		// encoding one copy does not move the others.
		for (Channel channel : getSubscribers(topic)) {
			// build() 为每个订阅者拷贝一份 payload：处理器返回后 handler 会释放原消息
			channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(qos).messageId(packetId)
					.payload(publish.payload().duplicate()).build());
		}
		// Both QoS 0 and QoS 2 end with null, so no reply is written; a QoS 1 message with packet
		// id 7 gets a PUBACK carrying 7.
		if (qos == MqttQoS.AT_LEAST_ONCE) {
			return MqttMessageBuilders.pubAck().packetId(packetId).build();
		}
		return null;
	}

	/**
	 * Copies the subscribers into a fresh list. Any registry that is not a StandardClientRegistry
	 * is cast to StableClientRegistry, and a topic with no subscribers gives an empty list.
	 */
	private List<Channel> getSubscribers(String topic) {
		List<Channel> channels = new ArrayList<Channel>();
		ClientRegistry registry = RegistryProvider.getMqttServerManager();
		if (registry instanceof StandardClientRegistry) {
			TopicChannelEntity topicChannelEntity = ((StandardClientRegistry) registry).getTopicChannelEntity(topic);
			if (topicChannelEntity != null) {
				channels.addAll(topicChannelEntity.getChannels());
			}
		} else {
			StableClientRegistry stable = (StableClientRegistry) registry;
			TopicClientEntity topicClientEntity = stable.getTopicClientEntity(topic);
			if (topicClientEntity != null) {
				for (String clientId : topicClientEntity.getClientIds()) {
					// Ids whose channel lookup returns null are skipped instead of failing the
					// whole publish.
					Channel channel = stable.getClientChannel(clientId);
					if (channel != null) {
						channels.add(channel);
					}
				}
			}
		}
		return channels;
	}
}
