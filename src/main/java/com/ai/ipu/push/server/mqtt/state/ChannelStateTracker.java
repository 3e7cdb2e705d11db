/*
 * Tracks a registered flag for each Netty channel id in one static concurrent map shared by all
 * connections.
 */
package com.ai.ipu.push.server.mqtt.state;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ChannelStateTracker {

	/** 通道状态<channelId,registered> **/
	private static final ConcurrentMap<ChannelId, Boolean> states = new ConcurrentHashMap<ChannelId, Boolean>();

	public static boolean isRegistered(ChannelId id) {
		// An id that was never set, or has already been cleared, reads as not registered.
		return Boolean.TRUE.equals(states.get(id));
	}

	public static void setRegistered(ChannelId id, boolean registered) {
		states.put(id, registered);
	}

	public static void clearChannel(Channel channel) {
		states.remove(channel.id());
	}
}
