/*
 * Answers a CONNECT. A client id is required; when one is present, it is stored on the channel and
 * registered with the configured registry, and an accepting CONNACK is returned.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

public class ConnectProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		// The cast holds because MqttProcesserManager registers this class only for CONNECT.
		String clientId = ((MqttConnectMessage) msg).payload().clientIdentifier();
		// 空 clientId 不注册
		if (clientId == null || clientId.isEmpty()) {
			return MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED).build();
		}
		// The id is stored first so that DisconnectProcessor can find it when the channel closes;
		// a refused connection never gets an id and is skipped there.
		NettyAttrUtil.setClientId(ctx.channel(), clientId);
		RegistryProvider.getMqttServerManager().registerChannel(clientId, ctx.channel());
		return MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED).build();
	}
}
