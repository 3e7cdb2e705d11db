package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * A user's processer, named in the settings under defineProcesser.&lt;MESSAGE_TYPE&gt;.
 */
public interface IMqttDefineProcesser {

	/** false 时不再处理此消息 **/
	boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

	/** false 时不发送 ack **/
	boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

	void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage);

}
