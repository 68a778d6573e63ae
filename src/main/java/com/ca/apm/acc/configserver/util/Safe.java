/*
 * Closes a Closeable while swallowing any IOException, logging it only at debug level with the
 * caller's message; a null argument is silently ignored. The one-argument form supplies a generic
 * message.
 */
package com.ca.apm.acc.configserver.util;

import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Closes resources without letting a failure escape.
 */
public final class Safe
{
    private static final Logger LOGGER = SecureLoggerFactory.getLogger(Safe.class);

    private Safe()
    {
    }

    public static void safeClose(final Closeable closeable)
    {
        safeClose("Failure in closing resource", closeable);
    }

    public static void safeClose(final String message, final Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // Only IOException is caught here; a RuntimeException thrown by close still reaches
            // the caller.
            LOGGER.debug(message, e);
        }
    }
}
