package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.IPlugin;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The plugins that can be run, by plugin type. A look-up waits for a type that is not there yet.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginRegistry {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginRegistry.class);

    private final Map<String, IPlugin> plugins = new HashMap<>();

    private boolean closed = false;

    public synchronized void addPlugin(final String pluginType, final IPlugin plugin) {
        LOGGER.debug("addPlugin({})", pluginType);
        plugins.put(pluginType, plugin);
        notifyAll();
    }

    public synchronized void removePlugin(final String pluginType) {
        LOGGER.debug("removePlugin({})", pluginType);
        plugins.remove(pluginType);
    }

    /**
     * @param pluginType the plugin type
     * @param timeoutMillis how long to wait for the type to be registered
     * @return the plugin, or null if it is not there within the time-out or the registry is closed
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized IPlugin getPlugin(final String pluginType, final long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        IPlugin plugin = plugins.get(pluginType);
        while (plugin == null && !closed) {
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
            plugin = plugins.get(pluginType);
        }
        return plugin;
    }

    /**
     * Drops all plugins and ends all waiting look-ups.
     */
    public synchronized void close() {
        LOGGER.debug("close()");
        closed = true;
        plugins.clear();
        notifyAll();
    }
}
