/*
 * Holds the log codes that LogUtil prints in brackets before each message.
 */
package com.ai.ipu.push.server.util;

public class PushConstant {

	public static class LogCode {
		/** 连接断开 **/
		public static final String disconnCode = "DISCONN";
	}
}
