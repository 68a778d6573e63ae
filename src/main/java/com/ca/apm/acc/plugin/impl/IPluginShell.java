package com.ca.apm.acc.plugin.impl;

import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.IPlugin;

import java.nio.file.Path;

/**
 * Plugin Shell Interface
 * <p>
 * Extends the IPlugin interface by adding the plugin's directory and content.
 * </p>
 *
 */
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public interface IPluginShell extends IPlugin  {


    /**
     * Sets the file directory holding the {@code IPlugin} code
     *
     * @param directory
     *            the file directory holding {@code IPlugin} code
     */
    public void setDirectory(Path directory);

    /**
     * Sets the plugin content (classname for Java plugins, script for script based plugins)
     *
     * @param content
     *            the plugin content
     */
    public void setContent(String content);

}
