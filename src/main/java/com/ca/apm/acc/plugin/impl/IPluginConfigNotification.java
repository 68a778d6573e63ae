package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugins.PluginDetails;

/**
 * Plugin Configuration Interface
 * <p>
 * Called by the {@code PluginConfigWatcher} when changes (adds, deletes, modifications) to the plugin configuration
 * are detected. Implemented by plugin based users.
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public interface IPluginConfigNotification {

    /**
     * The plugin type has been added to the configuration file
     *
     * @param pluginType
     *            the type of plugin being added
     * @param details
     *            the details of the plugin
     */
    public void addPlugin(String pluginType, PluginDetails details);

    /**
     * The plugin type has been deleted from the configuration file or the file has been deleted
     *
     * @param pluginType
     *            the type of plugin being deleted
     */
    public void removePlugin(String pluginType);

    /**
     * The plugin configuration has been modified
     *
     * @param pluginType
     *            the type of plugin being modified
     * @param details
     *            the details of the plugin
     */
    public void changePlugin(String pluginType, PluginDetails details);
}
