/*
 * Echoes DISCONNECT back without touching the registry; the client is removed later, on the path
 * that runs when the channel closes.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

	/** handler 写出 DISCONNECT 后关闭连接，关闭时 DisconnectProcessor 移除客户端 **/
	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		return MqttMessage.DISCONNECT;
	}
}
