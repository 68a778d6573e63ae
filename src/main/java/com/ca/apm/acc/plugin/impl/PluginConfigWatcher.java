package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.plugins.PluginConfigReader;
import com.ca.apm.acc.plugins.PluginDetails;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Plugin Configurator Class
 * <p>
 * The {@code startWatching()} method should be invoked with the Path of the plugin properties file. If the file exists, then the plugins are read and
 * processed by this class into the plugin pool. This method is a blocking call - it will not return until the {@code stopWatching()} method is called by
 * the plugin processor.
 * <p>
 * Once started, the plugin properties file directory is watched and any changes to the file
 * are reported back to the {@code IPluginConfigNotification}.
 *
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class PluginConfigWatcher {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginConfigWatcher.class);

    /**
     * The current list of plugins by type
     */
    private Map<String, PluginDetails> pluginConfiguration = new HashMap<>();

    /**
     * Notifies the plugin processor that the plugins have changed
     */
    private final IPluginConfigNotification pluginNotifier;

    /**
     * Watches the directory associated with the plugin properties file and reports changes to the file
     */
    private final IPluginWatcher directoryWatcher;

    /**
     * Loads plugin configuration into Properties and pulls out plugin details
     */
    private final PluginConfigReader pluginConfigReader;

    /**
     * Controls whether the directory needs to be watched
     */
    private volatile boolean active = false;

    /**
     * Creates an instance of the PluginConfigWatcher.
     *
     * @param notifier
     *            implementation of interface that reports any changes to plugin configuration made in plugin configuration file
     * @param watcher
     *            IPluginWatcher implementation to watch target directory
     * @param pluginConfigReader
     *            PluginConfigReader implementation to load properties files and pull out plugins
     */
    public PluginConfigWatcher(final IPluginConfigNotification notifier, final IPluginWatcher watcher, final PluginConfigReader pluginConfigReader) {

        this.pluginNotifier = notifier;
        this.directoryWatcher = watcher;
        this.pluginConfigReader = pluginConfigReader;
    }

    /**
     * Creates an instance of the PluginConfigWatcher.
     *
     * @param notifier
     *            implementation of interface that reports any changes to plugin configuration made in plugin configuration file
     */
    public PluginConfigWatcher(final IPluginConfigNotification notifier) {
        // Uses the default file watcher and configuration reader.
        this(notifier, new PluginFileWatcher(), new PluginConfigReader());
    }

    /**
     * Apply the specified {@code Map<String, PluginDetails>} setting up any plugins that are not already configured.
     * <p>
     * The plugin configuration map is compared to any existing plugin configuration. Existing plugins that match the
     * specified Map are left unaffected. Plugins in the Map that are not already configured should be added by the
     * plugin processor. Plugins that are configured that are not in the Map should be removed by the plugin processor.
     * <p>
     * The current plugin configuration is then set to the Map's state when this method is called.
     *
     * @param pluginProperties
     *            the Map of plugin types to plugin details read from the configuration
     * @return a Mapping of plugin types to plugin details reflecting the current configuration of plugins
     */
    private Map<String, PluginDetails> applyPlugins(final Map<String, PluginDetails> pluginProperties) {
        LOGGER.debug("applyProperties(<Properties>)");

        // Works on a copy so pluginConfiguration stays unchanged until the caller assigns the
        // result. Matched types are removed from the copy, and whatever remains afterwards has
        // been deleted.
        HashMap<String, PluginDetails> current = new HashMap<>(pluginConfiguration);
        HashMap<String, PluginDetails> modified = new HashMap<>();

        // extract the pluginTypes from the map
        Set<String> pluginTypes = pluginProperties.keySet();

        // determine if any plugins need to be added or modified
        for (String pt : pluginTypes) {
            PluginDetails oldDefinition = current.get(pt);
            PluginDetails newDefinition = pluginProperties.get(pt);

            if (oldDefinition == null) {
                // new plugin must be added
                modified.put(pt, newDefinition);
                // Notifications fire during the loop in HashMap order, which is unspecified; all
                // adds and changes come before any removal.
                pluginNotifier.addPlugin(pt, newDefinition);
            } else if (oldDefinition.equals(newDefinition)) {
                // matching old and new definitions so no change
                current.remove(pt);
                // Unchanged types are carried into the result without notification.
                modified.put(pt, newDefinition);
            } else {
                // have old and new definitions but they differ so plugin has changed.
                current.remove(pt);
                modified.put(pt, newDefinition);
                pluginNotifier.changePlugin(pt, newDefinition);
            }
        }

        // any plugins that remain in current have been deleted.
        for (String oldPt : current.keySet()) {
            // Example: old {a, b}, new {b', c} with b' different gives addPlugin(c) and
            // changePlugin(b) in some order, then removePlugin(a).
            pluginNotifier.removePlugin(oldPt);
        }

        // current state of plugin configuration.
        return modified;
    }

    /**
     * Returns the directory to be watched
     *
     * @param watchedFile
     *            the file to be watched
     * @return the watchedFile if it is a directory, otherwise its parent
     */
    private Path getWatchDirectory(final Path watchedFile) {
        // A relative path resolves against the process working directory.
        Path absolute = watchedFile.toAbsolutePath();
        if(Files.isDirectory(absolute)){
            return absolute;
        } else {
            return absolute.getParent();
        }
    }

    /**
     * Starts watching the specified plugin configuration file.
     * <p>
     * Any changes to the file are reported back to the plugin processor.
     * <p>
     * This is a blocking call that waits until the watcher reports a stop or the plugin processor calls {@code stopWatching()}.
     *
     * @param configFile
     *            the absolute path to plugin configuration file (may or may not exist)
     * @throws PluginException
     *             if the plugin property file is really a directory or cannot be watched
     */
    public void startWatching(final Path configFile) throws PluginException {
        LOGGER.info("startWatching({})", configFile);

        if (configFile == null) {
            throw new IllegalArgumentException("Error - NULL configFile parameter is invalid");
        }

        // A missing file is not a directory, so a file not yet created passes and is watched until
        // it appears.
        if (configFile.toFile().isDirectory()) {
            throw new PluginException("Error - " + configFile + " is a directory");
        }

        try {
            // Get the plugin configuration for the properties file.
            if (!active) {
                // The initial read runs only when not already active. A second call while active
                // skips it and goes straight to registering and the loop. A missing file means no
                // plugins and no notifications.
                if (fileExists(configFile)) {
                    Map<String, PluginDetails> pluginConfig = pluginConfigReader.getPluginsAsMap(configFile);
                    pluginConfiguration = applyPlugins(pluginConfig);
                }
                active = true;
            }

            Path watchedDir = getWatchDirectory(configFile);

            directoryWatcher.register(watchedDir, configFile);

            IPluginWatcher.WatchState state = null;
            while (active) {

                try {
                    // Blocks until the watcher reports a change to the configuration file or a
                    // stop.
                    state = directoryWatcher.watch();
                } catch (InterruptedException e) {
                    // interrupted - go around and try again unless active now false
                    LOGGER.debug("({})PluginConfigWatcher: interrupted", Thread.currentThread().getName());
                    // An interrupt alone never ends watching; the loop exits only when active is
                    // false, set by a STOP state or by stopWatching().
                    continue;
                }

                if (state == IPluginWatcher.WatchState.CHANGE) {

                    if (fileExists(configFile)) {
                        // The whole file is reread and diffed against the current configuration,
                        // so one write can yield several add, change and remove calls.
                        pluginConfiguration = applyPlugins(pluginConfigReader.getPluginsAsMap(configFile));
                    } else {
                        // The file was deleted, so every known type is removed. The map is cleared
                        // after notifying so the notifier still sees each type.
                        for (String pt : pluginConfiguration.keySet()) {
                            pluginNotifier.removePlugin(pt);
                        }
                        pluginConfiguration.clear();
                    }

                } else if (state == IPluginWatcher.WatchState.STOP) {
                    // A STOP from the watcher ends the loop just as stopWatching() does.
                    active = false;
                }
            }

            // stopWatching() also closes the watcher, so close() can run twice.
            directoryWatcher.close();
        } catch (IOException e) {
            // The only IOException source in the block is reading the configuration. A read
            // failure at start or after any change ends watching with this exception.
            directoryWatcher.close();
            throw new PluginException("Error - Cannot watch plugin configuration file", e);
        }
    }

    /**
     * Tests the specified file exists.
     *
     * @param configFile
     *            the plugin configuration file
     * @return true if the file exists
     */
    // Non-private for tests
    @VisibleForTesting
    boolean fileExists(final Path configFile) {
        // Files.exists() is also false when existence cannot be determined, which is treated the
        // same as a deleted file.
        return Files.exists(configFile);
    }

    /**
     * Stops watching the plugin configuration file and its containing directory.
     * <p>
     * This method should be called via another thread to stop watch.
     */
    public void stopWatching() {
        LOGGER.debug("stopWatching()");
        // The volatile write is seen by the watching thread. close() is expected to wake a blocked
        // watch() so the loop can observe the change.
        active = false;
        directoryWatcher.close();
    }
}
