package com.ca.apm.acc.plugin.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Interface to load Properties
 *
 */
public interface IPropertiesLoader {

    /**
     * Loads the Properties
     *
     * @param propertiesFile
     *      the Properties file to read
     * @return
     *      The loaded Properties object
     * @throws IOException
     *      When there is an exception reading the Properties file
     */
    public Properties loadProperties(Path propertiesFile) throws IOException;
}
