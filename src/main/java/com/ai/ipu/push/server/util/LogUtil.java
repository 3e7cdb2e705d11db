/*
 * Writes debug logs only while enableLog is true, and prefixes channel messages with a bracketed
 * log code, the client id and the channel.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

public class LogUtil {

	/** 只在 enableLog 打开时写日志 **/
	public static void debug(ILogger log, String msg) {
		if (PushConfig.getEnableLog()) {
			log.debug(msg);
		}
	}

	public static void debug(ILogger log, Channel channel, String code, String msg) {
		// A channel that never connected shows its client id as null in the message.
		debug(log, "[" + code + "][ClientId]:" + NettyAttrUtil.takeClientId(channel) + ",channel:" + channel + " " + msg);
	}

	public static void logDisconnect(ILogger log, Channel channel) {
		debug(log, channel, PushConstant.LogCode.disconnCode, "客户端已移除");
	}
}
