package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the ipu-basic logging library: hands each call on to java.util.logging.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(String name) {
		final Logger logger = Logger.getLogger(name);
		return new ILogger() {
			public void debug(String msg) {
				logger.fine(msg);
			}

			public void error(String msg) {
				logger.severe(msg);
			}

			public void error(String msg, Throwable t) {
				logger.log(Level.SEVERE, msg, t);
			}
		};
	}

}
