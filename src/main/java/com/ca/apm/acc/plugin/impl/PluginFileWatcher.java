/*
 * Watches a plugin folder with the file system's watch service and blocks until the configured
 * file is created, modified or deleted. Call register before watch. Calling close from another
 * thread closes the service and so ends a blocked watch. Only the file name of the configuration
 * path is compared with event contexts, so events for other files in the folder are ignored.
 */
package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.PluginException;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.slf4j.Logger;

/**
 * Watches the plugin folder with a {@code java.nio} watch service and reports creation, change and
 * deletion of the plugin configuration file.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginFileWatcher implements IPluginWatcher {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginFileWatcher.class);

    /**
     * Volatile so that close, called from another thread, sees the service set by register.
     */
    private volatile WatchService watchService;

    private Path configFileName;

    @Override
    public void register(final Path directory, final Path configFile) throws PluginException {
        LOGGER.debug("register({}, {})", directory, configFile);
        if (!Files.isDirectory(directory) || !Files.isReadable(directory)) {
            throw new PluginException(String.format("Error - (%s) is not a readable directory", directory));
        }
        try {
            watchService = directory.getFileSystem().newWatchService();
            directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException e) {
            throw new PluginException(String.format("Error - Cannot watch directory (%s)", directory), e);
        }
        // Only the name is kept because watch event contexts are paths relative to the watched
        // folder.
        configFileName = configFile.getFileName();
    }

    @Override
    public WatchState watch() throws InterruptedException {
        try {
            while (true) {
                // take blocks until a key is signalled. After close it throws
                // ClosedWatchServiceException, which ends the loop with STOP.
                final WatchKey key = watchService.take();
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    // An overflow may have lost an event of the file.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW || configFileName.equals(event.context())) {
                        changed = true;
                    }
                }
                // reset must follow pollEvents, or the key gets no further events. It returns
                // false once the folder is gone, inaccessible or the service is closed.
                if (!key.reset()) {
                    LOGGER.warn("Plugin directory is no longer watched");
                    return WatchState.STOP;
                }
                // Events only for other files just reset the key and loop back to wait.
                if (changed) {
                    return WatchState.CHANGE;
                }
            }
        } catch (ClosedWatchServiceException e) {
            return WatchState.STOP;
        }
    }

    @Override
    public void close() {
        final WatchService service = watchService;
        if (service != null) {
            try {
                service.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing watch service", e);
            }
        }
    }
}
