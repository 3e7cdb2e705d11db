/*
 * Loads push.properties from the classpath once, when the class is first used, and answers lookups
 * from it, with a JVM system property of the same name winning over the file entry.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PushConfig {

	/** push.properties 中的配置 **/
	private static final Properties properties = new Properties();

	static {
		try (InputStream in = PushConfig.class.getResourceAsStream("/push.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("push.properties cannot be read", e);
		}
	}

	/** 获取配置，同名的 JVM 系统属性优先 **/
	public static String getValue(String name) {
		return System.getProperty(name, properties.getProperty(name));
	}

	public static boolean getEnableLog() {
		// parseBoolean gives true only for "true" in any letter case, so a missing or misspelled
		// enableLog leaves logging off.
		return Boolean.parseBoolean(getValue("enableLog"));
	}
}
