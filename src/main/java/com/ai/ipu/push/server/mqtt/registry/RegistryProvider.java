/*
 * Chooses and caches the ClientRegistry implementation from the mqttServerType setting.
 */
package com.ai.ipu.push.server.mqtt.registry;

import com.ai.ipu.push.server.config.PushConfig;

public class RegistryProvider {

	/** mqtt服务实例 **/
	private static ClientRegistry instance = null;

	/** 获取mqtt服务实例 **/
	public static ClientRegistry getMqttServerManager() {
		if (instance == null) {
			String mqttServerType = null;
			try {
				mqttServerType = PushConfig.getValue("mqttServerType");
			} catch (Exception e) {
				mqttServerType = "stable";
			}
			// Only the exact value standard selects StandardClientRegistry. Any other value, null,
			// or a failed config read falls back to StableClientRegistry, and the choice is reused
			// afterwards.
			if ("standard".equals(mqttServerType)) {
				instance = StandardClientRegistry.getInstance();
			} else {
				instance = StableClientRegistry.getInstance();
			}
		}
		return instance;
	}
}
