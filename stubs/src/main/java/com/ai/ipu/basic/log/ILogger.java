package com.ai.ipu.basic.log;

/**
 * Stand-in for the ipu-basic logging library: only what the push server calls.
 */
public interface ILogger {

	void debug(String msg);

	void error(String msg);

	void error(String msg, Throwable t);

}
