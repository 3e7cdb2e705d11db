/*
 * Defines registration, removal, subscription and lookup of MQTT clients keyed by client id;
 * RegistryProvider picks the stable or the standard implementation behind it.
 */
package com.ai.ipu.push.server.mqtt.registry;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.concurrent.ConcurrentMap;

public interface ClientRegistry {

	void registerChannel(String clientId, Channel channel);

	void removeClient(String clientId);

	void subscribeTopic(Channel channel , String topic, MqttQoS qos);

	void unsubscribeTopic(Channel channel , String topic);

	ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys();
	
	IClientMappedEntity getClientMappedEntity(String clientId);

}
