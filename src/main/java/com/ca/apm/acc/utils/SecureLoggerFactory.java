package com.ca.apm.acc.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one place the controller's classes get their loggers from.
 */
public final class SecureLoggerFactory
{
    private SecureLoggerFactory()
    {
    }

    public static Logger getLogger(final Class<?> clazz)
    {
        return LoggerFactory.getLogger(clazz);
    }
}
