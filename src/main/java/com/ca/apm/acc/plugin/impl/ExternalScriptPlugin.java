package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.slf4j.Logger;

/**
 * A plugin script implementation for OS scripts.
 * <p>
 * The plugin content holds the command line that runs the script. The request is passed to the script on stdin.
 * <p>
 * If the script completes within the specified timeout, the stdout stream is returned to caller.
 * Otherwise, the script is destroyed and a PluginException is raised.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class ExternalScriptPlugin extends DefaultPluginShell {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(ExternalScriptPlugin.class);

    /**
     * Creates a new instance of the plugin.
     * <p>
     * The directory holding the plugin should be set using the {@code setDirectory()} method.
     *
     * @param timeOutMillis
     *            The time in milliseconds to allow the script to complete before it is destroyed
     */
    public ExternalScriptPlugin(final long timeOutMillis) {
        super(timeOutMillis);
    }

    @Override
    public String invoke(final String applicationJson) throws PluginException {
        boolean debugEnabled = LOGGER.isDebugEnabled();
        if (debugEnabled) {
            LOGGER.debug("invoke({})", applicationJson);
        }

        // Both setters must have been called first; an unset shell fails here before any process
        // starts.
        if (getDirectory() == null || getContent() == null) {
            throw new PluginException("Error - Plugin Directory or External Script is not set");
        }

        // The request goes to the script's stdin as UTF-8, and stdout and stderr are decoded as
        // UTF-8.
        ByteArrayInputStream in = new ByteArrayInputStream(applicationJson.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PumpStreamHandler psh = new PumpStreamHandler(out, err, in);

        try {
            // The content is split into executable and arguments, with ${name} placeholders taken
            // from this process's environment. It runs in the plugin directory.
            CommandLine cmd = CommandLine.parse(this.getContent(), EnvironmentUtils.getProcEnvironment());
            DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();

            // Prepare watchdog with specified time out
            ExecuteWatchdog watchdog = ExecuteWatchdog.builder().setTimeout(Duration.ofMillis(getTimeOut())).get();

            // Prepare Executor with data handlers and watchdog
            Executor executor = DefaultExecutor.builder().setExecuteStreamHandler(psh).setWorkingDirectory(getDirectory().toFile()).get();
            // On time-out the watchdog destroys the process. A killed process usually ends with a
            // failing exit value, so a time-out is normally reported by the exit-value branch
            // below rather than as InterruptedException.
            executor.setWatchdog(watchdog);

            // execute the script
            executor.execute(cmd, handler);

            // wait for the script to terminate
            handler.waitFor();

            // the eventual exception from the stream handler is in the result handler
            if (handler.hasResult() && executor.isFailure(handler.getExitValue())) {
                // The cause passed on may be null when the exception carries none.
                ExecuteException ee = handler.getException();
                String msg = String.format("Error - Exit Value (%d) while executing external script (%s), StdErr = (%s)", handler.getExitValue(),
                    getContent(), err.toString(StandardCharsets.UTF_8));
                if (ee == null) {
                    if (debugEnabled) {
                        LOGGER.debug(msg);
                    }
                    throw new PluginException(msg);
                } else {
                    if (debugEnabled) {
                        LOGGER.debug(msg, ee.getCause());
                    }
                    throw new PluginException(msg, ee.getCause());
                }
            }
        } catch (IOException e) {
            // ExecuteException wraps the underlying failure, so it is unwrapped to report the
            // original cause.
            Throwable cause = e;
            if (e instanceof ExecuteException) {
                cause = e.getCause();
            }

            String msg = String.format("Error - Exception while executing external script (%s)", this.getContent());
            if (debugEnabled) {
                LOGGER.debug(msg);
            }
            throw new PluginException(msg, cause);
        } catch (InterruptedException e) {
            // Reached when the calling thread is interrupted in waitFor(); the process is not
            // destroyed here and is left to the watchdog.
            throw new PluginException(String.format("Error - time out or interrupt while executing external script '%s'", this.getContent()), e);
        }

        // A zero exit value returns stdout even if stderr has text; no output gives an empty
        // string.
        return out.toString(StandardCharsets.UTF_8);
    }

}
