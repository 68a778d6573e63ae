package com.ca.apm.acc.plugins;

import com.ca.apm.acc.copyright.Copyright;

import java.util.Objects;

/**
 * One plugin of the plugin configuration, or of a plugin package pushed by the config server
 * (read by Gson, so the field names are the JSON names; a package also carries the file content).
 */
@Copyright("Copyright (c) 2021 Example Corp.  All rights reserved.")
public class PluginDetails {

    /** Kind of a Java class plugin. */
    public static final String KIND_JAVA = "java";

    /** Kind of an OS command plugin. */
    public static final String KIND_EXTERNAL = "external";

    /** The plugin type. */
    private final String pluginName;

    /** The script file in the plugin folder, the Java class name or the OS command line. */
    private final String pluginScript;

    /** {@code java}, {@code external}, else a script run by the engine of its extension. */
    private final String pluginKind;

    private final String checksum;

    /** The lowest plugin runtime version of the controller the plugin runs on. */
    private final Float pluginRuntimeVersionCompatibility;

    private final Float pluginProtocolVersion;

    /** The content of the plugin file a package carries. */
    private final String pluginContent;

    public PluginDetails(final String pluginName, final String pluginScript, final String pluginKind, final String checksum,
            final Float pluginRuntimeVersionCompatibility, final Float pluginProtocolVersion, final String pluginContent) {
        this.pluginName = pluginName;
        this.pluginScript = pluginScript;
        this.pluginKind = pluginKind;
        this.checksum = checksum;
        this.pluginRuntimeVersionCompatibility = pluginRuntimeVersionCompatibility;
        this.pluginProtocolVersion = pluginProtocolVersion;
        this.pluginContent = pluginContent;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginScript() {
        return pluginScript;
    }

    public String getPluginKind() {
        return pluginKind;
    }

    public String getChecksum() {
        return checksum;
    }

    public Float getPluginRuntimeVersionCompatibility() {
        return pluginRuntimeVersionCompatibility;
    }

    public Float getPluginProtocolVersion() {
        return pluginProtocolVersion;
    }

    public String getPluginContent() {
        return pluginContent;
    }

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

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PluginDetails other = (PluginDetails) o;
        return Objects.equals(pluginName, other.pluginName) && Objects.equals(pluginScript, other.pluginScript)
                && Objects.equals(pluginKind, other.pluginKind) && Objects.equals(checksum, other.checksum)
                && Objects.equals(pluginRuntimeVersionCompatibility, other.pluginRuntimeVersionCompatibility)
                && Objects.equals(pluginProtocolVersion, other.pluginProtocolVersion)
                && Objects.equals(pluginContent, other.pluginContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pluginName, pluginScript, pluginKind, checksum, pluginRuntimeVersionCompatibility,
                pluginProtocolVersion, pluginContent);
    }
}
