/*
 * Builds a table, once at class initialization, of the built-in processer for each handled message
 * type and of optional user processers named in the configuration, then serves lookups from both
 * tables. The static block is the only writer to the maps, so readers on any thread see them
 * complete.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.EnumMap;
import java.util.Map;

public class MqttProcesserManager {

	private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(MqttMessageType.class);

	private static final Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = new EnumMap<MqttMessageType, IMqttDefineProcesser>(MqttMessageType.class);

	static {
		processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
		processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
		processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		processers.put(MqttMessageType.PINGREQ, new PingProcesser());
		processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
		// 自定义处理器：defineProcesser.<消息类型>=类名
		for (MqttMessageType type : MqttMessageType.values()) {
			// Every message type is checked, so a key such as defineProcesser.PINGREQ, set in
			// push.properties or as a system property, plugs a class in for that type.
			String key = "defineProcesser." + type.name();
			String className = PushConfig.getValue(key);
			if (className != null) {
				try {
					// The class needs a no-argument constructor and must implement
					// IMqttDefineProcesser; otherwise the reflection or the cast throws, and class
					// initialization fails.
					defineProcessers.put(type, (IMqttDefineProcesser) Class.forName(className).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					throw new IllegalStateException(key + "=" + className + " cannot be loaded", e);
				}
			}
		}
	}

	/** 没有处理器的消息类型返回 null **/
	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) {
		return defineProcessers.get(type);
	}
}
