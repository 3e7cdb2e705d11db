/*
 * Subscribes the connection to each requested topic and answers with a SUBACK that echoes the
 * request's message id.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.registry.RegistryProvider;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

public class SubscribeProcesser implements IMqttProcesser {

	/** 每个主题按所请求的 QoS 订阅 **/
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		MqttSubscribeMessage subscribe = (MqttSubscribeMessage) msg;
		MqttMessageBuilders.SubAckBuilder subAck = MqttMessageBuilders.subAck().packetId(subscribe.variableHeader().messageId());
		for (MqttTopicSubscription subscription : subscribe.payload().topicSubscriptions()) {
			RegistryProvider.getMqttServerManager().subscribeTopic(ctx.channel(), subscription.topicName(), subscription.qualityOfService());
			// The granted codes must line up with the subscriptions by position: for QoS 0 on
			// sub/a followed by QoS 1 on sub/b, the SUBACK lists 0, then 1.
			subAck.addGrantedQos(subscription.qualityOfService());
		}
		return subAck.build();
	}
}
