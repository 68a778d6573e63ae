/*
 * Exposes the dispatcher that runs plugins and the configured plugin directory.
 */
package com.ca.apm.acc.plugin;

public interface IPluginManager {
	
	public Dispatcher getDispatcher();

	public String getDirectory();
}
