package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.mqtt.registry.StandardClientRegistry;

import org.junit.BeforeClass;

/**
 * The pipeline tests with mqttServerType=standard (surefire gives each test class its own JVM).
 */
public class StandardPipelineTest extends MqttServerPipelineTest {

	@BeforeClass
	public static void chooseStandardRegistry() {
		System.setProperty("mqttServerType", "standard");
		registryType = StandardClientRegistry.class;
	}
}
