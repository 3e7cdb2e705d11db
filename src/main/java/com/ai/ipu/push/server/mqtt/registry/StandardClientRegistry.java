/*
 * Keeps clients and topics in two static maps: client id to an entity holding the client's channel
 * and its topics, and topic to an entity holding a set of channels. Unlike the stable variant,
 * subscribe and unsubscribe require a registered client; otherwise they only log an error that
 * includes the server's MQTT port. Removal walks the client entity's topic entities, takes the
 * client's channel out of each and drops any topic left with no channels.
 */
package com.ai.ipu.push.server.mqtt.registry;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.standard.TopicChannelEntity;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StandardClientRegistry implements ClientRegistry {

	/** 客户端注册实体缓存<clientId,entity> **/
	private static final ConcurrentMap<String, IClientMappedEntity> clientEntities = new ConcurrentHashMap<String, IClientMappedEntity>();

	/** 主题注册实体缓存<topic,entity> **/
	private static final ConcurrentMap<String, TopicChannelEntity> topicChannelEntities = new ConcurrentHashMap<String, TopicChannelEntity>();

	private static StandardClientRegistry instance;

	private StandardClientRegistry() {
	};

	public static StandardClientRegistry getInstance() {
		if (instance == null) {
			instance = new StandardClientRegistry();
		}
		return instance;
	}

	/** 客户端注册 **/
	@Override
	public void registerChannel(String clientId, Channel channel) {
		if (channel == null || clientId == null) {
			return;
		}
		IClientMappedEntity clientMappedEntity = this.getClientMappedEntity(clientId);
		if (clientMappedEntity != null) {
			// clientId重复，断开老的连接
			this.removeClient(clientMappedEntity.getClientId());
		}
		// The channel is stored inside the entity, so this registry keeps no separate channel map;
		// a repeated id has already been removed along with its topic memberships.
		clientMappedEntity = new ClientMappedEntity(clientId, channel);
		this.clientEntities.put(clientId, clientMappedEntity);

	}

	/** 客户端断开 **/
	@Override
	public void removeClient(String clientId) {
		if (clientId == null) {
			return;
		}
		// Removing first means a second call for the same id returns early here instead of walking
		// the topics again.
		IClientMappedEntity clientMappedEntity = this.clientEntities.remove(clientId);
		if (clientMappedEntity == null) {
			// 客户端实体离线
			return;
		}
		// The cast reads the client entity's topics as TopicChannelEntity objects, each cleaned up
		// directly, without a lookup in topicChannelEntities.
		Set<TopicChannelEntity> topicEntitys = (Set<TopicChannelEntity>) clientMappedEntity.getTopics();
		for (TopicChannelEntity te : topicEntitys) {
			te.removeChannel(clientMappedEntity.getChannel());
			// A topic with no channels left is removed by its name.
			if (te.getChannels().isEmpty()) {
				topicChannelEntities.remove(te.getTopic());
			}
		}
	}

	/** 客户端订阅 **/
	@Override
	public void subscribeTopic(Channel channel, String topic, MqttQoS qos) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		if (clientMappedEntity == null) {
			// An unregistered client cannot subscribe; the attempt is only logged with the port,
			// client id and topic.
			IpuUtility.error(MqttServer.getMqttPort()+" "+clientId+"客户端订阅主题"+topic+"失败");
			return;
		}
		TopicChannelEntity topicChannelEntity = this.topicChannelEntities.get(topic);
		if (topicChannelEntity == null) {
			topicChannelEntity = new TopicChannelEntity(topic);
			// Creates the topic entry when it is absent; the subscription itself is recorded on
			// the client entity below, through addTopic.
			topicChannelEntities.putIfAbsent(topic, topicChannelEntity);
		}
		clientMappedEntity.addTopic(topic, qos);

	}

	/** 客户端取消订阅 **/
	@Override
	public void unsubscribeTopic(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		IClientMappedEntity clientMappedEntity = getClientMappedEntity(clientId);
		if (clientMappedEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort()+" "+clientId+"客户端取消订阅"+topic+"失败");
			return;
		}
		TopicChannelEntity topicChannelEntity = this.topicChannelEntities.get(topic);
		// An unknown topic ends the call before the client entity is touched.
		if (topicChannelEntity == null) {
			return;
		}
		clientMappedEntity.removeTopic(topic);
		// The topic entry is removed only when its channel set is already empty at this point.
		if (topicChannelEntity.getChannels().isEmpty()) {
			topicChannelEntities.remove(topic);
		}

	}

	@Override
	public ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys() {
		return clientEntities;
	}

	@Override
	public IClientMappedEntity getClientMappedEntity(String clientId) {
		return this.clientEntities.get(clientId);
	}

	/**
	 * Returns the live shared map, not a copy.
	 */
	public ConcurrentMap<String, TopicChannelEntity> getTopicChannelEntitys() {
		return topicChannelEntities;
	}

	public TopicChannelEntity getTopicChannelEntity(String topic) {
		return topicChannelEntities.get(topic);
	}
}
