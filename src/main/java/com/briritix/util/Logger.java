/*
 * Shared singleton, created at class load, that forwards warnings to the java.util.logging logger
 * named "com.briritix".
 */
package com.briritix.util;

/**
 * The library's general logger, over java.util.logging.
 */
public class Logger {
	private static final Logger logger = new Logger();
	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.briritix");

	public static Logger getLogger() {
		return logger;
	}

	public void warning(String message) {
		log.warning(message);
	}
}
