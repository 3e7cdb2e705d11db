/*
 * Holds, for one topic of the standard registry, the channels that a publish on that topic is
 * written to; the set is concurrent, so it can change while a publish reads it.
 */
package com.ai.ipu.push.server.mqtt.entity.standard;

import io.netty.channel.Channel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TopicChannelEntity {

	private final String topic;

	/** 订阅此主题的通道 **/
	private final Set<Channel> channels = Collections.newSetFromMap(new ConcurrentHashMap<Channel, Boolean>());

	public TopicChannelEntity(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public Set<Channel> getChannels() {
		// Returns the live set; PublishProcesser copies it into a list before writing.
		return channels;
	}

	public void addChannel(Channel channel) {
		channels.add(channel);
	}

	public void removeChannel(Channel channel) {
		channels.remove(channel);
	}
}
