/*
 * Binds a fixed tag and forwards messages at ERROR, DEBUG or WARNING level to FileLogger's shared
 * instance. The protected constructor leaves creation to FileLogger.getLogger within this package.
 */
package com.rallelix.android.weathes.util;

public class TagLogger {

	private final String tag;
	
	protected TagLogger(String tag) {
		this.tag= tag;
	}

	public void error(String message) {
		error(message, null);
	}
	
	public void error(String message, Throwable t) {
		FileLogger.instance.log(FileLogger.ERROR, tag, message, t);
	}

	public void debug(String message) {
		debug(message, null);
	}
	
	public void debug(String message, Throwable t) {
		FileLogger.instance.log(FileLogger.DEBUG, tag, message, t);
	}

	public void warning(String message) {
		warning(message, null);
	}
	
	public void warning(String message, Throwable t) {
		FileLogger.instance.log(FileLogger.WARNING, tag, message, t);
	}
}
