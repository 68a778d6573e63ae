package com.ca.apm.connection;

/**
 * Decides how long a {@link ConnectionLooper} waits between failed connection attempts.
 */
public interface DelayStrategy {

    /**
     * Counts one failed attempt and returns the wait before the next one.
     *
     * @param failure the exception of the failed attempt, or <code>null</code> when the attempt
     *                only answered "not connected"
     * @return the delay in milliseconds
     */
    long nextDelayMillis(Throwable failure);

    /**
     * Called once a connection is made: the next failure starts again from the first delay.
     */
    void reset();

    /**
     * @return <code>true</code> once so many attempts in a row have failed that further failures
     *         are no longer logged in full
     */
    boolean exceptionLoggingMuted();
}
