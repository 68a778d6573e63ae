package com.ca.apm.acc.controller.transport.http.util;

import com.ca.apm.connection.LogWrapper;

import org.slf4j.Logger;

/**
 * A {@link LogWrapper} implementation that wraps an SLF4J {@link Logger}.
 */
public class Slf4JLogWrapper implements LogWrapper {

	private final Logger logger;

	/**
	 * Constructs a logger wrapper that wraps the provided {@link Logger}
	 *
	 * @param theLogger
	 *            logger
	 * @throws IllegalArgumentException
	 *             if provided logger instance is <code>null</code>
	 */
	public Slf4JLogWrapper(final Logger theLogger) {
		if (theLogger == null) {
			throw new IllegalArgumentException("Logger instance can't be null");
		}
		this.logger = theLogger;
	}

	@Override
	public void info(final String message) {
		logger.info(message);
	}

	@Override
	public void debug(final String message) {
		logger.debug(message);
	}

	@Override
	public void warn(final String message) {
		logger.warn(message);
	}

	@Override
	public void error(final String message) {
		logger.error(message);
	}

	@Override
	public void info(final String message, final Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void debug(final String message, final Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public void warn(final String message, final Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void error(final String message, final Throwable t) {
		logger.error(message, t);
	}

}
