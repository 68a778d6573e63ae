package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * Holds the directory, content and time-out shared by all plugin kinds; subclasses supply
 * invoke(). Directory and content stay null until set, so subclasses must check both before
 * running.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public abstract class DefaultPluginShell implements IPluginShell {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(DefaultPluginShell.class);

    /**
     * The plugin's directory.
     */
    private Path pluginDirectory;

    /**
     * The number of milliseconds to wait for the plugin to complete.
     * <p>
     * If the plugin does not complete within the specified timeout, it will be interrupted
     */
    private final long timeOutMs;

    /**
     * The plugin content - the classname for a Java plugin or the script name for script based plugins
     */
    private String pluginContent;

    /**
     * @param timeOutMillis
     *            the time in milliseconds to allow the plugin to complete
     */
    public DefaultPluginShell(final long timeOutMillis) {
        this.timeOutMs = timeOutMillis;
    }

    @Override
    abstract public String invoke(String applicationJson) throws PluginException;

    @Override
    public void setDirectory(final Path directory) {
        LOGGER.debug("setDirectory({})", directory);

        if (directory == null) {
            throw new IllegalArgumentException("Error - NULL is not a valid Directory");
        }

        // The checks hold only at the time of the call; the directory can later vanish or lose
        // read access, so later use may still fail.
        if (!Files.exists(directory) || !Files.isDirectory(directory) || !Files.isReadable(directory)) {
            throw new IllegalArgumentException(String.format("Error - (%s) is not a readable directory", directory));
        }

        // Assigned only after every check passes, so a rejected call keeps the previous directory.
        this.pluginDirectory = directory;
    }

    @Override
    public void setContent(final String content) {
        LOGGER.debug("setContent({})", content);

        // Only null is rejected; an empty string is accepted.
        if (content == null) {
            throw new IllegalArgumentException("Error - NULL is not valid content");
        }

        this.pluginContent = content;
    }

    /**
     * @return the time out period for the plugin in milliseconds
     */
    public long getTimeOut() {
        return this.timeOutMs;
    }

    /**
     * @return the directory containing the plugin file (can be null)
     */
    public Path getDirectory() {
        return pluginDirectory;
    }

    /**
     * @return the plugin content (classname for Java plugins, script name for script based plugins)
     */
    public String getContent() {
        return pluginContent;
    }
}
