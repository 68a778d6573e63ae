package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.plugin.PluginException;

import java.nio.file.Path;

/**
 * Plugin Directory Watcher Interface
 *
 */
public interface IPluginWatcher {

    /**
     * State values returned when watch() completes.
     */
    public enum WatchState { CHANGE, STOP }

    /**
     * Registers the directory with the watcher so that configuration changes in the directory are returned by the watch() method.
     * <p>
     * The path will contain an absolute path to the configuration file. If the file does not exist, it should be watched
     * and notification of a configuration file change should be reported.
     *
     * @param directory
     *            absolute directory path
     * @param configFile
     *            absolute path to plugin configuration file (may or may not exist)
     * @throws PluginException if the directory does not exist or is not readable.
     */
    public void register(Path directory, Path configFile) throws PluginException;

    /**
     * Listens for create events in the directory.
     * <p>
     * If an event is detected in the directory, it is checked to determine if it is the same as the file
     * passed to the register method.
     * <p>
     * When matching file events occur then return from the method.
     * <p>
     * When directory events occur that do not match the watched for entry, ignore them.
     * <p>
     * If the thread is interrupted, throw an exception back to the caller.
     *
     * @return the change state that just occurred (either a user indicated stop or a configuration change)
     * @throws InterruptedException if the watching thread is interrupted
     */
    public WatchState watch() throws InterruptedException;

    /**
     * Closes the watch service and releases any opened resources.
     */
    public void close();
}
