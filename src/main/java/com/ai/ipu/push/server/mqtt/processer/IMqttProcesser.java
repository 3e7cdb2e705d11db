package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * Handles one message type and returns the ack to send, or null.
 */
public interface IMqttProcesser {

	MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg);

}
