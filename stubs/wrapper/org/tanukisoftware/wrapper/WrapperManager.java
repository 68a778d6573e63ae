/*
 * Stand-in for the service wrapper's manager (the native service wrapper is a host program that is
 * not available here). It runs the listener standalone: start, then stop from a shutdown hook or
 * from stop(int). Only what the controller's Service calls.
 */
package org.tanukisoftware.wrapper;

import java.util.Properties;

public final class WrapperManager
{
    private static WrapperListener listener;
    private static final Properties PROPERTIES = new Properties();

    private WrapperManager()
    {
    }

    public static synchronized void start(final WrapperListener wrapperListener, final String[] args)
    {
        listener = wrapperListener;
        Integer errorCode = wrapperListener.start(args);
        if (errorCode != null)
        {
            System.exit(errorCode);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopListener(0), "Wrapper-Shutdown-Hook"));
    }

    public static void stop(final int exitCode)
    {
        System.exit(stopListener(exitCode));
    }

    private static synchronized int stopListener(final int exitCode)
    {
        WrapperListener stopping = listener;
        listener = null;
        return stopping == null ? exitCode : stopping.stop(exitCode);
    }

    public static boolean isLaunchedAsService()
    {
        return false;
    }

    public static boolean isIgnoreUserLogoffs()
    {
        return false;
    }

    public static Properties getProperties()
    {
        return PROPERTIES;
    }

    public static void log(final int level, final String message)
    {
        System.err.println(message);
    }
}
