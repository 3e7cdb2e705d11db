/*
 * Answers every PINGREQ with the shared PINGRESP constant.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class PingProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		return MqttMessage.PINGRESP;
	}
}
