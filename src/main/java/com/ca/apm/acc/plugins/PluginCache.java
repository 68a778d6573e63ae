package com.ca.apm.acc.plugins;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The plugins of the plugin configuration file, as the file stands at each call, and the place
 * plugin packages are stored: the plugin file goes into the file's folder and its entry into the
 * file, where the configuration watcher picks it up.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginCache {

    private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginCache.class);

    private final Path configFile;

    private final PluginConfigReader reader = new PluginConfigReader();

    /**
     * @param configFile the plugin configuration file; its folder is the plugin folder
     */
    public PluginCache(final Path configFile) {
        this.configFile = configFile;
    }

    /**
     * @param pluginType the plugin type
     * @return the plugin of that type
     * @throws NoSuchPluginException if the configuration has no such plugin or cannot be read
     */
    public PluginDetails getPlugin(final String pluginType) throws NoSuchPluginException {
        PluginDetails details = null;
        try {
            if (Files.exists(configFile)) {
                details = reader.getPluginsAsMap(configFile).get(pluginType);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot read plugin configuration {}", configFile, e);
        }
        if (details == null) {
            throw new NoSuchPluginException(String.format("Error - No plugin (%s) in %s", pluginType, configFile));
        }
        return details;
    }

    /**
     * Writes the plugin file into the plugin folder and replaces the type's entry in the
     * configuration file.
     *
     * @param details the plugin, with the content of its file
     * @throws IOException if either file cannot be written
     */
    public synchronized void addPlugin(final PluginDetails details) throws IOException {
        final Path directory = configFile.toAbsolutePath().getParent();
        Files.write(directory.resolve(details.getPluginScript()), details.getPluginContent().getBytes(StandardCharsets.UTF_8));

        final String prefix = details.getPluginName() + ".";
        final List<String> lines = new ArrayList<>();
        if (Files.exists(configFile)) {
            for (String line : Files.readAllLines(configFile, StandardCharsets.UTF_8)) {
                if (!line.trim().startsWith(prefix)) {
                    lines.add(line);
                }
            }
        }
        lines.add(prefix + PluginConfigReader.SCRIPT + "=" + details.getPluginScript());
        addLine(lines, prefix + PluginConfigReader.KIND, details.getPluginKind());
        addLine(lines, prefix + PluginConfigReader.CHECKSUM, details.getChecksum());
        addLine(lines, prefix + PluginConfigReader.RUNTIME_VERSION, details.getPluginRuntimeVersionCompatibility());
        addLine(lines, prefix + PluginConfigReader.PROTOCOL_VERSION, details.getPluginProtocolVersion());

        // Written aside and moved in place, so the watcher never reads a half-written file.
        final Path written = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        Files.write(written, lines, StandardCharsets.UTF_8);
        Files.move(written, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        LOGGER.info("Stored plugin {} as {} in {}", details.getPluginName(), details.getPluginScript(), configFile);
    }

    private static void addLine(final List<String> lines, final String key, final Object value) {
        if (value != null) {
            lines.add(key + "=" + value);
        }
    }
}
