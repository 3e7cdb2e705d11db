/*
 * When a channel closes, removes its client from the configured registry, unless the registry
 * already holds a newer channel for that client id.
 */
package com.ai.ipu.push.server.service;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.registry.ClientRegistry;
import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;
import com.ai.ipu.push.server.mqtt.registry.StableClientRegistry;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;

public class DisconnectProcessor {

	/** 连接关闭：移除此通道的客户端 **/
	public void processDisconnect(Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		// 未 CONNECT 的通道没有注册过
		if (clientId == null) {
			return;
		}
		ClientRegistry registry = RegistryProvider.getMqttServerManager();
		Channel current = null;
		if (registry instanceof StableClientRegistry) {
			current = ((StableClientRegistry) registry).getClientChannel(clientId);
		} else {
			IClientMappedEntity clientMappedEntity = registry.getClientMappedEntity(clientId);
			current = clientMappedEntity == null ? null : clientMappedEntity.getChannel();
		}
		// 客户端已用新连接重连，保留新的注册
		if (current != null && current != channel) {
			// Example: client a connects on channel A and then reconnects on B; when A closes, the
			// lookup returns B, which is not A, so B's registration stays.
			return;
		}
		registry.removeClient(clientId);
	}
}
