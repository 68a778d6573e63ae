package com.ca.apm.connection;

import feign.RetryableException;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.RestClientResponseException;

/**
 * Doubles the delay after each failed attempt, from the start delay up to the maximum. When the
 * server answered with a Retry-After time, that time is waited instead, but never longer than the
 * maximum. After the given number of failures in a row, exception logging is muted until the next
 * connection.
 */
public class ExponentialAndRetryAfterMaxDelayStrategy implements DelayStrategy {

    private final long startDelaySecs;
    private final long maxDelaySecs;
    private final int maxLoggedFailures;
    private int failures;

    /**
     * @param startDelaySecs    delay after the first failure, in seconds
     * @param maxDelaySecs      longest delay, also for Retry-After times, in seconds
     * @param maxLoggedFailures failures in a row that are logged in full
     */
    public ExponentialAndRetryAfterMaxDelayStrategy(final long startDelaySecs, final long maxDelaySecs, final int maxLoggedFailures) {
        this.startDelaySecs = startDelaySecs;
        this.maxDelaySecs = maxDelaySecs;
        this.maxLoggedFailures = maxLoggedFailures;
    }

    @Override
    public synchronized long nextDelayMillis(final Throwable failure) {
        // 1, 2, 4, 8 ... seconds; the shift is capped so it cannot overflow.
        long delaySecs = Math.min(startDelaySecs << Math.min(failures, 30), maxDelaySecs);
        failures++;

        Long retryAfterMillis = retryAfterMillis(failure);
        if (retryAfterMillis != null) {
            return Math.max(0, Math.min(retryAfterMillis, TimeUnit.SECONDS.toMillis(maxDelaySecs)));
        }
        return TimeUnit.SECONDS.toMillis(delaySecs);
    }

    @Override
    public synchronized void reset() {
        failures = 0;
    }

    @Override
    public synchronized boolean exceptionLoggingMuted() {
        return failures >= maxLoggedFailures;
    }

    /**
     * The Retry-After time of a Feign call (already a date) or of a RestTemplate call (the header,
     * in seconds or as an HTTP date), as milliseconds from now; <code>null</code> without one.
     */
    private static Long retryAfterMillis(final Throwable failure) {
        if (failure instanceof RetryableException && ((RetryableException) failure).retryAfter() != null) {
            return ((RetryableException) failure).retryAfter().getTime() - System.currentTimeMillis();
        }
        if (failure instanceof RestClientResponseException && ((RestClientResponseException) failure).getResponseHeaders() != null) {
            String retryAfter = ((RestClientResponseException) failure).getResponseHeaders().getFirst("Retry-After");
            if (retryAfter != null) {
                try {
                    return TimeUnit.SECONDS.toMillis(Long.parseLong(retryAfter.trim()));
                } catch (NumberFormatException e) {
                    try {
                        return ZonedDateTime.parse(retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                                - System.currentTimeMillis();
                    } catch (DateTimeParseException ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
