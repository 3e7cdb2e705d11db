package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;

/**
 * A registered client and the topics it subscribed to.
 */
public interface IClientMappedEntity {

	String getClientId();

	Channel getChannel();

	void addTopic(String topic, MqttQoS qos);

	void removeTopic(String topic);

	/** stable：主题名；standard：TopicChannelEntity **/
	Set<?> getTopics();

}
