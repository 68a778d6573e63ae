package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.plugins.PluginDetails;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

/**
 * Keeps the registry in step with the plugin configuration file: watches the file in its own
 * thread and registers a plugin shell for each plugin of the file.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginController implements IPluginConfigNotification {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginController.class);

    private final PluginRegistry registry;

    private final Path directory;

    private final long timeoutMillis;

    private final AccPluginApi accPluginApi;

    private final PluginConfigWatcher watcher;

    /**
     * Starts watching {@code directory/configFile}.
     *
     * @param registry the registry to keep in step
     * @param directory the plugin folder
     * @param configFile the name of the plugin configuration file in the plugin folder
     * @param timeoutMillis the time each plugin run may take
     * @param accPluginApi the API handed to the plugins
     */
    public PluginController(final PluginRegistry registry, final String directory, final String configFile,
            final long timeoutMillis, final AccPluginApi accPluginApi) {
        this.registry = registry;
        this.directory = Paths.get(directory);
        this.timeoutMillis = timeoutMillis;
        this.accPluginApi = accPluginApi;
        this.watcher = new PluginConfigWatcher(this);

        final Path config = this.directory.resolve(configFile);
        final Thread thread = new Thread(() -> {
            try {
                watcher.startWatching(config);
            } catch (PluginException | RuntimeException e) {
                LOGGER.error("Plugin configuration {} is not watched", config.toAbsolutePath(), e);
            }
        }, "PluginConfigWatcher");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void addPlugin(final String pluginType, final PluginDetails details) {
        LOGGER.info("Adding plugin {} ({})", pluginType, details.getPluginScript());
        final IPluginShell shell;
        if (PluginDetails.KIND_JAVA.equals(details.getPluginKind())) {
            shell = new JavaPlugin(timeoutMillis);
        } else if (PluginDetails.KIND_EXTERNAL.equals(details.getPluginKind())) {
            shell = new ExternalScriptPlugin(timeoutMillis);
        } else {
            shell = new ScriptPlugin(timeoutMillis);
        }
        shell.setDirectory(directory);
        shell.setContent(details.getPluginScript());
        shell.setAccPluginApi(accPluginApi);
        registry.addPlugin(pluginType, shell);
    }

    @Override
    public void removePlugin(final String pluginType) {
        LOGGER.info("Removing plugin {}", pluginType);
        registry.removePlugin(pluginType);
    }

    @Override
    public void changePlugin(final String pluginType, final PluginDetails details) {
        addPlugin(pluginType, details);
    }

    /**
     * Stops watching the plugin configuration file.
     */
    public void close() {
        LOGGER.debug("close()");
        watcher.stopWatching();
    }
}
