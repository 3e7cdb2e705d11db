/*
 * Keeps client and subscription state in three static maps: client id to an entity holding the
 * client's topics, topic to an entity listing subscribed client ids with their QoS, and client id
 * to channel. Registration replaces any earlier client with the same id. Subscribe and unsubscribe
 * update both the client side and the topic side, and removal walks the client's topics to
 * unsubscribe each. Subscribe and unsubscribe read the client id from the channel's attribute, so
 * the channel must carry the id it was registered under.
 */
package com.ai.ipu.push.server.mqtt.registry;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.stable.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.stable.TopicClientEntity;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StableClientRegistry implements ClientRegistry {

	/** 客户端注册实体缓存<clientId,entity> **/
	private static final ConcurrentMap<String, IClientMappedEntity> clientEntities = new ConcurrentHashMap<String, IClientMappedEntity>();

	/** 订阅主题实体缓存<topic,entity> **/
	private static final ConcurrentMap<String, TopicClientEntity> topicClientEntities = new ConcurrentHashMap<String, TopicClientEntity>();

	/** 客户端通道实体<clientId,channel> **/
	private static final ConcurrentMap<String, Channel> clientChannels = new ConcurrentHashMap<String, Channel>();
	
	/**
	 * Created lazily on the first getInstance call; the maps are static, so state does not depend
	 * on which instance is used.
	 */
	private static StableClientRegistry instance;

	private StableClientRegistry() {
	};
	
	public static StableClientRegistry getInstance() {
		if (instance == null) {
			instance = new StableClientRegistry();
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
		// A repeated id first goes through removeClient, which drops the old channel and its topic
		// subscriptions, so the new client starts with no topics.
		if (clientMappedEntity != null) {
			// clientId重复，断开老的连接
			this.removeClient(clientMappedEntity.getClientId());
		}
		clientMappedEntity = new ClientMappedEntity(clientId);
		this.clientEntities.put(clientId, clientMappedEntity);
		this.clientChannels.put(clientId, channel);

	}

	/** 客户端断开 **/
	@Override
	public void removeClient(String clientId) {
		if (clientId == null) {
			return;
		}
		// Both maps are cleared before the topic loop. So, when the channel carries this same id,
		// unsubscribeTopic finds no client entity and updates only the topic side, and the set
		// being iterated is not modified.
		Channel channel = this.clientChannels.remove(clientId);
		IClientMappedEntity clientMappedEntity = this.clientEntities.remove(clientId);
		// Topics are cleaned up only when both a channel and an entity were stored; an unknown or
		// already removed id changes nothing.
		if (channel != null && clientMappedEntity != null) {
			Set<String> topics = (Set<String>) clientMappedEntity.getTopics();
			for (String topic : topics) {
				unsubscribeTopic(channel, topic);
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
		IClientMappedEntity clientMappedEntity = this.clientEntities.get(clientId);
		// Subscription needs no prior registration: a missing entity is created here, though no
		// channel is added to clientChannels.
		if (clientMappedEntity == null) {
			// 获取不到客户端实体，可能实体未注册到map中
			// 先添加个
			clientMappedEntity = new ClientMappedEntity(clientId);
			this.clientEntities.put(clientId, clientMappedEntity);
		}
		clientMappedEntity.addTopic(topic, qos);
		// 主题实体
		TopicClientEntity topicClientEntity = topicClientEntities.get(topic);
		if (topicClientEntity == null) {
			topicClientEntity = new TopicClientEntity(topic);
			// putIfAbsent settles two subscribers creating the same topic at once. Example:
			// threads A and B both see null for topic t; A's entity is stored, B gets A's entity
			// back and adds its client to it, so both ids land in one object.
			TopicClientEntity earlier = topicClientEntities.putIfAbsent(topic, topicClientEntity);
			topicClientEntity = earlier == null ? topicClientEntity : earlier;
		}
		topicClientEntity.addClient(clientId, qos);

	}

	/** 客户端取消订阅 **/
	@Override
	public void unsubscribeTopic(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		IClientMappedEntity clientMappedEntity = this.clientEntities.get(clientId);
		if (clientMappedEntity != null) {
			clientMappedEntity.removeTopic(topic);
			// A client whose last topic is removed loses its entity, so getClientMappedEntity
			// returns null afterwards while its channel stays in clientChannels.
			if (clientMappedEntity.getTopics().isEmpty()) {
				this.clientEntities.remove(clientId);
			}
		}

		TopicClientEntity topicClientEntity = topicClientEntities.get(topic);
		if (topicClientEntity != null) {
			topicClientEntity.removeClient(clientId);
			// An emptied topic is dropped, so the topic map holds only topics with subscribers.
			if (topicClientEntity.getClientIds().isEmpty()) {
				topicClientEntities.remove(topic);
			}
		}

	}

	/**
	 * Returns the live shared map, not a copy; changes made through it affect the registry.
	 */
	@Override
	public ConcurrentMap<String, IClientMappedEntity> getClientMappedEntitys() {
		return clientEntities;
	}

	@Override
	public IClientMappedEntity getClientMappedEntity(String clientId) {
		return this.clientEntities.get(clientId);
	}

	public Channel getClientChannel(String clientId) {
		return this.clientChannels.get(clientId);
	}

	public ConcurrentMap<String, Channel> getClientChannelMapped() {
		return this.clientChannels;
	}

	public TopicClientEntity getTopicClientEntity(String topic) {
		return topicClientEntities.get(topic);
	}

	/**
	 * Also the live shared map, keyed by topic name.
	 */
	public ConcurrentMap<String, TopicClientEntity> getTopicClientEntitys() {
		return topicClientEntities;
	}
	
}
