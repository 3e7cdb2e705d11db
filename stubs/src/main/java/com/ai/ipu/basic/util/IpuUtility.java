package com.ai.ipu.basic.util;

import com.ai.ipu.basic.log.IpuLoggerFactory;

/**
 * Stand-in for the ipu-basic library: error(String) logs the message as an error.
 */
public class IpuUtility {

	public static void error(String msg) {
		IpuLoggerFactory.createLogger(IpuUtility.class.getName()).error(msg);
	}

}
