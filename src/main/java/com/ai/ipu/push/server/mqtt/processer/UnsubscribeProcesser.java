/*
 * Removes each listed topic from the connection's subscriptions, then answers with an UNSUBACK
 * that echoes the request's message id, whatever the registry did with each topic.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttUnsubscribeMessage unsubscribe = (MqttUnsubscribeMessage) msg;
		for (String topic : unsubscribe.payload().topics()) {
			RegistryProvider.getMqttServerManager().unsubscribeTopic(ctx.channel(), topic);
		}
		return MqttMessageBuilders.unsubAck().packetId(unsubscribe.variableHeader().messageId()).build();
	}
}
