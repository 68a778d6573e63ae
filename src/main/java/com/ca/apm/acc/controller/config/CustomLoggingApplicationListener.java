/*
 * Copies logging.maxFileSize (default 2MB) and logging.maxBackupIndex (default 4) into the
 * MAX_LOG_FILE_SIZE and MAX_LOG_BACKUP_INDEX system properties, then lets Spring Boot's logging
 * listener handle the event. Application swaps it in for the stock listener.
 */
package com.ca.apm.acc.controller.config;

import com.ca.apm.acc.copyright.Copyright;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.env.Environment;

/**
 * Exports the settings of max log file size and max log backup index as system properties for the logging
 * configuration.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class CustomLoggingApplicationListener extends LoggingApplicationListener
{
    @Override
    public void onApplicationEvent(final ApplicationEvent event)
    {
		if (event instanceof ApplicationEnvironmentPreparedEvent)
		{
            ApplicationEnvironmentPreparedEvent environmentPreparedEvent = (ApplicationEnvironmentPreparedEvent)event;
            Environment environment = environmentPreparedEvent.getEnvironment();
            String maxFileSize = environment.getProperty("logging.maxFileSize", "2MB");
            String maxBackupIndex = environment.getProperty("logging.maxBackupIndex", "4");

			// Set before the super call because the base listener sets up the logging system on
			// this same event and must find them.
			System.setProperty("MAX_LOG_FILE_SIZE", maxFileSize);
			System.setProperty("MAX_LOG_BACKUP_INDEX", maxBackupIndex);
		}
		// Every event, not just this one, still reaches the base listener, so normal logging setup
		// and cleanup keep working.
		super.onApplicationEvent(event);
    }
}
