/*
 * Keeps one client of the standard registry together with its channel and the topic entities it
 * joined. Subscribing and unsubscribing update both this client's set and each topic's channel
 * set, so the two sides stay in step.
 */
package com.ai.ipu.push.server.mqtt.entity.standard;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.registry.StandardClientRegistry;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClientMappedEntity implements IClientMappedEntity {

	private final String clientId;

	private final Channel channel;

	/** 已订阅的主题实体 **/
	private final Set<TopicChannelEntity> topics = Collections.newSetFromMap(new ConcurrentHashMap<TopicChannelEntity, Boolean>());

	public ClientMappedEntity(String clientId, Channel channel) {
		this.clientId = clientId;
		this.channel = channel;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	/** 主题实体已由 StandardClientRegistry 先建好 **/
	@Override
	public void addTopic(String topic, MqttQoS qos) {
		TopicChannelEntity topicChannelEntity = StandardClientRegistry.getInstance().getTopicChannelEntity(topic);
		topicChannelEntity.addChannel(channel);
		// TopicChannelEntity does not override equals, so the set compares entities by identity,
		// and a repeated subscribe adds nothing only when the registry returns the same instance.
		topics.add(topicChannelEntity);
	}

	@Override
	public void removeTopic(String topic) {
		for (TopicChannelEntity topicChannelEntity : topics) {
			if (topicChannelEntity.getTopic().equals(topic)) {
				topicChannelEntity.removeChannel(channel);
				// Removing during the loop is allowed because the set is backed by a
				// ConcurrentHashMap; a topic name that matches no entity changes nothing.
				topics.remove(topicChannelEntity);
			}
		}
	}

	@Override
	public Set<TopicChannelEntity> getTopics() {
		return topics;
	}
}
