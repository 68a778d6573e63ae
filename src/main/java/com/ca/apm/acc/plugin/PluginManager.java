/*
 * Spring bean that binds com.ca.apm.acc.plugin.* properties and then builds the plugin machinery
 * from them. afterPropertiesSet creates one registry shared by a new PluginController and a new
 * Dispatcher, then starts the dispatcher. Properties must therefore be bound before that call,
 * because later setter changes do not reach the objects already built. destroy closes the
 * dispatcher, then the controller, then the registry.
 */
package com.ca.apm.acc.plugin;

import com.ca.apm.acc.controller.plugin.api.AccPluginApi;
import com.ca.apm.acc.copyright.Copyright;
import com.ca.apm.acc.plugin.impl.PluginController;
import com.ca.apm.acc.plugin.impl.PluginRegistry;
import com.ca.apm.acc.utils.SecureLoggerFactory;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds keys under this prefix to setters by name, e.g. com.ca.apm.acc.plugin.numberThreads goes
 * to setNumberThreads; the string constants below spell out those full keys.
 */
@ConfigurationProperties(prefix = "com.ca.apm.acc.plugin")
@Copyright("Copyright (c) 2014 CA.  All rights reserved.")
public class PluginManager implements IPluginManager, InitializingBean, DisposableBean {
	
	// Logger -------------
	private static final Logger LOGGER = SecureLoggerFactory.getLogger(PluginManager.class);
	
	// Constants ----------
	public static final String PLUGIN_MANAGER_PLUGIN_DIRECTORY = "com.ca.apm.acc.plugin.directory";
	public static final String PLUGIN_MANAGER_PLUGIN_CONFIG_FILE = "com.ca.apm.acc.plugin.configFile";

	/**
	 * Bound through setTimeoutMillis, which stores into the timeoutProperty field.
	 */
	public static final String PLUGIN_MANAGER_PLUGIN_TIMEOUT_MILLIS = "com.ca.apm.acc.plugin.timeoutMillis";
	public static final String PLUGIN_MANAGER_DISPATCHER_NUMBER_THREADS = "com.ca.apm.acc.plugin.numberThreads";

    // Defaults
	public static final long DEFAULT_PLUGIN_TIMEOUT_MILLIS = 60 * 1000;		// 1 min
	/**
	 * Pool size for the Dispatcher; a value of zero or less makes startDispatcher fail.
	 */
	public static final int DEFAULT_DISPATCHER_NUMBER_THREADS = 4;

    public static final String DEFAULT_PLUGIN_DIRECTORY = "plugin";
    public static final String DEFAULT_PLUGIN_CONFIG_FILE = "config.properties";

    // Data Members -------------
	private PluginRegistry registry;
	
	private PluginController controller;
	
	private Dispatcher dispatcher;
	
	private long timeoutProperty = DEFAULT_PLUGIN_TIMEOUT_MILLIS;
	
	private String directory = DEFAULT_PLUGIN_DIRECTORY;
	
	private String configFile = DEFAULT_PLUGIN_CONFIG_FILE;
	
	private int numberThreads = DEFAULT_DISPATCHER_NUMBER_THREADS;

	/**
	 * Passed to the PluginController, not used by the manager itself.
	 */
	private AccPluginApi accPluginApi;

	// Dependency injection
	public PluginManager(final AccPluginApi accPluginApi) {
		this.accPluginApi = accPluginApi;
	}

	// Functions ---------------
	
	public long getTimeoutMillis() {
		return this.timeoutProperty;
	}
	
	public void setTimeoutMillis(final long value) {
		this.timeoutProperty = value;
	}
	
	@Override
	public String getDirectory() {
		return this.directory;
	}
	
	public void setDirectory(final String directoryName) {
		this.directory = directoryName;
	}
	
	public String getConfigFile() {
		return this.configFile;
	}
	
	public void setConfigFile(final String fileName) {
		this.configFile = fileName;
	}
	
	public int getNumberThreads() {
		return this.numberThreads;
	}
	
	public void setNumberThreads(final int number) {
		this.numberThreads = number;
	}
	
	@Override
	public Dispatcher getDispatcher() {
		return this.dispatcher;
	}
	
	@Override
	public void afterPropertiesSet() {
		LOGGER.debug("afterPropertiesSet()");
		// A fresh registry on each call, shared so the controller and the dispatcher see the same
		// plugins.
		this.registry = new PluginRegistry();
		this.controller = new PluginController(
				this.registry,
			getDirectory(),
			getConfigFile(),
			getTimeoutMillis(),
			this.accPluginApi);

		// Started immediately, so getDispatcher returns a dispatcher that already accepts calls
		// once this method has returned.
		this.dispatcher = new Dispatcher(this.registry, getNumberThreads());
		this.dispatcher.startDispatcher();
	}

	@Override
	public void destroy() {
		LOGGER.debug("destroy()");
		// The dispatcher is closed first, so no new plugin tasks start while the controller and
		// registry are being closed.
		this.dispatcher.close();
		this.controller.close();
		this.registry.close();
	}

}
