package com.ca.apm.acc.plugins;

import com.ca.apm.acc.copyright.Copyright;

import lombok.Value;

/**
 * One plugin of the plugin configuration, or of a plugin package pushed by the config server
 * (read by Gson, so the field names are the JSON names; a package also carries the file content).
 */
@Value
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginDetails {

    /** Kind of a Java class plugin. */
    public static final String KIND_JAVA = "java";

    /** Kind of an OS command plugin. */
    public static final String KIND_EXTERNAL = "external";

    /** The plugin type. */
    String pluginName;

    /** The script file in the plugin folder, the Java class name or the OS command line. */
    String pluginScript;

    /** {@code java}, {@code external}, else a script run by the engine of its extension. */
    String pluginKind;

    String checksum;

    /** The lowest plugin runtime version of the controller the plugin runs on. */
    Float pluginRuntimeVersionCompatibility;

    Float pluginProtocolVersion;

    /** The content of the plugin file a package carries. */
    String pluginContent;

    /**
     * @return true if the plugin names no runtime version or one not above the given one
     */
    public boolean isRuntimeCompatible(final Float runtimeVersion) {
        return pluginRuntimeVersionCompatibility == null
                || (runtimeVersion != null && pluginRuntimeVersionCompatibility <= runtimeVersion);
    }

    /**
     * @return true if the requested protocol version is the plugin's, or either is not given
     */
    public boolean isProtocolCompatible(final Float protocolVersion) {
        return protocolVersion == null || pluginProtocolVersion == null || pluginProtocolVersion.equals(protocolVersion);
    }
}
