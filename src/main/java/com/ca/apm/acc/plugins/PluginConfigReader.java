package com.ca.apm.acc.plugins;

import com.ca.apm.acc.copyright.Copyright;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the plugin configuration file: a properties file (UTF-8) with, for each plugin type,
 * {@code <type>.script} and optionally {@code <type>.kind}, {@code <type>.checksum},
 * {@code <type>.runtimeVersion} and {@code <type>.protocolVersion}. A type without a script line
 * is no plugin.
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginConfigReader {

    public static final String SCRIPT = "script";
    public static final String KIND = "kind";
    public static final String CHECKSUM = "checksum";
    public static final String RUNTIME_VERSION = "runtimeVersion";
    public static final String PROTOCOL_VERSION = "protocolVersion";

    /**
     * @param configFile the plugin configuration file
     * @return the plugins of the file by type
     * @throws IOException if the file cannot be read
     */
    public Map<String, PluginDetails> getPluginsAsMap(final Path configFile) throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        final Map<String, PluginDetails> plugins = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.endsWith("." + SCRIPT)) {
                final String type = key.substring(0, key.length() - SCRIPT.length() - 1);
                // A plugin without a checksum matches no checksum a request carries.
                plugins.put(type, new PluginDetails(type, properties.getProperty(key),
                        properties.getProperty(type + "." + KIND),
                        properties.getProperty(type + "." + CHECKSUM, ""),
                        toFloat(properties.getProperty(type + "." + RUNTIME_VERSION)),
                        toFloat(properties.getProperty(type + "." + PROTOCOL_VERSION)),
                        null));
            }
        }
        return plugins;
    }

    private static Float toFloat(final String value) {
        return (value == null || value.trim().isEmpty()) ? null : Float.valueOf(value.trim());
    }
}
