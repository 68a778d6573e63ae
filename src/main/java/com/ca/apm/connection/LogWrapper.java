package com.ca.apm.connection;

/**
 * The logging calls a {@link ConnectionLooper} makes, so the looper does not depend on a logging
 * library.
 */
public interface LogWrapper {

    void info(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void info(String message, Throwable t);

    void debug(String message, Throwable t);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
