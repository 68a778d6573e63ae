package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.IPlugin;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * A plugin implementation for Java byte code.
 * <p>
 * Each plugin is a 'class' file. It must implement the {@code IPlugin} interface in order to be accepted as a plugin.
 * The plugin content specifies the plugin's classname.
 * <p>
 * The location of the plugin class file must be specified using the setDirectory method.
 * <p>
 * If the plugin completes within the specified timeout, the plugin's response is returned to caller.
 * Otherwise, the thread executing the plugin is interrupted.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class JavaPlugin extends DefaultPluginShell {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(JavaPlugin.class);

    /**
     * Creates a new instance of the plugin.
     *
     * @param timeOutMillis
     *            The time in milliseconds to allow the plugin to complete before it is interrupted.
     */
    public JavaPlugin(final long timeOutMillis) {
        super(timeOutMillis);
    }

    /**
     * Executes the plugin.
     *
     * @param className
     *            the class name of the script
     * @param applicationJson the plugin input
     * @return the response returned by the plugin
     * @throws PluginException
     *             if an exception occurs
     */
    private String runPlugin(final String className, final String applicationJson) throws PluginException {
        LOGGER.debug("runPlugin({},  {})", className, applicationJson);

        Callable<String> plugin = new Callable<String>() {
            public String call() throws Exception {
                // A new loader is built on every call, with the plugin directory as classpath root
                // and this class's loader as parent. A class of the same name visible to the
                // parent is loaded from there instead, and static state does not carry over
                // between calls.
                try (URLClassLoader ucl = new URLClassLoader(new URL[]{getDirectory().toUri().toURL()}, getClass().getClassLoader())) {
                        @SuppressWarnings("unchecked")
                        Class<IPlugin> clazz = (Class<IPlugin>) ucl.loadClass(className);
                        // The cast above is unchecked, so a class not implementing IPlugin fails
                        // here with ClassCastException. That exception is not in the first catch
                        // list, so it is logged and rethrown by the Throwable branch.
                        IPlugin p = clazz.getDeclaredConstructor().newInstance();

                        // Only an invoke(String) declared on the class itself is found, not an
                        // inherited one. getDeclaredConstructor() needs a no-arg constructor
                        // accessible from here.
                        Method m = clazz.getDeclaredMethod("invoke", String.class);
                        return (String) m.invoke(p, applicationJson);

                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                        | IllegalArgumentException | InvocationTargetException | IOException exception) {
                    // This message is also used when the plugin's own invoke throws
                    // (InvocationTargetException), not only when loading fails.
                    throw new PluginException(String.format("Error - Cannot instantiate class (%s)", getContent()), exception);
                } catch (OutOfMemoryError error) {
                    LOGGER.error("Exiting due to out of memory error during execution of Java plugin {}", className);
                    LOGGER.error("Exception detail", error);
                    // Exit status 2 ends the whole JVM, not just this plugin.
                    System.exit(2);
                    throw error;
                } catch (Throwable throwable) {
                    LOGGER.error("Uncaught exception during Java plugin {}", className);
                    LOGGER.error("Exception detail", throwable);
                    throw throwable;
                }
            }
        };

        // A fresh single-thread executor per call, so a hung plugin never blocks the next call.
        ExecutorService runner = Executors.newSingleThreadExecutor();
        try {
            Future<String> pluginResponse = runner.submit(plugin);
            return pluginResponse.get(getTimeOut(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            String msg = String.format("Error - Failure while executing script '%s'", className);
            LOGGER.debug(msg, e);
            // The cause is the PluginException or Throwable thrown from call().
            throw new PluginException(msg, e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            LOGGER.debug("Java Failure - stack trace", e);
            // The cause is only logged at debug level; the thrown exception carries just the
            // message.
            throw new PluginException(String.format("Error - time out or interrupt while executing script '%s'", className));
        } finally {
            // Interrupts the worker thread; a plugin that ignores interrupts keeps running on that
            // thread after the time-out exception.
            runner.shutdownNow();
            runner = null;
        }
    }

    @Override
    public String invoke(final String applicationJson) throws PluginException {
        if (getDirectory() == null || getContent() == null) {
            throw new PluginException("Error - Plugin Directory or Script File Name is not set");
        }

        return runPlugin(getContent(), applicationJson);
    }


}
