/*
 * Holds the reverse side of the stable registry's mapping: for one topic, the ids of the clients
 * subscribed to it and the QoS each one asked for.
 */
package com.ai.ipu.push.server.mqtt.entity.stable;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TopicClientEntity {

	private final String topic;

	/** 订阅此主题的客户端<clientId,qos> **/
	private final ConcurrentMap<String, MqttQoS> clients = new ConcurrentHashMap<String, MqttQoS>();

	public TopicClientEntity(String topic) {
		this.topic = topic;
	}

	public void addClient(String clientId, MqttQoS qos) {
		clients.put(clientId, qos);
	}

	public void removeClient(String clientId) {
		clients.remove(clientId);
	}

	public Set<String> getClientIds() {
		// Returns a live view of the map's keys, not a copy.
		return clients.keySet();
	}
}
