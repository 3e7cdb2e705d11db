/*
 * Hands out one DisconnectProcessor created at class initialization; it holds no fields, so
 * sharing it is fine.
 */
package com.ai.ipu.push.server.service;

public class ServiceLocator {

	private static final DisconnectProcessor disconnect = new DisconnectProcessor();

	public static DisconnectProcessor getDisconnect() {
		return disconnect;
	}
}
