/*
 * Records the topics one client of the stable registry subscribed to, each with its QoS. The
 * client's channel is not kept here; each getChannel call looks it up in StableClientRegistry by
 * client id.
 */
package com.ai.ipu.push.server.mqtt.entity.stable;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.registry.StableClientRegistry;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClientMappedEntity implements IClientMappedEntity {

	private final String clientId;

	/** 订阅的主题<topic,qos> **/
	private final ConcurrentMap<String, MqttQoS> topics = new ConcurrentHashMap<String, MqttQoS>();

	public ClientMappedEntity(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	/** 通道由 StableClientRegistry 另外保存 **/
	@Override
	public Channel getChannel() {
		return StableClientRegistry.getInstance().getClientChannel(clientId);
	}

	@Override
	public void addTopic(String topic, MqttQoS qos) {
		// Subscribing to a topic that is already present keeps a single entry and replaces its
		// QoS.
		topics.put(topic, qos);
	}

	@Override
	public void removeTopic(String topic) {
		topics.remove(topic);
	}

	@Override
	public Set<String> getTopics() {
		// Returns a live key view, so later subscriptions and removals show through it.
		return topics.keySet();
	}
}
