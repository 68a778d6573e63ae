/*
 * notNull is check applied to a non-null test, so both raise the same exception carrying the
 * caller's message.
 */
package com.ca.apm.acc.util;

/**
 * Argument checks that fail with an {@link IllegalArgumentException}.
 */
public final class Assert
{
    private Assert()
    {
    }

    public static void notNull(final Object object, final String message)
    {
        check(object != null, message);
    }

    public static void check(final boolean condition, final String message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
