// Stand-in for Tencent's jutil j4log Logger, which no registry serves: hands on to java.util.logging.
package com.qq.jutil.j4log;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg, Throwable e) {
		logger.log(Level.WARNING, msg, e);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}

	public void fatal(String msg) {
		logger.severe(msg);
	}

	public void fatal(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
}
