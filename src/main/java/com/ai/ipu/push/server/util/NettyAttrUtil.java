/*
 * Stores the MQTT client id as an attribute on the Netty channel, so the id travels with the
 * connection and can be read back when it closes.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

public class NettyAttrUtil {

	private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

	/** 通道上的 clientId，未 CONNECT 时为 null **/
	public static String takeClientId(Channel channel) {
		return channel.attr(CLIENT_ID).get();
	}

	public static void setClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID).set(clientId);
	}
}
