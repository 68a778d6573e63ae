package com.ca.apm.acc.controller;

import com.ca.apm.acc.copyright.Copyright;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.Nullable;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The entry point for the Controller as a service. Controlling and being controlled happens here, another well
 * known name may be <code>wrapper</code>
 */
@Configuration
@EnableConfigurationProperties
@Copyright("Copyright (c) 2014 Example Corp.  All rights reserved.")
public class Service implements WrapperListener 
{
    private Application application = null;

    /**
     * The main method of the wrapper
     *
     * @param args the arguments to pass to the other side of the wrapper
     */
    public static void main(final String[] args) 
    {
        WrapperManager.start(new Service(), args);
    }

    /**
     * Every control event stops the wrapper with exit code 0, except a logoff while running as a
     * service or while logoffs are set to be ignored.
     */
    public void controlEvent(final int event)
    {
        // 202 is the logoff event
        if (event == 202 && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs()))
        {
            // Ignore
        }
        else
        {
            WrapperManager.stop(0);
        }
    }

    /**
     * Called when the process must start
     *
     * @return the error code of the application, or null if it started
     */
    @Override public @Nullable
    Integer start(final String[] args) 
    {
        application = new Application();
        Integer errorCode = application.start(args);
        // Application.start returns 0 or 1, so any positive value means startup failed.
        if (errorCode > 0)
        {
            String appName = WrapperManager.getProperties().getProperty("wrapper.name", "apmccctrl");
            String appDisplayName = WrapperManager.getProperties().getProperty("wrapper.displayname", "Example Corp APM Command Center Agent Controller");
            Path logPath = Paths.get(String.format("logs/%s.log", appName));
            // Falls back to the word "log" when logs/<wrapper.name>.log does not exist relative to
            // the working directory. For example, the default name apmccctrl gives
            // logs/apmccctrl.log.
            String logFilePath = Files.exists(logPath) ? logPath.toAbsolutePath().toString() : "log";
            // 5 is the error log level
            WrapperManager.log(5,
                    String.format("%s failed to start. Please see %s for more details.", appDisplayName, logFilePath));
            return errorCode;
        }
        else
        {
            // Returning null tells the wrapper the application started.
            return null;
        }
    }

    /**
     * Called by the wrapper when the process should stop
     *
     * @param exitCode the exit code of the process
     * @return the exit status of the application
     */
    @Override public int stop(final int exitCode) 
    {
        // application is still null when stop arrives before start. Then the wrapper's exit code
        // is passed back unchanged.
        if (application != null)
        {
            return application.stop();
        }
        else
        {
            return exitCode;
        }
    }
}
